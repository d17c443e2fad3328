// Stand-in for the host platform (kd.bos): the in-memory database that every job reads and writes.
package kd.bos.host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.host.Values.Ref;

/**
 * Records are kept per table (entities with the same table are views of the same records) as maps by
 * lower-case field name: basic values, a reference as a Ref(entity, id), an entry as a list of row maps.
 * Loads return copies whose references are resolved to records of the referenced entity (a few levels
 * deep); saves write copies back. All access goes through this class's lock.
 */
public final class Store {
    private static final long FIRST_ID = 100001L;
    private static final int DEPTH = 3;
    private static Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private static Map<String, Set<Object>> changed = new LinkedHashMap<>();
    private static long seq = FIRST_ID;

    private Store() {
    }

    /** Empties the store (tests). */
    public static synchronized void reset() {
        tables = new HashMap<>();
        changed = new LinkedHashMap<>();
        seq = FIRST_ID;
    }

    /** entity -> ids saved or deleted since the last reset/clearChanged. */
    public static synchronized Map<String, Set<Object>> changed() {
        Map<String, Set<Object>> copy = new LinkedHashMap<>();
        changed.forEach((k, v) -> copy.put(k, new LinkedHashSet<>(v)));
        return copy;
    }

    public static synchronized void clearChanged() {
        changed = new LinkedHashMap<>();
    }

    /** A new id from the sequence. */
    public static synchronized long nextId() {
        return seq++;
    }

