// Stand-in for the host platform (kd.bos): the entity metadata, merged from every metadata/*.json on the classpath.
package kd.bos.host;

import java.io.File;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Reads and deep-merges the metadata files once (objects merge key by key, arrays concatenate).
 * Entity names are kept as written; table names and field names are lower-cased.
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
                TreeMap<String, String> texts = new TreeMap<>();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                    for (File f : files == null ? new File[0] : files) {
                        texts.put(f.getName(), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry je : Collections.list(jar.entries())) {
                        String n = je.getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            try (InputStream in = jar.getInputStream(je)) {
                                texts.put(n, read(in));
                            }
                        }
                    }
                }
                for (String text : texts.values()) {
                    merge(merged, JSON.parseObject(text, Feature.OrderedField));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read metadata: " + e, e);
        }
        JSONObject entities = merged.getJSONObject("entities");
        if (entities == null) {
            entities = new JSONObject(true);
            merged.put("entities", entities);
        }
        if (!entities.containsKey("botp_billtracker")) {
            JSONObject tracker = new JSONObject(true);
            tracker.put("table", "t_botp_billtracker");
            tracker.put("fields", JSON.parseObject(
                    "{\"sentitykey\":\"text\",\"sbillid\":\"long\",\"tentitykey\":\"text\",\"tbillid\":\"long\"}", Feature.OrderedField));
            entities.put("botp_billtracker", tracker);
        }
        return merged;
    }

    private static String read(InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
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
