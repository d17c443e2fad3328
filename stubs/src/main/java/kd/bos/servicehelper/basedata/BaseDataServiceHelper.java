// Stand-in for the host platform (kd.bos): base data queries (every org sees every base data record).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String select) {
        return Query.query(entity, select, filter == null ? null : filter.toArray(), null);
    }
}
