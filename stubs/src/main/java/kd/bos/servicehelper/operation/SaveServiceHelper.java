// Stand-in for the host platform (kd.bos): writing records to the in-memory store (no operation, no validation).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    /** Writes the records (new ids for records and entry rows without one); returns them. */
    public static Object[] save(DynamicObject[] objs) {
        return Store.save(objs);
    }

    /** type: the entity type of the records (they carry it already). */
    public static Object[] save(Object type, DynamicObject[] objs) {
        return Store.save(objs);
    }

    public static void update(DynamicObject[] objs) {
        Store.save(objs);
    }
}
