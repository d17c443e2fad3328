// Stand-in for the host platform (kd.bos): removing records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    /** Removes the records that satisfy the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, Query.ids(entity, filters));
    }
}
