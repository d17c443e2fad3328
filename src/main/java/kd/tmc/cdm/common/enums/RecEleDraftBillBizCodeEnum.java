/*
 * Bank transaction codes of drafts waiting to be signed (query tran type / trantype); same codes
 * as ElcNoteSignEnum.
 */
package kd.tmc.cdm.common.enums;

public enum RecEleDraftBillBizCodeEnum {
    DRAWERHITACCEPT("02"),
    DRAWERHITRECEIVA("03"),
    OUTPLEDGE("13"),
    HITPAY("20");

    private final String value;

    RecEleDraftBillBizCodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
