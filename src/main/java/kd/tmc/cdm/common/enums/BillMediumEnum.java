/*
 * Medium of a draft bill type (cdm_billtype.billmedium): 1 paper, 2 electronic.
 */
package kd.tmc.cdm.common.enums;

public enum BillMediumEnum {
    PAPER("1"),
    ELECTRIC("2");

    private final String value;

    BillMediumEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
