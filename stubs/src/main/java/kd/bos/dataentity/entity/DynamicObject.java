// Stand-in for the host platform (kd.bos): a record (or entry row, or query row) holding values by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.host.Values;

/**
 * Names are case-insensitive; "x_id" on a reference x is its id; a dotted name that is not held as such
 * follows references ("company.id").
 * Typed getters give defaults when unset; getDynamicObjectCollection attaches an empty collection.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    /** Names given a value through set() since load or the last save (a save of a loaded record writes only these). */
    private final Set<String> changed = new HashSet<>();

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    private static String key(String name) {
        return name.toLowerCase();
    }

    /** The reference property of a "x_id" name, or null. */
    private String refBase(String k) {
        if (!k.endsWith("_id") || values.containsKey(k)) {
            return null;
        }
        String base = k.substring(0, k.length() - 3);
        return Store.isRef(type.getProperty(base)) || values.get(base) instanceof DynamicObject ? base : null;
    }

    public Object get(String name) {
        String k = key(name);
        Object v = values.get(k);
        if (v != null || values.containsKey(k)) {
            return v;
        }
        String base = refBase(k);
        if (base != null) {
            Object ref = values.get(base);
            return ref == null ? 0L : Values.toLong(ref);
        }
        int dot = k.indexOf('.');
        if (dot > 0) { // "ref.prop" not held as such: follow the reference
            Object ref = get(k.substring(0, dot));
            if (ref instanceof Number && Store.refEntity(type, k.substring(0, dot), this::get) != null) {
                ref = getDynamicObject(k.substring(0, dot));
            }
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(k.substring(dot + 1)) : null;
        }
        return null;
    }

    public void set(String name, Object value) {
        String k = key(name);
        String base = refBase(k);
        if (base != null) {
            Object cur = values.get(base);
            long id = Values.toLong(value);
            if (!(cur instanceof DynamicObject) || Values.toLong(cur) != id) {
                values.put(base, reference(base, id, cur));
                changed.add(base);
            }
            return;
        }
        DynamicProperty p = type.getProperty(k);
        if (Store.isRef(p) && (value instanceof Number || value instanceof String)) {
            long id = Values.toLong(value);
            String entity = Store.refEntity(type, k, this::get);
            value = id == 0 ? null : entity == null ? value : Store.reference(entity, id); // the id alone while the entity is unknown
        } else if (p != null && value != null && !(value instanceof DynamicObject) && !(value instanceof List)) {
            try {
                if (!"mltext".equals(p.getKind())) {
                    value = Values.coerce(p.getKind(), value);
                } else if (!(value instanceof OrmLocaleValue)) {
                    value = new OrmLocaleValue(Values.toText(value));
                }
            } catch (RuntimeException e) {
                // kept as given
            }
        }
        if (k.equals("id") && value instanceof Number && !(value instanceof Long)) {
            value = ((Number) value).longValue();
        } else if (k.equals("id") && value instanceof String && !((String) value).trim().isEmpty()) {
            value = Long.valueOf(((String) value).trim());
        }
        values.put(k, value);
        changed.add(k);
    }

    private DynamicObject reference(String prop, long id, Object cur) {
        if (id == 0) {
            return null;
        }
        String entity = Store.refEntity(type, prop, this::get);
        if (entity == null && cur instanceof DynamicObject) {
            entity = ((DynamicObject) cur).getDynamicObjectType().getName();
        }
        return entity == null ? null : Store.reference(entity, id);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    public String getString(String name) {
        Object v = get(name);
        DynamicProperty p = v == null ? type.getProperty(key(name)) : null;
        if (p != null && ("long".equals(p.getKind()) || "int".equals(p.getKind()))) {
            return "0"; // a declared integer field is never blank on the host (column default 0)
        }
        return Values.toText(v);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toDecimal(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBool(get(name));
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : Values.toDate(v);
    }

    /** The referenced record; a reference held only as an id is loaded from the store. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        String entity = Store.refEntity(type, name, this::get);
        if (entity != null && (v instanceof Number || v instanceof String)) {
            DynamicObject ref = Store.reference(entity, Values.toLong(v));
            values.put(key(name), ref);
            return ref;
        }
        throw new ClassCastException(name + " is not a reference: " + v);
    }

    /** The rows of an entry; an unset entry gets an empty collection that stays attached. */
    @SuppressWarnings("unchecked")
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectCollection rows = new DynamicObjectCollection(
                p instanceof EntryProp ? ((EntryProp) p).getItemType() : new DynamicObjectType(key(name)));
        if (v instanceof List) {
            rows.addAll((List<DynamicObject>) v);
        }
        if (name.indexOf('.') < 0 || p != null) { // a dotted name is no property: nothing to attach to
            values.put(key(name), rows);
        }
        return rows;
    }

    public OrmLocaleValue getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        OrmLocaleValue l = new OrmLocaleValue(Values.toText(v));
        values.put(key(name), l);
        return l;
    }

    /** The "id"; 0L when unset. */
    @Override
    public Object getPkValue() {
        Object v = values.get("id");
        return v == null ? (Object) 0L : v;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The names set since load or the last save (host use). */
    public Set<String> changedNames() {
        return changed;
    }

    /** The values held, by lower-case name (host use). */
    public Map<String, Object> values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                v = d.getDynamicObjectType().getName() + "#" + d.getPkValue();
            } else if (v instanceof Date) {
                v = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            }
            sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(e.getKey()).append('=').append(v);
        }
        return sb.append('}').toString();
    }
}
