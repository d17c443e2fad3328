/*
 * Flow write-off status of a trade bill (writeoffstatus); 0 not written off.
 */
package kd.tmc.cdm.common.enums;

public enum WriteOffStatusEnum {
    INIT("0");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
