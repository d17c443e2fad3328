// Stand-in for the host platform (kd.bos): queries of selected fields over the in-memory store (see kd.bos.host.Query).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Query.query(entity, select, filters, null);
    }

    /** orderBy: "field [asc|desc], ...". */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Query.query(entity, select, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entity, select, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** filtersOrPk: QFilter[] (or one QFilter), or a primary key. */
    public static boolean exists(String entity, Object filtersOrPk) {
        if (filtersOrPk instanceof QFilter[] || filtersOrPk == null) {
            return !Query.ids(entity, (QFilter[]) filtersOrPk).isEmpty();
        }
        if (filtersOrPk instanceof QFilter) {
            return !Query.ids(entity, ((QFilter) filtersOrPk).toArray()).isEmpty();
        }
        return Store.load(entity, java.util.Collections.singletonList(filtersOrPk)).length > 0;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return new DataSet(Query.query(entity, select, filters, orderBy));
    }
}
