// Stand-in for the base library (kd.tmc.fbp): source/target links of bills, read and written as the host's BOTP tracker rows (botp_billtracker).
package kd.tmc.fbp.common.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Botp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.lang3.tuple.Pair;

public class TmcBotpHelper {
    private static final String FIELDS = "id,sentitykey,sbillid,tentitykey,tbillid";

    /** The table id of an entity as the tracker rows identify it (BFRowId.getTableId). */
    public static Long getTableIdByEntityKey(String entity) {
        return Botp.tableId(entity);
    }

    /**
     * target id -> (source entity -> source ids) for these bills of the target entity; with allLevels
     * the sources of the sources are followed up the whole chain. Bills without a source are left out.
     * The two middle arguments (entry key and entry ids) are not used: links are kept per bill.
     */
    public static Map<Long, Map<String, Set<Long>>> getSourceBillIdMap(String entity, List<Long> billIds, Object entryKey, Object entryIds, boolean allLevels) {
        Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>();
        for (Long billId : billIds) {
            Map<String, Set<Long>> sources = new LinkedHashMap<>();
            Set<String> seen = new HashSet<>();
            Deque<Object[]> todo = new ArrayDeque<>();
            todo.add(new Object[]{entity, billId});
            while (!todo.isEmpty()) {
                Object[] bill = todo.poll();
                DynamicObjectCollection rows = QueryServiceHelper.query(Botp.TRACKER, FIELDS,
                        new QFilter[]{new QFilter("tentitykey", "=", bill[0]), new QFilter("tbillid", "=", bill[1])});
                for (DynamicObject row : rows) {
                    String srcEntity = row.getString("sentitykey");
                    long srcId = row.getLong("sbillid");
                    if (seen.add(srcEntity + "|" + srcId)) {
                        sources.computeIfAbsent(srcEntity, k -> new LinkedHashSet<>()).add(srcId);
                        if (allLevels) {
                            todo.add(new Object[]{srcEntity, srcId});
                        }
                    }
                }
            }
            if (!sources.isEmpty()) {
                result.put(billId, sources);
            }
        }
        return result;
    }

    /** The first existing bill of the target entity pushed from that source bill, or null. */
    public static DynamicObject getTargetBill(String srcEntity, Object srcBillId, String tarEntity) {
        DynamicObjectCollection rows = QueryServiceHelper.query(Botp.TRACKER, FIELDS, new QFilter[]{new QFilter("sentitykey", "=", srcEntity),
                new QFilter("sbillid", "=", srcBillId), new QFilter("tentitykey", "=", tarEntity)});
        for (DynamicObject row : rows) {
            DynamicObject target = BusinessDataServiceHelper.loadSingle(row.getLong("tbillid"), tarEntity);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    /** Removes the links from the source bill to this target bill. */
    public static void deleteRation(String tarEntity, Long srcBillId, Object tarBillId) {
        DeleteServiceHelper.delete(Botp.TRACKER, new QFilter[]{new QFilter("tentitykey", "=", tarEntity),
                new QFilter("tbillid", "=", tarBillId), new QFilter("sbillid", "=", srcBillId)});
    }

    /** Links each (source id, target id) pair that is not linked yet. */
    public static void batchSaveRelation(String srcEntity, String tarEntity, List<Pair<Long, Long>> srcTarPairs) {
        List<DynamicObject> rows = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (Pair<Long, Long> pair : srcTarPairs) {
            boolean linked = QueryServiceHelper.exists(Botp.TRACKER, new QFilter[]{new QFilter("sentitykey", "=", srcEntity),
                    new QFilter("sbillid", "=", pair.getLeft()), new QFilter("tentitykey", "=", tarEntity), new QFilter("tbillid", "=", pair.getRight())});
            if (linked || !added.add(pair.getLeft() + "|" + pair.getRight())) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(Botp.TRACKER);
            row.set("sentitykey", srcEntity);
            row.set("sbillid", pair.getLeft());
            row.set("tentitykey", tarEntity);
            row.set("tbillid", pair.getRight());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }
}
