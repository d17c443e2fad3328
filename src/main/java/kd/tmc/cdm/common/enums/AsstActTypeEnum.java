package kd.tmc.cdm.common.enums;

/** Counterparty kinds of a trade bill's pledgee or payee besides base-data entities (pledgeetype / payeetype). */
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
