// Stand-in for the host platform (kd.bos): queries and QFilter evaluation over the in-memory store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Values.Ref;
import kd.bos.orm.query.QFilter;

/**
 * Field paths are dotted names through references and entry rows ("entrys.draftbill.id", "company.name");
 * a reference or an entry named plainly gives its id; an entry's field may be named without the entry.
 * A query yields one row per record, times one row per entry row for every entry that the select list
 * goes through (a left join). A filter on an entry that is not joined holds when any of its rows satisfies it.
 */
public final class Query {
    private Query() {
    }

    private static final class Item {
        String[] path;
        String alias;
        String kind;
    }

    /** Rows of plain DynamicObjects keyed by the selected names (or their aliases). */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<Item> items = new ArrayList<>();
        LinkedHashSet<String> joins = new LinkedHashSet<>();
        for (String part : select == null ? new String[0] : select.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Item it = new Item();
            it.path = path(type, words[0]);
            it.alias = words.length >= 3 && words[1].equalsIgnoreCase("as") ? words[2] : words.length == 2 ? words[1] : words[0];
            it.kind = kindAt(type, it.path);
            items.add(it);
            rowType.addProperty(new DynamicProperty(it.alias, "", it.kind));
            if (type.getProperty(it.path[0]) instanceof EntryProp) {
                joins.add(it.path[0].toLowerCase());
            }
        }
        List<String[]> order = new ArrayList<>();
        for (String part : orderBy == null ? new String[0] : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (!words[0].isEmpty()) {
                order.add(new String[]{words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        List<List<Object>> keys = new ArrayList<>();
        synchronized (Store.class) {
            for (Map<String, Object> rec : Store.rows(entity)) {
                for (Map<String, Map<String, Object>> joined : combos(rec, joins)) {
                    if (!matchesAll(type, rec, joined, filters)) {
                        continue;
                    }
                    DynamicObject row = new DynamicObject(rowType);
                    for (Item it : items) {
                        Object v = first(type, rec, it.path, joined);
                        if (v == null && !"text".equals(it.kind) && !"mltext".equals(it.kind)) {
                            v = Values.blankOf(it.kind);
                        }
                        row.values().put(it.alias.toLowerCase(), v instanceof Date ? new Date(((Date) v).getTime()) : v);
                    }
                    out.add(row);
                    List<Object> key = new ArrayList<>();
                    for (String[] o : order) {
                        key.add(first(type, rec, path(type, o[0]), joined));
                    }
                    keys.add(key);
                }
            }
        }
        if (!order.isEmpty()) {
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < out.size(); i++) {
                idx.add(i);
            }
            idx.sort((a, b) -> {
                for (int k = 0; k < order.size(); k++) {
                    int c = Values.compare(keys.get(a).get(k), keys.get(b).get(k));
                    if (c != 0) {
                        return "desc".equals(order.get(k)[1]) ? -c : c;
                    }
                }
                return 0;
            });
            List<DynamicObject> sorted = new ArrayList<>();
            idx.forEach(i -> sorted.add(out.get(i)));
            out.clear();
            out.addAll(sorted);
        }
        return out;
    }

    /** The ids of the records the entity sees that satisfy every filter (nulls ignored), in store order. */
    public static List<Long> ids(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<Long> out = new ArrayList<>();
        synchronized (Store.class) {
            for (Map<String, Object> rec : Store.rows(entity)) {
                if (matchesAll(type, rec, null, filters)) {
                    out.add((Long) rec.get("id"));
                }
            }
        }
        return out;
    }

    private static boolean matchesAll(DynamicObjectType type, Map<String, Object> rec, Map<String, Map<String, Object>> joined, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(f, type, rec, joined)) {
                    return false;
                }
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Map<String, Object>>> combos(Map<String, Object> rec, Iterable<String> joins) {
        List<Map<String, Map<String, Object>>> out = new ArrayList<>();
        out.add(new HashMap<>());
        for (String e : joins) {
            Object v = rec.get(e);
            List<Map<String, Object>> rows = v instanceof List ? (List<Map<String, Object>>) v : Collections.emptyList();
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> c : out) {
                for (Map<String, Object> r : rows.isEmpty() ? Collections.<Map<String, Object>>singletonList(null) : rows) {
                    Map<String, Map<String, Object>> n = new HashMap<>(c);
                    n.put(e, r);
                    next.add(n);
                }
            }
            out = next;
        }
        return out;
    }

    /** A QFilter (with its and/or chain, folded left to right) on one record. */
    private static boolean matches(QFilter f, DynamicObjectType type, Map<String, Object> rec, Map<String, Map<String, Object>> joined) {
        String[] p = path(type, f.getProperty());
        List<Object> vals = new ArrayList<>();
        eval(type, rec, p, 0, joined, vals);
        boolean r = test(f.getCP(), vals, kindAt(type, p), f.getValue());
        for (Object[] nest : f.getNests()) {
            boolean x = matches((QFilter) nest[1], type, rec, joined);
            r = "and".equals(nest[0]) ? r && x : r || x;
        }
        return r;
    }

    /** A path split at the dots; an entry's field named without its entry gets the entry in front. */
    private static String[] path(DynamicObjectType type, String path) {
        String[] p = path.trim().toLowerCase().split("\\.");
        if (type.getProperty(p[0]) == null) {
            for (Object o : type.getProperties()) {
                if (o instanceof EntryProp && ((EntryProp) o).getItemType().getProperty(p[0]) != null) {
                    String[] q = new String[p.length + 1];
                    q[0] = ((EntryProp) o).getName();
                    System.arraycopy(p, 0, q, 1, p.length);
                    return q;
                }
            }
        }
        return p;
    }

    /** The declared kind at the end of a path ("ref" for a reference), or null when undeclared. */
    private static String kindAt(DynamicObjectType type, String[] p) {
        DynamicObjectType t = type;
        for (int i = 0; i < p.length; i++) {
            DynamicProperty prop = t == null ? null : t.getProperty(p[i]);
            if (prop == null && p[i].endsWith("_id") && t != null && Store.isRef(t.getProperty(p[i].substring(0, p[i].length() - 3)))) {
                return i == p.length - 1 ? "ref" : null;
            }
            if (prop instanceof EntryProp) {
                if (i == p.length - 1) {
                    return "long";
                }
                t = ((EntryProp) prop).getItemType();
            } else if (Store.isRef(prop)) {
                if (i == p.length - 1) {
                    return "ref";
                }
                t = prop instanceof BasedataProp ? ((BasedataProp) prop).getComplexType() : null;
            } else {
                return prop == null || i < p.length - 1 ? null : prop.getKind();
            }
        }
        return null;
    }

    private static Object first(DynamicObjectType type, Map<String, Object> rec, String[] p, Map<String, Map<String, Object>> joined) {
        List<Object> vals = new ArrayList<>();
        eval(type, rec, p, 0, joined, vals);
        return vals.isEmpty() ? null : vals.get(0);
    }

    /** Adds the values at the end of the path (several through an entry that is not joined). */
    @SuppressWarnings("unchecked")
    private static void eval(DynamicObjectType type, Map<String, Object> m, String[] p, int i, Map<String, Map<String, Object>> joined, List<Object> out) {
        if (m == null) {
            out.add(null);
            return;
        }
        String seg = p[i];
        boolean last = i == p.length - 1;
        DynamicProperty prop = type.getProperty(seg);
        Object v = m.get(seg);
        if (prop instanceof EntryProp || v instanceof List) {
            List<Map<String, Object>> rows;
            if (i == 0 && joined != null && joined.containsKey(seg)) {
                rows = Collections.singletonList(joined.get(seg));
            } else {
                rows = v instanceof List ? (List<Map<String, Object>>) v : Collections.emptyList();
            }
            if (rows.isEmpty()) {
                out.add(null);
                return;
            }
            DynamicObjectType item = prop instanceof EntryProp ? ((EntryProp) prop).getItemType() : new DynamicObjectType(seg);
            for (Map<String, Object> row : rows) {
                if (last) {
                    out.add(row == null ? null : row.get("id"));
                } else {
                    eval(item, row, p, i + 1, null, out);
                }
            }
            return;
        }
        if (v == null && seg.endsWith("_id") && m.get(seg.substring(0, seg.length() - 3)) instanceof Ref) {
            v = m.get(seg.substring(0, seg.length() - 3));
            if (last) {
                out.add(((Ref) v).id);
                return;
            }
        }
        if (last) {
            out.add(v instanceof Ref ? ((Ref) v).id : v);
        } else if (v instanceof Ref) {
            Ref r = (Ref) v;
            if (i + 2 == p.length && p[i + 1].equals("id")) {
                out.add(r.id);
            } else {
                eval(EntityMetadataCache.getDataEntityType(r.entity), Store.raw(r.entity, r.id), p, i + 1, null, out);
            }
        } else {
            out.add(null);
        }
    }

    /**
     * Whether any of the values satisfies "op operand": =, !=, <>, >, >=, <, <=, in, not in, like, is null,
     * is not null. A stored blank compares as its type's default (0, "", false).
     */
    public static boolean test(String op, List<Object> values, String kind, Object operand) {
        String o = op == null ? "=" : op.trim().toLowerCase().replaceAll("\\s+", " ");
        List<Object> vals = values.isEmpty() ? Collections.singletonList(null) : values;
        for (Object v : vals) {
            if (o.equals("is null") || o.equals("is not null")) {
                boolean isNull = v == null || "".equals(v);
                if (isNull == o.equals("is null")) {
                    return true;
                }
            } else if (one(o, v == null ? Values.blankOf(kind) : v, operand)) {
                return true;
            }
        }
        return false;
    }

    private static boolean one(String op, Object x, Object operand) {
        switch (op) {
            case "=":
                if (operand == null) {
                    return Values.blank(Values.plain(x));
                }
                if (operand instanceof Iterable || operand.getClass().isArray()) {
                    return in(x, operand);
                }
                return x != null && Values.same(x, operand);
            case "!=":
            case "<>":
                return !one("=", x, operand);
            case ">":
                return x != null && operand != null && Values.compare(x, operand) > 0;
            case ">=":
                return x != null && operand != null && Values.compare(x, operand) >= 0;
            case "<":
                return x != null && operand != null && Values.compare(x, operand) < 0;
            case "<=":
                return x != null && operand != null && Values.compare(x, operand) <= 0;
            case "in":
                return in(x, operand);
            case "not in":
                return !in(x, operand);
            case "like":
                return x != null && operand != null && like(Values.toText(x), Values.toText(operand));
            default:
                throw new IllegalArgumentException("unknown filter operator: " + op);
        }
    }

    private static boolean in(Object x, Object operand) {
        if (x == null) {
            return false;
        }
        for (Object o : Values.many(operand)) {
            if (o != null && Values.same(x, o)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).matches();
    }
}
