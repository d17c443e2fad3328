// Stand-in for the host platform (kd.bos): runs the product's plain SQL on the in-memory store.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * Understands what the product writes: UPDATE t SET col = value {, ...} [WHERE cond] and DELETE FROM t
 * [WHERE cond], where cond = term {AND term}, term = col op value | col IN (values)
 * | col IN (SELECT col FROM t [WHERE cond]), op = = <> != > < >= <=, value = ? | integer. Tables map
 * through Meta's "tables"; a column is "f" + field (fid = id). Returns the number of rows written or removed.
 */
public final class Sql {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:-?\\d+|[A-Za-z_][\\w.]*|<>|!=|>=|<=|[=<>(),?])");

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
        // Anything the token pattern cannot read, such as a quoted string literal, a semicolon or
        // a `--` comment, stops here with an IllegalArgumentException, though a SQL database
        // accepts all of these.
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
            } while (word(","));
            Cond where = word("where") ? and(table) : null;
            end();
            int n = 0;
            for (Map<String, Object> row : Store.tableByName(table).values()) {
                if (where == null || where.test(row)) {
                    Store.touch(table, (Long) row.get("id"));
                    for (Object[] s : sets) {
                        String col = (String) s[0];
                        DynamicObjectType type = typeWith(table, col);
                        DynamicProperty p = type == null ? null : type.getProperty(col);
                        row.put(col, Store.isRef(p) ? Store.storedRef(type, col, row::get, s[1])
                                : Values.coerce(p == null ? null : p.getKind(), s[1]));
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
            Cond where = word("where") ? and(table) : null;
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
        String col = field(next());
        String kind = kindOf(table, col);
        if (word("in")) {
            expect("(");
            if (word("select")) {
                String sub = field(next());
                expect("from");
                String subTable = Meta.canonicalTable(next());
                Cond where = word("where") ? and(subTable) : null;
                expect(")");
                return r -> {
                    Set<Object> ids = new HashSet<>();
                    for (Map<String, Object> s : Store.tableByName(subTable).values()) {
                        if (where == null || where.test(s)) {
                            ids.add(Values.plain(s.get(sub)));
                        }
                    }
                    return Query.test("in", values(r, col), kind, ids);
                };
            }
            List<Object> list = new ArrayList<>();
            while (!word(")")) {
                list.add(value());
                word(",");
            }
            return r -> Query.test("in", values(r, col), kind, list);
        }
        String op = next();
        // Only these comparison operators are read, so LIKE or IS NULL, which SQL databases
        // accept, throw here. OR is not read either: it throws through end() at the top level or
        // through the expected closing parenthesis in a subquery.
        if (!Arrays.asList("=", "<>", "!=", ">", "<", ">=", "<=").contains(op)) {
            throw new IllegalArgumentException("unsupported SQL operator: " + op);
        }
        Object v = value();
        return r -> Query.test(op, values(r, col), kind, v);
    }

    private static List<Object> values(Map<String, Object> row, String col) {
        return Collections.singletonList(Values.plain(row.get(col)));
    }

    /** The next value: a parameter (in order of appearance) or an integer. */
    private Object value() {
        String t = next();
        if (t.equals("?")) {
            return params[param++];
        }
        if (t.matches("-?\\d+")) {
            return Long.valueOf(t);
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

    /** The first entity stored in the table that declares the field, or null. */
    private static DynamicObjectType typeWith(String table, String field) {
        for (String e : Meta.entitiesOfTable(table)) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(e);
            if (type.getProperty(field) != null) {
                return type;
            }
        }
        return null;
    }

    /** The declared kind of a field in any entity stored in the table ("ref" for a reference). */
    private static String kindOf(String table, String field) {
        DynamicObjectType type = typeWith(table, field);
        return field.equals("id") ? "long" : type == null ? null : type.getProperty(field).getKind();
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
