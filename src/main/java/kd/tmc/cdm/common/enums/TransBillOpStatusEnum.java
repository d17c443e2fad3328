/*
 * Result of the operation of a draft pool transfer entry (e_transoptionstatus).
 */
package kd.tmc.cdm.common.enums;

public enum TransBillOpStatusEnum {
    SUCCESS("success"),
    FAIL("fail");

    private final String value;

    TransBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
