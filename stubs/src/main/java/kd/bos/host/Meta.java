// Stand-in for the host platform (kd.bos): the entity metadata, merged from every metadata/*.json on the classpath.
package kd.bos.host;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Reads and deep-merges the metadata files once (objects merge key by key, arrays concatenate).
 * Entity names are kept as written; table names are lower-cased (field names by EntityMetadataCache).
 */
public final class Meta {
    private static JSONObject json;

    private Meta() {
    }

    /** The merged metadata (all sections). */
    public static synchronized JSONObject json() {
        if (json == null) {
            json = load();
        }
        return json;
    }

    /** The stored table of an entity: its "table" (through the "tables" aliases), or its own name. */
    public static String tableOf(String entity) {
        JSONObject e = entity(entity);
        String t = e == null ? null : e.getString("table");
        return canonicalTable(t == null || t.isEmpty() ? entity : t);
    }

    /** A table name as stored: lower case, a split part mapped to the table it belongs to. */
    public static String canonicalTable(String table) {
        String t = table.trim().toLowerCase();
        JSONObject aliases = json().getJSONObject("tables");
        if (aliases != null) {
            for (String k : aliases.keySet()) {
                if (k.equalsIgnoreCase(t)) {
                    return aliases.getString(k).toLowerCase();
                }
            }
        }
        return t;
    }

    /** An entity's declaration, or null when undeclared. */
    public static JSONObject entity(String entity) {
        JSONObject all = json().getJSONObject("entities");
        return all == null || entity == null ? null : all.getJSONObject(entity);
    }

    /** The view restriction of an entity ("where"): field -> value; empty when none. */
    public static Map<String, Object> where(String entity) {
        JSONObject e = entity(entity);
        JSONObject w = e == null ? null : e.getJSONObject("where");
        Map<String, Object> m = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (w != null) {
            m.putAll(w);
        }
        return m;
    }

    /** Every declared entity stored in the given (canonical) table. */
    public static List<String> entitiesOfTable(String table) {
        List<String> out = new ArrayList<>();
        JSONObject all = json().getJSONObject("entities");
        if (all != null) {
            for (String name : all.keySet()) {
                if (tableOf(name).equals(table)) {
                    out.add(name);
                }
            }
        }
        return out;
    }

    private static JSONObject load() {
        JSONObject merged = new JSONObject(true);
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = Meta.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (!"file".equals(url.getProtocol())) {
                    continue; // the metadata sits in the classes folders (main, stubs), not in library jars
                }
                File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                Arrays.sort(files); // in name order
                for (File f : files) {
                    merge(merged, JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), Feature.OrderedField));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read metadata: " + e, e);
        }
        return merged;
    }

    private static void merge(JSONObject into, JSONObject from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object old = into.get(e.getKey());
            Object val = e.getValue();
            if (old instanceof JSONObject && val instanceof JSONObject) {
                merge((JSONObject) old, (JSONObject) val);
            } else if (old instanceof JSONArray && val instanceof JSONArray) {
                ((JSONArray) old).addAll((JSONArray) val);
            } else {
                into.put(e.getKey(), val);
            }
        }
    }
}
