// Stand-in for the host platform (kd.bos): runs the product's plain SQL on the in-memory store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Values.Ref;

/**
 * Understands: UPDATE t SET col = ?|literal {, ...} [WHERE cond] and DELETE FROM t [WHERE cond], where
 * cond = term {AND|OR term} (AND binds first), term = ( cond ) | col op ?|literal | col [NOT] IN (literals)
 * | col [NOT] IN (SELECT col FROM t [WHERE cond]) | col IS [NOT] NULL. Tables map through Meta's
 * "tables"; a column is "f" + field (fid = id). Returns the number of rows written or removed.
 */
public final class Sql {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:('(?:[^']|'')*')|(-?\\d+(?:\\.\\d+)?)|([A-Za-z_][\\w.]*)|(<>|!=|>=|<=|[=<>(),?]))");

    private final List<String> tokens = new ArrayList<>();
    private final Object[] params;
    private int pos;
    private int param;

    private Sql(String sql, Object[] params) {
        this.params = params == null ? new Object[0] : params;
        Matcher m = TOKEN.matcher(sql);
        int at = 0;
        while (at < sql.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (!sql.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("unsupported SQL near: " + sql.substring(at));
        }
    }

    /** Runs one statement with its parameters. */
    public static int execute(String sql, Object[] params) {
        synchronized (Store.class) {
            return new Sql(sql, params).statement();
        }
    }

    private int statement() {
        if (word("update")) {
            String table = Meta.canonicalTable(next());
            expect("set");
            List<Object[]> sets = new ArrayList<>();
            do {
                String col = field(next());
                expect("=");
                sets.add(new Object[]{col, value()});
            } while (accept(","));
            Cond where = word("where") ? or(table) : null;
            end();
            int n = 0;
            for (Map<String, Object> row : Store.tableByName(table).values()) {
                if (where == null || where.test(row)) {
                    Store.touch(table, (Long) row.get("id"));
                    for (Object[] s : sets) {
                        String col = (String) s[0];
                        String kind = kindOf(table, col);
                        row.put(col, "ref".equals(kind) ? ref(table, col, s[1]) : Values.coerce(kind, s[1]));
                    }
                    Store.markChangedInTable(table, row);
                    n++;
                }
            }
            return n;
        }
        if (word("delete")) {
            expect("from");
            String table = Meta.canonicalTable(next());
            Cond where = word("where") ? or(table) : null;
            end();
            int n = 0;
            for (Map<String, Object> row : new ArrayList<>(Store.tableByName(table).values())) {
                if (where == null || where.test(row)) {
                    Store.markChangedInTable(table, row);
                    Store.touch(table, (Long) row.get("id"));
                    Store.tableByName(table).remove((Long) row.get("id"));
                    n++;
                }
            }
            return n;
        }
        throw new IllegalArgumentException("unsupported SQL: " + tokens);
    }

    private interface Cond {
        boolean test(Map<String, Object> row);
    }

    private Cond or(String table) {
        Cond left = and(table);
        while (word("or")) {
            Cond a = left;
            Cond b = and(table);
            left = r -> a.test(r) || b.test(r);
        }
        return left;
    }

    private Cond and(String table) {
        Cond left = term(table);
        while (word("and")) {
            Cond a = left;
            Cond b = term(table);
            left = r -> a.test(r) && b.test(r);
        }
        return left;
    }

    private Cond term(String table) {
        if (accept("(")) {
            Cond c = or(table);
            expect(")");
            return c;
        }
        String col = field(next());
        String kind = kindOf(table, col);
        if (word("is")) {
            String op = word("not") ? "is not null" : "is null";
            expect("null");
            return r -> Query.test(op, values(r, col), kind, null);
        }
        boolean not = word("not");
        if (word("in")) {
            expect("(");
            String op = not ? "not in" : "in";
            if (word("select")) {
                String sub = field(next());
                expect("from");
                String subTable = Meta.canonicalTable(next());
                Cond where = word("where") ? or(subTable) : null;
                expect(")");
                return r -> {
                    Set<Object> ids = new HashSet<>();
                    for (Map<String, Object> s : Store.tableByName(subTable).values()) {
                        if (where == null || where.test(s)) {
                            ids.add(Values.plain(s.get(sub)));
                        }
                    }
                    return Query.test(op, values(r, col), kind, ids);
                };
            }
            List<Object> list = new ArrayList<>();
            while (!accept(")")) {
                list.add(value());
                accept(",");
            }
            return r -> Query.test(op, values(r, col), kind, list);
        }
        String op = next();
        if (!Arrays.asList("=", "<>", "!=", ">", "<", ">=", "<=").contains(op)) {
            throw new IllegalArgumentException("unsupported SQL operator: " + op);
        }
        Object v = value();
        return r -> Query.test(op, values(r, col), kind, v);
    }

    private static List<Object> values(Map<String, Object> row, String col) {
        List<Object> l = new ArrayList<>();
        l.add(Values.plain(row.get(col)));
        return l;
    }

    /** The next value: a parameter (in order of appearance) or a literal. */
    private Object value() {
        String t = next();
        if (t.equals("?")) {
            return params[param++];
        }
        if (t.startsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
        }
        if (t.matches("-?\\d+\\.\\d+")) {
            return new java.math.BigDecimal(t);
        }
        if (t.equalsIgnoreCase("null")) {
            return null;
        }
        throw new IllegalArgumentException("unsupported SQL value: " + t);
    }

    /** The field of a column: "fid" -> "id", "fbillno" -> "billno". */
    private static String field(String column) {
        String c = column.toLowerCase();
        int dot = c.lastIndexOf('.');
        c = dot >= 0 ? c.substring(dot + 1) : c;
        return c.startsWith("f") ? c.substring(1) : c;
    }

    /** The declared kind of a field in any entity stored in the table ("ref" for a reference). */
    private static String kindOf(String table, String field) {
        if (field.equals("id")) {
            return "long";
        }
        for (String e : Meta.entitiesOfTable(table)) {
            DynamicProperty p = EntityMetadataCache.getDataEntityType(e).getProperty(field);
            if (p != null) {
                return p.getKind();
            }
        }
        return null;
    }

    private static Ref ref(String table, String field, Object v) {
        for (String e : Meta.entitiesOfTable(table)) {
            DynamicProperty p = EntityMetadataCache.getDataEntityType(e).getProperty(field);
            if (p instanceof kd.bos.entity.property.BasedataProp) {
                long id = Values.toLong(v);
                return id == 0 ? null : new Ref(((kd.bos.entity.property.BasedataProp) p).getBaseEntityId(), id);
            }
        }
        return null;
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("SQL ends too early: " + tokens);
        }
        return tokens.get(pos++);
    }

    private boolean word(String w) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(w)) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean accept(String s) {
        return word(s);
    }

    private void expect(String s) {
        if (!word(s)) {
            throw new IllegalArgumentException("SQL: expected " + s + " at " + (pos < tokens.size() ? tokens.get(pos) : "end"));
        }
    }

    private void end() {
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("SQL: unexpected " + tokens.get(pos));
        }
    }
}
