// Stand-in for the host platform (kd.bos): BOTP push by a metadata conversion rule, with its plug-in and tracker rows.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A rule in metadata "convertRules": {"id" (optional; a caller naming a rule id gets that rule, one naming
 * none the first enabled rule of source and target), "source", "target", "plugin" (optional), "enabled" (default true),
 * "merge" (true: all source bills into one target; default one target per source bill), "perRow": entry
 * (one target per row of that entry; its paths resolve on the bill, "entry.f" on the row), "rowFilter":
 * {rowField: value} (keeps only such rows of perRow, or of the first mapped sourceEntry),
 * "fields": {targetField: sourcePath}, "entries": {targetEntry: {"sourceEntry": entry (optional: without
 * it, each source bill gives one row), "fields": {targetField: sourcePath}}}}.
 * A source path is a field path on the source row (in sourceEntry mappings the entry row first, then
 * its bill; "entry.f" always the row), or "=formula" (e.g. "='drafttradebill'"). A mapped id into a
 * reference field loads the referenced record.
 * The plug-in's custFilterExpression (a Formula) keeps only the source rows (entry rows of the first
 * mapped entry, else bills) it holds true for. Targets are saved by the built-in save (status, number) and
 * tracker rows (botp_billtracker: sentitykey, sbillid, tentitykey, tbillid) written.
 */
public class Botp {
    public static final String TRACKER = "botp_billtracker";

    /** Table id of an entity in tracker rows (BFRowId.getTableId). */
    public static Long tableId(String entity) {
        return Math.abs((long) entity.hashCode());
    }

    public static List<DynamicObject> push(String source, String target, List<Long> ids, OperateOption option) {
        return push(source, target, ids, option, null);
    }

    public static List<DynamicObject> push(String source, String target, List<Long> ids, OperateOption option, String ruleId) {
        JSONObject rule = rule(source, target, ruleId);
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(target);
        OperateOption opt = option == null ? OperateOption.create() : option;
        AbstractConvertPlugIn plugin = rule.getString("plugin") == null ? null
                : (AbstractConvertPlugIn) Operations.newInstance(rule.getString("plugin"));
        BeforeBuildRowConditionEventArgs rowArgs = new BeforeBuildRowConditionEventArgs();
        if (plugin != null) {
            plugin.initialize(srcType, tgtType, opt);
            plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());
            plugin.beforeBuildRowCondition(rowArgs);
        }
        JSONObject fields = section(rule, "fields");
        JSONObject entries = section(rule, "entries");
        String perRow = rule.getString("perRow");
        String rowEntry = perRow;
        for (String e : entries.keySet()) {
            rowEntry = rowEntry != null ? rowEntry : entries.getJSONObject(e).getString("sourceEntry");
        }
        Formula rowCondition = rowArgs.getCustFilterExpression() == null || rowArgs.getCustFilterExpression().trim().isEmpty()
                ? null : new Formula(rowArgs.getCustFilterExpression());
        JSONObject rowFilter = section(rule, "rowFilter");

