/*
 * Status of a cash payment bill (cas_paybill.billstatus): C audited, J paying by draft.
 */
package kd.tmc.cdm.common.enums;

public enum PayBillStatusEnum {
    AUDIT("C"),
    DRAFTING("J");

    private final String value;

    PayBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
