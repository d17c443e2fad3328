// Stand-in for the base library (kd.tmc.fbp): term units; getValue turns a bank's unit code (D/M/Y or 1/2/3) into the stored value.
package kd.tmc.fbp.common.enums;

public enum TermUnitEnum {
    DAY("day", "D", "1"), MONTH("month", "M", "2"), YEAR("year", "Y", "3");

    private final String value;
    private final String letter;
    private final String digit;

    TermUnitEnum(String value, String letter, String digit) {
        this.value = value;
        this.letter = letter;
        this.digit = digit;
    }

    /** The stored value for a bank code or a stored value; an unknown code comes back unchanged. */
    public static Object getValue(Object code) {
        String text = code == null ? null : code.toString().trim();
        for (TermUnitEnum unit : values()) {
            if (unit.value.equalsIgnoreCase(text) || unit.letter.equalsIgnoreCase(text) || unit.digit.equals(text)) {
                return unit.value;
            }
        }
        return code;
    }
}
