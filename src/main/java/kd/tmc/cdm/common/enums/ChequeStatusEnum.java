package kd.tmc.cdm.common.enums;

/** Status of a cheque in the cheque book (chequestatus); new cheques start at 0. */
public enum ChequeStatusEnum {
    FILL("1"),
    INVALID("2");

    private final String value;

    ChequeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
