/*
 * Type of a bill pool (type): inner or bank pool.
 */
package kd.tmc.cdm.common.enums;

public enum BillPoolTypeEnum {
    INNER("inner"),
    BANK("bank");

    private final String value;

    BillPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
