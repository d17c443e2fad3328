// Stand-in for the host platform (kd.bos): reads the BOTP tracker rows (botp_billtracker) for the direct targets of bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.host.Botp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BFTrackerServiceHelper {
    private static List<DynamicObject> links(String entity, Long[] ids) {
        QFilter f = new QFilter("sentitykey", "=", entity).and(new QFilter("sbillid", "in", Arrays.asList(ids)));
        return QueryServiceHelper.query(Botp.TRACKER, "sentitykey,sbillid,tentitykey,tbillid", new QFilter[]{f});
    }

    /** Target entity -> ids of the bills pushed from the given bills. */
    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (DynamicObject link : links(entity, ids)) {
            map.computeIfAbsent(link.getString("tentitykey"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return map;
    }

    /** Source bill id -> the bills pushed from it. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] ids) {
        Map<Long, List<BFRow>> map = new HashMap<>();
        for (DynamicObject link : links(entity, ids)) {
            map.computeIfAbsent(link.getLong("sbillid"), k -> new ArrayList<>())
                    .add(new BFRow(new BFRowId(Botp.tableId(link.getString("tentitykey")), link.getLong("tbillid"))));
        }
        return map;
    }
}
