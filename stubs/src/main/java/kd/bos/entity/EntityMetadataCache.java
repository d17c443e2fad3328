// Stand-in for the host platform (kd.bos): entity types built from kd.bos.host.Meta.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.host.Meta;

/**
 * Field types: text, mltext (multilingual text), decimal, int, long, bool, date; "mul:x" =
 * multi-reference (an entry whose rows hold fbasedataid -> x); "item:f" = reference to the entity named
 * in field f of the same record; anything else = reference to that entity. Every type has
 * "id"; entry rows also have "seq".
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::build);
    }

    private static MainEntityType build(String entity) {
        MainEntityType t = new MainEntityType(entity, Meta.tableOf(entity));
        fill(t, Meta.entity(entity), false);
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject def, boolean entry) {
        t.addProperty(new DynamicProperty("id", "fid", "long"));
        if (entry) {
            t.addProperty(new DynamicProperty("seq", "fseq", "int"));
        }
        if (def == null) {
            return;
        }
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                String name = f.toLowerCase();
                String kind = fields.getString(f);
                String k = kind.toLowerCase();
                if (k.startsWith("mul:")) {
                    DynamicObjectType rows = new DynamicObjectType(name);
                    fill(rows, null, true);
                    rows.addProperty(new BasedataProp("fbasedataid", kind.substring(4).trim()));
                    t.addProperty(new EntryProp(name, rows));
                } else if (k.startsWith("item:")) {
                    t.addProperty(new ItemClassProp(name, kind.substring(5).trim().toLowerCase()));
                } else if (k.equals("text") || k.equals("mltext") || k.equals("decimal") || k.equals("int")
                        || k.equals("long") || k.equals("bool") || k.equals("date")) {
                    t.addProperty(new DynamicProperty(name, "f" + name, k));
                } else {
                    t.addProperty(new BasedataProp(name, kind.trim()));
                }
            }
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                DynamicObjectType rows = new DynamicObjectType(e.toLowerCase());
                fill(rows, entries.getJSONObject(e), true);
                t.addProperty(new EntryProp(e.toLowerCase(), rows));
            }
        }
    }
}
