/*
 * Trade type of a draft trade bill (cdm_drafttradebill.tradetype). Each type has its own bill type
 * record (bos_billtype) whose id getType returns.
 */
package kd.tmc.cdm.common.enums;

public enum DraftTradeTypeEnum {
    ENDORSE("endorse", 1001L),
    DISCOUNT("discount", 1002L),
    COLLECT("collect", 1003L),
    PLEDGE("pledge", 1004L),
    RLSPLEDGE("rlspledge", 1005L),
    PAYOFF("payoff", 1006L),
    PAYINTEREST("payinterest", 1007L),
    REDEEM("redeem", 1008L),
    REFUND("refund", 1009L),
    RETRIEVE("retrieve", 1010L),
    BILLSPLIT("billsplit", 1011L),
    TRUSTEESHIP("trusteeship", 1012L);

    private final String value;
    private final Long billTypeId;

    DraftTradeTypeEnum(String value, Long billTypeId) {
        this.value = value;
        this.billTypeId = billTypeId;
    }

    public String getValue() {
        return value;
    }

    public static DraftTradeTypeEnum getByValue(String value) {
        for (DraftTradeTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

    /** Id of the bos_billtype record of this trade type, or null for an unknown type. */
    public static Object getType(String value) {
        DraftTradeTypeEnum e = getByValue(value);
        return e == null ? null : e.billTypeId;
    }
}
