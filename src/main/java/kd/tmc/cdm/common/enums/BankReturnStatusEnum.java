/*
 * Bank-side transaction state of an electronic draft record (ebstatus).
 */
package kd.tmc.cdm.common.enums;

public enum BankReturnStatusEnum {
    BANK_SUCCESS("BANK_SUCCESS");

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
