// Stand-in for the host platform (kd.bos): the small formula language of rule conditions and row filters.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Grammar: expr = and {("or"|"||") and}; and = not {("and"|"&&") not}; not = ("not"|"!") not | cmp;
 * cmp = term [op term | "is" ["not"] "null" | ["not"] "in" "(" term {"," term} ")" | ["not"] "like" term];
 * op = = == != <> > >= < <=; term = "(" expr ")" | number | 'text' | "text" | true | false | null | field.path.
 * Fields are resolved by the caller; references compare by their id, numbers numerically, dates with
 * "yyyy-MM-dd[ HH:mm:ss]" text, booleans with true/false/1/0; an unset value equals '', false and 0.
 */
public final class Formula {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(?:(\\d+(?:\\.\\d+)?)|'((?:[^']|'')*)'|\"([^\"]*)\"|([A-Za-z_\\u4e00-\\u9fa5][\\w.\\u4e00-\\u9fa5]*)|(==|!=|<>|>=|<=|&&|\\|\\||[=<>(),!-]))");

    private final List<Object[]> tokens = new ArrayList<>(); // {kind, text}: n number, s string, w word, o operator
    private Function<String, Object> fields;
    private int pos;

    public Formula(String formula) {
        Matcher m = TOKEN.matcher(formula);
        int at = 0;
        while (at < formula.length() && m.find(at) && m.start() == at) {
            if (m.group(1) != null) tokens.add(new Object[]{"n", m.group(1)});
            else if (m.group(2) != null) tokens.add(new Object[]{"s", m.group(2).replace("''", "'")});
            else if (m.group(3) != null) tokens.add(new Object[]{"s", m.group(3)});
            else if (m.group(4) != null) tokens.add(new Object[]{"w", m.group(4)});
            else tokens.add(new Object[]{"o", m.group(5)});
            at = m.end();
        }
        if (formula.substring(at).trim().length() > 0) {
            throw new IllegalArgumentException("bad formula at: " + formula.substring(at));
        }
    }

    /** Evaluates the formula; fields maps a field path to its value. */
    public synchronized Object eval(Function<String, Object> fields) {
        this.fields = fields;
        pos = 0;
        Object v = or();
        if (pos < tokens.size()) {
            throw new IllegalArgumentException("unexpected " + tokens.get(pos)[1]);
        }
        return v;
    }

    private boolean word(String w) {
        if (pos < tokens.size() && "w".equals(tokens.get(pos)[0]) && w.equalsIgnoreCase((String) tokens.get(pos)[1])) {
            pos++;
            return true;
        }
        return false;
    }

    private boolean op(String o) {
        if (pos < tokens.size() && "o".equals(tokens.get(pos)[0]) && o.equals(tokens.get(pos)[1])) {
            pos++;
            return true;
        }
        return false;
    }

    private Object or() {
        Object v = and();
        while (word("or") || op("||")) {
            Object r = and();
            v = truth(v) || truth(r);
        }
        return v;
    }

    private Object and() {
        Object v = not();
        while (word("and") || op("&&")) {
            Object r = not();
            v = truth(v) && truth(r);
        }
        return v;
    }

    private Object not() {
        if (word("not") || op("!")) {
            return !truth(not());
        }
        return cmp();
    }

    private Object cmp() {
        Object left = term();
        if (word("is")) {
            boolean negate = word("not");
            if (!word("null")) {
                throw new IllegalArgumentException("null expected after is");
            }
            return (left == null || "".equals(left)) != negate;
        }
        int mark = pos;
        boolean negate = word("not");
        if (word("in")) {
            expect("(");
            boolean found = false;
            do {
                found |= same(left, term());
            } while (op(","));
            expect(")");
            return found != negate;
        }
        if (word("like")) {
            Object pattern = term();
            boolean match = left != null && pattern != null && String.valueOf(left).matches(
                    Pattern.quote(String.valueOf(pattern)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            return match != negate;
        }
        pos = mark;
        for (String o : new String[]{"==", "=", "!=", "<>", ">=", "<=", ">", "<"}) {
            if (op(o)) {
                Object right = term();
                if (o.equals("=") || o.equals("==")) return same(left, right);
                if (o.equals("!=") || o.equals("<>")) return !same(left, right);
                Integer c = compare(left, right);
                if (c == null) return false;
                return o.equals(">") ? c > 0 : o.equals(">=") ? c >= 0 : o.equals("<") ? c < 0 : c <= 0;
            }
        }
        return left;
    }

    private Object term() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("formula ends too early");
        }
        if (op("(")) {
            Object v = or();
            expect(")");
            return v;
        }
        if (op("-")) {
            return ((BigDecimal) term()).negate();
        }
        Object[] t = tokens.get(pos++);
        String text = (String) t[1];
        switch ((String) t[0]) {
            case "n": return new BigDecimal(text);
            case "s": return text;
            case "w":
                if ("true".equalsIgnoreCase(text)) return Boolean.TRUE;
                if ("false".equalsIgnoreCase(text)) return Boolean.FALSE;
                if ("null".equalsIgnoreCase(text)) return null;
                return fields.apply(text);
            default: throw new IllegalArgumentException("unexpected " + text);
        }
    }

    private void expect(String o) {
        if (!op(o)) {
            throw new IllegalArgumentException(o + " expected");
        }
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) return ((DynamicObject) v).getPkValue();
        if (v instanceof Number) return new BigDecimal(v.toString());
        if (v instanceof Character) return v.toString();
        if (v == null || v instanceof Boolean || v instanceof Date || v instanceof String) return v;
        return v.toString();
    }

    static boolean same(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return blank(a) && blank(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) != null && bool(a).equals(bool(b));
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.toString().equals(b.toString());
    }

    /** null, "", false and 0 all stand for an unset value. */
    private static boolean blank(Object v) {
        return v == null || "".equals(v) || Boolean.FALSE.equals(v) || (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0);
    }

    private static Boolean bool(Object v) {
        String s = String.valueOf(v).trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equals("0")) return Boolean.FALSE;
        return null;
    }

    private static Integer compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null && b instanceof BigDecimal) a = BigDecimal.ZERO;
        if (b == null && a instanceof BigDecimal) b = BigDecimal.ZERO;
        if (a == null || b == null) return null;
        try {
            if (a instanceof BigDecimal || b instanceof BigDecimal) {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
            }
            if (a instanceof Date || b instanceof Date) {
                return date(a).compareTo(date(b));
            }
        } catch (NumberFormatException | ParseException e) {
            return null;
        }
        return a.toString().compareTo(b.toString());
    }

    private static Date date(Object v) throws ParseException {
        if (v instanceof Date) return (Date) v;
        String s = v.toString().trim();
        return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
    }
}