        // source bill -> its kept rows (entry rows of rowEntry, or the bill itself)
        Map<DynamicObject, List<DynamicObject>> kept = new LinkedHashMap<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids.toArray(), srcType)) {
            List<DynamicObject> rows = new ArrayList<>();
            for (DynamicObject row : rowEntry == null ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(rowEntry)) {
                boolean keep = rowCondition == null || Boolean.TRUE.equals(rowCondition.eval(resolver(row, bill, rowEntry, true)));
                for (String f : rowFilter.keySet()) {
                    keep &= Formula.same(row.get(f), rowFilter.get(f));
                }
                if (keep) {
                    rows.add(row);
                }
            }
            if (!rows.isEmpty()) {
                kept.put(bill, rows);
            }
        }
        if (kept.isEmpty()) {
            throw new KDBizException("no source rows of " + source + " to push to " + target);
        }
        // one target per group: bill -> its rows
        List<Map<DynamicObject, List<DynamicObject>>> groups = new ArrayList<>();
        for (Map.Entry<DynamicObject, List<DynamicObject>> e : kept.entrySet()) {
            if (perRow != null) {
                e.getValue().forEach(row -> groups.add(group(e.getKey(), Collections.singletonList(row))));
            } else if (Boolean.TRUE.equals(rule.getBoolean("merge")) && !groups.isEmpty()) {
                groups.get(0).put(e.getKey(), e.getValue());
            } else {
                groups.add(group(e.getKey(), e.getValue()));
            }
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        for (Map<DynamicObject, List<DynamicObject>> group : groups) {
            DynamicObject first = group.keySet().iterator().next();
            DynamicObject scope = perRow == null ? first : group.get(first).get(0);
            DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(target);
            map(fields, tgt, resolver(scope, first, perRow, false));
            for (String entry : entries.keySet()) {
                JSONObject spec = entries.getJSONObject(entry);
                JSONObject entryFields = section(spec, "fields");
                String srcEntry = spec.getString("sourceEntry");
                DynamicObjectCollection rows = tgt.getDynamicObjectCollection(entry);
                for (DynamicObject bill : group.keySet()) {
                    if (srcEntry == null) {
                        map(entryFields, rows.addNew(), resolver(perRow == null ? bill : scope, bill, perRow, false));
                        continue;
                    }
                    for (DynamicObject srcRow : srcEntry.equals(rowEntry) ? group.get(bill) : bill.getDynamicObjectCollection(srcEntry)) {
                        map(entryFields, rows.addNew(), resolver(srcRow, bill, srcEntry, true));
                    }
                }
            }
            ExtendedDataEntity ext = new ExtendedDataEntity(tgt);
            ext.setValue("ConvertSource", new ArrayList<>(group.keySet()));
            set.add(target, ext);
            targets.add(tgt);
        }
        if (plugin != null) {
            Map<String, DynamicProperty> props = new HashMap<>();
            props.put("id", srcType.getProperty("id"));
            for (Object path : fields.values()) {
                DynamicProperty p = srcType.getProperty(String.valueOf(path));
                if (p != null) {
                    props.put(String.valueOf(path), p);
                }
            }
            plugin.afterFieldMapping(new AfterFieldMappingEventArgs(set, props));
        }

        TXHandle tx = TX.required();
        try {
            Operations.builtin(target, "save", targets.toArray(new DynamicObject[0]));
            List<DynamicObject> links = new ArrayList<>();
            for (int i = 0; i < targets.size(); i++) {
                for (DynamicObject bill : groups.get(i).keySet()) {
                    DynamicObject link = BusinessDataServiceHelper.newDynamicObject(TRACKER);
                    link.set("sentitykey", source);
                    link.set("sbillid", bill.getPkValue());
                    link.set("tentitykey", target);
                    link.set("tbillid", targets.get(i).getPkValue());
                    links.add(link);
                }
            }
            SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        return targets;
    }

    private static JSONObject rule(String source, String target, String ruleId) {
        JSONArray rules = Meta.json().getJSONArray("convertRules");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject r = rules.getJSONObject(i);
            if (source.equals(r.getString("source")) && target.equals(r.getString("target"))
                    && !Boolean.FALSE.equals(r.getBoolean("enabled")) && (ruleId == null || ruleId.equals(r.getString("id")))) {
                return r;
            }
        }
        throw new KDBizException("no conversion rule from " + source + " to " + target);
    }

    /** The object under the key, empty when there is none. */
    private static JSONObject section(JSONObject o, String key) {
        JSONObject s = o.getJSONObject(key);
        return s == null ? new JSONObject() : s;
    }

    private static Map<DynamicObject, List<DynamicObject>> group(DynamicObject bill, List<DynamicObject> rows) {
        Map<DynamicObject, List<DynamicObject>> g = new LinkedHashMap<>();
        g.put(bill, rows);
        return g;
    }

    /** "entry.f" is f of the row; other paths: the row first, then the bill (rowFirst), or the bill alone. */
    private static Function<String, Object> resolver(DynamicObject row, DynamicObject bill, String entry, boolean rowFirst) {
        return path -> {
            if (row != bill && entry != null && path.toLowerCase().startsWith(entry.toLowerCase() + ".")) {
                return row.get(path.substring(entry.length() + 1));
            }
            Object v = rowFirst ? row.get(path) : null;
            return v != null || (rowFirst && row == bill) ? v : bill.get(path);
        };
    }

    private static void map(JSONObject fields, DynamicObject to, Function<String, Object> from) {
        for (String field : fields.keySet()) {
            String path = fields.getString(field);
            Object value = path.startsWith("=") ? new Formula(path.substring(1)).eval(from) : from.apply(path);
            Object prop = to.getDynamicObjectType().getProperty(field);
            if (value != null && !(value instanceof DynamicObject) && prop instanceof BasedataProp) {
                value = BusinessDataServiceHelper.loadSingle(value, ((BasedataProp) prop).getBaseEntityId());
            }
            to.set(field, value);
        }
    }
}
