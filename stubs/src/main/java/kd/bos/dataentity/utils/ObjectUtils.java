// Stand-in for the host platform (kd.bos): object helpers.
package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class ObjectUtils {
    /** True for null, a blank text, an empty collection, map, array or multilingual text. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return o.toString().trim().isEmpty();
        }
        if (o instanceof OrmLocaleValue) {
            return o.toString().trim().isEmpty();
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        return o.getClass().isArray() && java.lang.reflect.Array.getLength(o) == 0;
    }
}
