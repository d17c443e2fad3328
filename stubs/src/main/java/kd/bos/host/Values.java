// Stand-in for the host platform (kd.bos): value conversions and comparisons shared by the data layer.
package kd.bos.host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

public final class Values {
    private Values() {
    }

    /** A stored reference to a record of an entity. */
    public static final class Ref {
        public final String entity;
        public final Long id;

        public Ref(String entity, Long id) {
            this.entity = entity;
            this.id = id;
        }

        @Override
        public String toString() {
            return entity + "#" + id;
        }
    }

    /** A reference, a record or a multilingual text reduced to what it is compared by. */
    public static Object plain(Object v) {
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static boolean blank(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    public static long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    public static boolean toBool(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyyMMdd"};
        for (String f : formats) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                if (s.length() >= f.replace("'", "").length()) {
                    return fmt.parse(s);
                }
            } catch (ParseException ignored) {
                // next format
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    /** Text of a value; a Boolean gives "1"/"0". */
    public static String toText(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** A value converted to a declared basic type (text, mltext, decimal, int, long, bool, date). */
    public static Object coerce(String kind, Object v) {
        if (v == null || kind == null) {
            return v;
        }
        switch (kind) {
            case "text":
            case "mltext":
                return toText(v);
            case "decimal":
                return blank(plain(v)) ? null : toDecimal(v);
            case "int":
                return blank(plain(v)) ? null : (int) toLong(v);
            case "long":
                return blank(plain(v)) ? null : toLong(v);
            case "bool":
                return toBool(v);
            case "date":
                return toDate(v);
            default:
                return v;
        }
    }

    /** The value that a stored blank of a declared basic type reads as (columns have defaults). */
    public static Object blankOf(String kind) {
        if (kind == null) {
            return null;
        }
        switch (kind) {
            case "text":
            case "mltext":
                return "";
            case "decimal":
                return BigDecimal.ZERO;
            case "int":
                return 0;
            case "long":
            case "ref":
                return 0L;
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Arrays (also primitive), collections or a single value as a list. */
    public static List<Object> many(Object v) {
        List<Object> out = new ArrayList<>();
        if (v == null) {
            return out;
        }
        if (v.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(v); i++) {
                out.add(Array.get(v, i));
            }
        } else if (v instanceof Collection) {
            out.addAll((Collection<?>) v);
        } else {
            return Collections.singletonList(v);
        }
        return out;
    }

    /** Compares numbers numerically, booleans as booleans, dates as dates, other values as text; null sorts first. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBool(a), toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).compareTo(toDate(b));
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return toDecimal(a).compareTo(toDecimal(b));
            } catch (RuntimeException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        String x = a.toString();
        String y = b.toString();
        if (x.trim().isEmpty() && y.trim().isEmpty()) {
            return 0;
        }
        return x.compareTo(y);
    }

    public static boolean same(Object a, Object b) {
        return compare(a, b) == 0;
    }
}
