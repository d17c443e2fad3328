/*
 * Status of a claim notice bill (claimstatus).
 */
package kd.tmc.cdm.common.enums;

public enum ClaimStatusEnum {
    WAIT("wait");

    private final String value;

    ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
