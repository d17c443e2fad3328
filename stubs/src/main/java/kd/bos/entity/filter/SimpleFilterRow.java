// Stand-in for the host platform (kd.bos): one row of a stored filter, e.g. {"fieldName":"amount","compareType":">=","value":100}.
package kd.bos.entity.filter;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * compareType: = != <> > >= < <= like "not like" in "not in" "is null" "is not null";
 * value: a string, number or boolean (a list for in / not in); logic: "and" (default) or "or",
 * joining this row to the rows before it ("and" binds tighter).
 */
public class SimpleFilterRow {
    private String fieldName;
    private String compareType;
    private Object value;
    private String logic;

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public String getLogic() { return logic; }
    public void setLogic(String logic) { this.logic = logic; }

    /** This row in the host's formula language, e.g. "amount >= 100". */
    public String toFormula() {
        String op = compareType == null ? "=" : compareType.trim().toLowerCase();
        if (op.endsWith("null")) {
            return fieldName + " " + op;
        }
        if (op.endsWith("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : java.util.Arrays.asList(String.valueOf(value).split(","));
            return fieldName + " " + op + " (" + values.stream().map(SimpleFilterRow::literal).collect(Collectors.joining(", ")) + ")";
        }
        return fieldName + " " + op + " " + literal(value);
    }

    private static String literal(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        return "'" + v.toString().trim().replace("'", "''") + "'";
    }
}
