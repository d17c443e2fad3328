// Stand-in for the host platform (kd.bos): the ORM entry point (plain collections from data sets).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /** The rows of the data set (those not yet read) as plain DynamicObjects of the data set's row type. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectCollection out = new DynamicObjectCollection(ds.rows().getDynamicObjectType());
        while (ds.hasNext()) {
            out.add(ds.next().object());
        }
        return out;
    }
}
