package kd.tmc.cdm.common.enums;

/** Bank-side transaction state of an electronic draft record (ebstatus). */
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
