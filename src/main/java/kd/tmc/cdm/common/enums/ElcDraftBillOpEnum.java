/*
 * Business operation on an electronic draft. The value is the operation key and what an electronic
 * record keeps in tradetype; the sub business type is what goes to the bank-enterprise service
 * (the value is the sub business type without underscores); the code is the bank operation code.
 */
package kd.tmc.cdm.common.enums;

public enum ElcDraftBillOpEnum {
    REMITREGISTER("remitregister", "remit_register", "01", "出票登记"),
    REMITACCEPT("remitaccept", "remit_accept", "02", "提示承兑"),
    REMITRECEIVE("remitreceive", "remit_receive", "03", "提示收票"),
    TICKETGUARANTEE("ticketguarantee", "ticket_guarantee", "04", "保证"),
    REMITCONFIRM("remitconfirm", "remit_confirm", "05", "出票确认"),
    REMITREVOCATION("remitrevocation", "remit_revocation", "06", "撤回"),
    REMITCANCLE("remitcancle", "remit_cancle", "07", "撤票"),
    NOTEENDORSE("noteendorse", "note_endorse", "10", "背书转让"),
    NOTEDISCOUNT("notediscount", "note_discount", "11", "贴现"),
    PLEDGENOTE("pledgenote", "pledge_note", "12", "质押"),
    REMOVEPLEDGE("removepledge", "remove_pledge", "13", "质押解除"),
    PRESENTPAYMENT("presentpayment", "present_payment", "20", "提示付款"),
    NOTESIGNIN("notesignin", "note_sign_in", "30", "签收"),
    NOTESIGNINREJECT("notesigninreject", "note_sign_in_reject", "31", "驳回"),
    NOTECANCLE("notecancle", "note_cancle", "40", "撤销"),
    NONNEGOTIABLECANCLE("nonnegotiablecancle", "nonnegotiable_cancle", "41", "撤销不得转让");

    private final String value;
    private final String subBizType;
    private final String code;
    private final String name;

    ElcDraftBillOpEnum(String value, String subBizType, String code, String name) {
        this.value = value;
        this.subBizType = subBizType;
        this.code = code;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getSubBizType() {
        return subBizType;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** Purpose text sent with a receivable-side operation. */
    public String getOtherInfo() {
        return name;
    }

    public static ElcDraftBillOpEnum getByValue(String value) {
        for (ElcDraftBillOpEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** The operation with this sub business type (an underscore-free value is accepted too). */
    public static ElcDraftBillOpEnum getBySub(String subBizType) {
        for (ElcDraftBillOpEnum e : values()) {
            if (e.subBizType.equals(subBizType)) {
                return e;
            }
        }
        return subBizType == null ? null : getByValue(subBizType.replace("_", ""));
    }
}
