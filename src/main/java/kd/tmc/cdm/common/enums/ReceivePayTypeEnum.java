/*
 * Receive/pay side of a draft (rptype).
 */
package kd.tmc.cdm.common.enums;

/**
 * Each of the two constants carries the text stored in records, read through getValue; the enum
 * has no lookup from that text.
 */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill"),
    PAYBILL("paybill");

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
