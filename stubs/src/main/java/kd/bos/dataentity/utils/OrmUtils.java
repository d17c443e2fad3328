// Stand-in for the host platform (kd.bos): copying data entities.
package kd.bos.dataentity.utils;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    /**
     * A deep copy of the object (entries copied row by row; referenced records shared) as the given type;
     * with clearPk the copy and its entry rows have no ids, so that saving it makes a new record.
     */
    public static Object clone(DynamicObject obj, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        return copy(obj, type == null ? obj.getDynamicObjectType() : type, clearPk);
    }

    private static DynamicObject copy(DynamicObject obj, DynamicObjectType type, boolean clearPk) {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection n = new DynamicObjectCollection(rows.getDynamicObjectType());
                for (DynamicObject r : rows) {
                    n.add(copy(r, r.getDynamicObjectType(), clearPk));
                }
                v = n;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            if (!(clearPk && e.getKey().equals("id"))) {
                c.values().put(e.getKey(), v);
            }
        }
        return c;
    }
}