    /**
     * Seeds rows (with or without ids) of an entity; references may be given as an id or {"id": n},
     * entries as arrays of rows. A row with an existing id replaces it.
     */
    public static synchronized void importRecords(String entity, JSONArray rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> raw = fromJson(type, rows.getJSONObject(i));
            stampWhere(entity, raw);
            touch(Meta.tableOf(entity), (Long) raw.get("id"));
            table(entity).put((Long) raw.get("id"), raw);
        }
    }

    private static Map<String, Object> fromJson(DynamicObjectType type, JSONObject row) {
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String k = e.getKey().toLowerCase();
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(k);
            if (p instanceof EntryProp || (p == null && v instanceof JSONArray)) {
                DynamicObjectType item = p instanceof EntryProp ? ((EntryProp) p).getItemType() : new DynamicObjectType(k);
                List<Map<String, Object>> list = new ArrayList<>();
                JSONArray arr = v instanceof JSONArray ? (JSONArray) v : new JSONArray();
                for (int i = 0; i < arr.size(); i++) {
                    Object r = arr.get(i);
                    Map<String, Object> m = r instanceof JSONObject ? fromJson(item, (JSONObject) r) : null;
                    if (m == null) { // a multi-reference given as a plain list of ids
                        JSONObject o = new JSONObject();
                        o.put("fbasedataid", r);
                        m = fromJson(item, o);
                    }
                    m.putIfAbsent("seq", list.size() + 1);
                    list.add(m);
                }
                raw.put(k, list);
            } else if (isRef(p)) {
                Object id = v instanceof JSONObject ? ((JSONObject) v).get("id") : v;
                raw.put(k, storedRef(type, k, f -> row.entrySet().stream().filter(x -> x.getKey().equalsIgnoreCase(f))
                        .map(Map.Entry::getValue).findFirst().orElse(null), id));
            } else if (p != null) {
                raw.put(k, Values.coerce(p.getKind(), v));
            } else {
                raw.put(k, v instanceof JSONObject ? v.toString() : v);
            }
        }
        raw.put("id", claimId(Values.toLong(raw.get("id"))));
        return raw;
    }

    /** The id, or a new one from the sequence for 0; the sequence stays above every id in use. */
    private static long claimId(long id) {
        if (id == 0) {
            id = seq++;
        }
        seq = Math.max(seq, id + 1);
        return id;
    }

    /** Whether the property is a reference (to a fixed entity, or to the one a type field names). */
    public static boolean isRef(DynamicProperty p) {
        return p instanceof BasedataProp || p instanceof ItemClassProp;
    }

    /** The entity a reference property points to; for an item-class one, the entity named by its type field. */
    public static String refEntity(DynamicObjectType type, String prop, Function<String, Object> row) {
        DynamicProperty p = type.getProperty(prop);
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        if (p instanceof ItemClassProp) {
            Object e = Values.plain(row.apply(((ItemClassProp) p).getTypeField()));
            return Values.blank(e) ? null : e.toString();
        }
        return null;
    }

    /**
     * How a reference property's value given as an id is stored: a Ref to the referenced entity, the bare id
     * when that entity is unknown (an item-class reference without its type), null for id 0.
     */
    static Object storedRef(DynamicObjectType type, String prop, Function<String, Object> row, Object id) {
        long n = Values.toLong(id);
        String entity = refEntity(type, prop, row);
        return n == 0 ? null : entity == null ? (Object) n : new Ref(entity, n);
    }

    // ---- tables and views ----

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return tableByName(Meta.tableOf(entity));
    }

    static synchronized LinkedHashMap<Long, Map<String, Object>> tableByName(String table) {
        return tables.computeIfAbsent(table, t -> new LinkedHashMap<>());
    }

    private static boolean inView(String entity, Map<String, Object> raw) {
        for (Map.Entry<String, Object> w : Meta.where(entity).entrySet()) {
            if (!Values.same(raw.get(w.getKey().toLowerCase()), w.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static void stampWhere(String entity, Map<String, Object> raw) {
        for (Map.Entry<String, Object> w : Meta.where(entity).entrySet()) {
            String k = w.getKey().toLowerCase();
            if (Values.blank(Values.plain(raw.get(k)))) {
                DynamicProperty p = EntityMetadataCache.getDataEntityType(entity).getProperty(k);
                raw.put(k, p == null ? w.getValue() : Values.coerce(p.getKind(), w.getValue()));
            }
        }
    }

    /** The records an entity sees (its table's rows that satisfy its "where"), in insertion order. */
    public static synchronized List<Map<String, Object>> rows(String entity) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            if (inView(entity, raw)) {
                out.add(raw);
            }
        }
        return out;
    }

    /** The stored record of a reference (any view of its table), or null. */
    static synchronized Map<String, Object> raw(String entity, Object id) {
        return table(entity).get(Values.toLong(id));
    }

    private static synchronized void markChanged(String entity, Object id) {
        changed.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(id);
    }

    /** Every entity that sees this row of the table (for the changed list of SQL updates). */
    static void markChangedInTable(String table, Map<String, Object> raw) {
        List<String> entities = Meta.entitiesOfTable(table);
        for (String e : entities) {
            if (inView(e, raw)) {
                markChanged(e, raw.get("id"));
            }
        }
        if (entities.isEmpty()) {
            markChanged(table, raw.get("id"));
        }
    }

    // ---- load ----

    /** Copies of the records with these ids that the entity sees, in the order of the ids (missing ones skipped). */
    public static synchronized DynamicObject[] load(String entity, Collection<?> ids) {
        List<DynamicObject> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (Object id : ids) {
            long n = Values.toLong(id);
            Map<String, Object> raw = table(entity).get(n);
            if (raw != null && inView(entity, raw) && seen.add(n)) {
                out.add(resolve(new Ref(entity, n), 0, new HashSet<>()));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** A referenced record (a copy; only its id when it is not stored); null for id 0. */
    public static synchronized DynamicObject reference(String entity, long id) {
        return resolve(new Ref(entity, id), 1, new HashSet<>());
    }

    private static DynamicObject resolve(Ref ref, int depth, Set<String> path) {
        if (ref.id == null || ref.id == 0) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(ref.entity);
        Map<String, Object> raw = table(ref.entity).get(ref.id);
        String key = ref.toString();
        if (raw == null || depth > DEPTH || path.contains(key)) {
            DynamicObject shallow = new DynamicObject(type);
            if (raw != null) {
                raw.forEach((k, v) -> {
                    if (!(v instanceof Ref) && !(v instanceof List)) {
                        shallow.values().put(k, copy(type.getProperty(k), v));
                    }
                });
            }
            shallow.values().put("id", ref.id);
            shallow.getDataEntityState().setFromDatabase(raw != null);
            return shallow;
        }
        Set<String> inner = new HashSet<>(path);
        inner.add(key);
        return toObject(type, raw, depth, inner);
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject toObject(DynamicObjectType type, Map<String, Object> raw, int depth, Set<String> path) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(e.getKey());
            if (v instanceof Ref) {
                v = resolve((Ref) v, depth + 1, path);
            } else if (v instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection(
                        p instanceof EntryProp ? ((EntryProp) p).getItemType() : new DynamicObjectType(e.getKey()));
                for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                    rows.add(toObject(rows.getDynamicObjectType(), r, depth, path));
                }
                v = rows;
            } else {
                v = copy(p, v);
            }
            obj.values().put(e.getKey(), v);
        }
        obj.getDataEntityState().setFromDatabase(true);
        return obj;
    }

    private static Object copy(DynamicProperty p, Object v) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (p != null && "mltext".equals(p.getKind()) && v != null) {
            return new OrmLocaleValue(v.toString());
        }
        return v;
    }

    /** A new record of the entity, carrying its declared "defaults" (field -> value) and its view's "where" values. */
    public static DynamicObject newObject(String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        JSONObject defaults = Meta.entity(entity) == null ? null : Meta.entity(entity).getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach(obj::set);
        }
        Meta.where(entity).forEach(obj::set); // set converts each value to its field's type
        return obj;
    }

    // ---- save and delete ----

    /**
     * Writes the objects (entity = their type's name): a new id for a record or entry row without one, seq
     * by row position; a new (or not loaded) object's record takes every value it holds, a loaded one only
     * the values set on it since and its entry collections. Returns the objects.
     */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            String entity = obj.getDynamicObjectType().getName();
            Map<String, Object> raw = toRaw(obj);
            stampWhere(entity, raw);
            Long id = (Long) raw.get("id");
            touch(Meta.tableOf(entity), id);
            Map<String, Object> old = table(entity).get(id);
            if (old != null && obj.getDataEntityState().getFromDatabase()) {
                // a loaded record writes back only what was set on it (and its entry rows), as the host's ORM
                // updates changed properties only; values read earlier do not overwrite later writes by others
                Map<String, Object> view = Meta.where(entity);
                raw.forEach((k, v) -> {
                    if (obj.changedNames().contains(k) || v instanceof List || k.equals("id") || view.containsKey(k)) {
                        old.put(k, v);
                    }
                });
            } else if (old != null) {
                old.putAll(raw);
            } else {
                table(entity).put(id, raw);
            }
            markChanged(entity, id);
            obj.getDataEntityState().setFromDatabase(true);
            obj.changedNames().clear();
        }
        return objs;
    }

    private static Map<String, Object> toRaw(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        obj.set("id", claimId(Values.toLong(obj.getPkValue())));
        Map<String, Object> raw = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            DynamicProperty p = type.getProperty(k);
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                long id = Values.toLong(d.getPkValue());
                String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : d.getDynamicObjectType().getName();
                raw.put(k, id == 0 ? null : new Ref(entity, id));
            } else if (v instanceof List && ((List<?>) v).stream().allMatch(r -> r instanceof DynamicObject)) {
                List<Map<String, Object>> rows = new ArrayList<>();
                int n = 1;
                for (Object r : (List<?>) v) {
                    DynamicObject row = (DynamicObject) r;
                    row.set("seq", n++);
                    rows.add(toRaw(row));
                    row.getDataEntityState().setFromDatabase(true);
                }
                raw.put(k, rows);
            } else if (isRef(p)) {
                raw.put(k, storedRef(type, k, obj::get, v));
            } else if (p != null) {
                raw.put(k, Values.coerce(p.getKind(), v instanceof OrmLocaleValue ? v.toString() : v));
            } else {
                raw.put(k, v instanceof OrmLocaleValue || v instanceof Collection ? v.toString()
                        : v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return raw;
    }

    /** Removes the records with these ids that the entity sees; returns how many were removed. */
    public static synchronized int delete(String entity, Collection<?> ids) {
        int n = 0;
        for (Object id : new LinkedHashSet<>(ids)) {
            long key = Values.toLong(id);
            Map<String, Object> raw = table(entity).get(key);
            if (raw != null && inView(entity, raw)) {
                touch(Meta.tableOf(entity), key);
                table(entity).remove(key);
                markChanged(entity, key);
                n++;
            }
        }
        return n;
    }

    // ---- transactions ----

    /** A transaction scope: the stored rows as they were before the scope first wrote them. */
    private static final class Scope {
        final boolean tx;
        final Scope joined;
        final Map<String, Map<Long, Map<String, Object>>> before = new HashMap<>();
        boolean rollback;

        Scope(boolean tx, Scope joined) {
            this.tx = tx;
            this.joined = joined;
        }
    }

    private static final ThreadLocal<Deque<Scope>> SCOPES = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Opens a scope (TX): "required" joins the current transaction if any, "requiresNew" opens its own,
     * "notSupported" writes outside any transaction. Returns the scope's handle.
     */
    public static Object txBegin(String kind) {
        Deque<Scope> scopes = SCOPES.get();
        Scope outer = scopes.peek();
        Scope s = "notSupported".equals(kind) ? new Scope(false, null)
                : new Scope(true, "required".equals(kind) && outer != null && outer.tx ? outer : null);
        scopes.push(s);
        return s;
    }

    /** Puts back what the scope wrote and marks it (and a transaction it joined) for rollback at its end. */
    public static synchronized void txMarkRollback(Object scope) {
        Scope s = (Scope) scope;
        undo(s);
        for (Scope t = s; t != null; t = t.joined) {
            t.rollback = true;
        }
    }

    /** Ends the scope; a scope marked for rollback puts back what it wrote since. */
    public static synchronized void txEnd(Object scope) {
        Scope s = (Scope) scope;
        if (s.rollback) {
            undo(s);
        }
        SCOPES.get().remove(s);
    }

    private static void undo(Scope s) {
        s.before.forEach((table, rows) -> rows.forEach((id, raw) -> {
            if (raw == null) {
                tableByName(table).remove(id);
            } else {
                tableByName(table).put(id, deepCopy(raw));
            }
        }));
        s.before.clear();
    }

    /** Keeps the row's first before-image in the current transaction (and the ones it joined). */
    static synchronized void touch(String table, Long id) {
        Map<String, Object> raw = tableByName(table).get(id);
        for (Scope s = SCOPES.get().peek(); s != null && s.tx; s = s.joined) {
            Map<Long, Map<String, Object>> rows = s.before.computeIfAbsent(table, k -> new HashMap<>());
            if (!rows.containsKey(id)) {
                rows.put(id, raw == null ? null : deepCopy(raw));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepCopy(Map<String, Object> raw) {
        Map<String, Object> c = new LinkedHashMap<>();
        raw.forEach((k, v) -> {
            if (v instanceof List) {
                List<Map<String, Object>> rows = new ArrayList<>();
                for (Map<String, Object> r : (List<Map<String, Object>>) v) {
                    rows.add(deepCopy(r));
                }
                v = rows;
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.put(k, v);
        });
        return c;
    }
}
