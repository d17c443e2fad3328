/*
 * Note status of a new-interface electronic draft (notestatus), as the bank reports it.
 */
package kd.tmc.cdm.common.enums;

public enum EleDraftNoteStatusEnum {
    CS01("CS01"),
    CS02("CS02"),
    CS03("CS03"),
    CS05("CS05"),
    CS06("CS06");

    private final String value;

    EleDraftNoteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The constant with this value, or null when the bank sent a code not listed here. */
    public static EleDraftNoteStatusEnum getByValue(Object value) {
        for (EleDraftNoteStatusEnum e : values()) {
            if (e.value.equals(value == null ? null : String.valueOf(value))) {
                return e;
            }
        }
        return null;
    }
}
