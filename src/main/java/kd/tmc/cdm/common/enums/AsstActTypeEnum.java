/*
 * Counterparty kinds of a trade bill's pledgee or payee besides base-data entities (pledgeetype /
 * payeetype).
 */
package kd.tmc.cdm.common.enums;

public enum AsstActTypeEnum {
    OTHER("other");

    private final String value;

    AsstActTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
