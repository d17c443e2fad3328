package kd.tmc.cdm.common.enums;

/** Source of a draft or trade bill (source). */
public enum SourceEnum {
    CAS("cas"),
    APPLY("apply"),
    IFM("ifm");

    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
