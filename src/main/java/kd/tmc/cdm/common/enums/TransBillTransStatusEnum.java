/*
 * Transfer status of a draft allocation bill (transstatus).
 */
package kd.tmc.cdm.common.enums;

public enum TransBillTransStatusEnum {
    FINISHED("finished");

    private final String value;

    TransBillTransStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
