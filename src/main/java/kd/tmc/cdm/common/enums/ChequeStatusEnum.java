/*
 * Status of a cheque in the cheque book (chequestatus): 1 filled in, 2 invalid; new cheques start
 * at 0.
 */
package kd.tmc.cdm.common.enums;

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
