/*
 * Kind of an endorsement row on a receivable bill (endorseentry.endorsetype).
 */
package kd.tmc.cdm.common.enums;

public enum BillEndorseTypeEnum {
    TRANSFER("transfer"),
    PLEDGE("pledge"),
    ACCEPTANCE("acceptance"),
    INVOICE("invoice");

    private final String value;

    BillEndorseTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
