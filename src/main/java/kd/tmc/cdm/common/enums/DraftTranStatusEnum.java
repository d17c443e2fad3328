/*
 * Transaction status of a draft bill (draftbilltranstatus) and of a trade bill entry (transtatus).
 */
package kd.tmc.cdm.common.enums;

public enum DraftTranStatusEnum {
    PENDING("pending"),
    HANDLEING("handleing"),
    SUCCESS("success"),
    FAILING("failing"),
    PORSUCCESS("porsuccess");

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
