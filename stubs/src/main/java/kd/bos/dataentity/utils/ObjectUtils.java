// Stand-in for the host platform (kd.bos): object helpers.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.util.CollectionUtils;

public class ObjectUtils {
    /** True for null, a blank text, an empty collection, map, array or multilingual text. */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence || o instanceof OrmLocaleValue) {
            return o.toString().trim().isEmpty();
        }
        return CollectionUtils.isEmpty(o);
    }
}
