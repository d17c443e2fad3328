/*
 * Circulation status of a new-interface electronic draft (cirstatus / elccirculatestatus).
 */
package kd.tmc.cdm.common.enums;

public enum EleDraftCirStatusEnum {
    TF0101("TF0101"),
    TF0301("TF0301"),
    TF0302("TF0302"),
    TF0303("TF0303"),
    TF0304("TF0304"),
    TF0501("TF0501");

    private final String value;

    EleDraftCirStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
