// Stand-in for the host platform (kd.bos): collection helpers of the ORM layer.
package kd.bos.orm.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtils {
    /** True for null, an empty collection, map or array. */
    public static boolean isEmpty(Object c) {
        if (c == null) {
            return true;
        }
        if (c instanceof Collection) {
            return ((Collection<?>) c).isEmpty();
        }
        if (c instanceof Map) {
            return ((Map<?, ?>) c).isEmpty();
        }
        return c.getClass().isArray() && java.lang.reflect.Array.getLength(c) == 0;
    }
}
