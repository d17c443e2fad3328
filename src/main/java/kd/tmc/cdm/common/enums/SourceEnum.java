/*
 * Source of a draft or trade bill (source): a cash-module bill (cas), an application (apply) or an
 * IFM bill (ifm).
 */
package kd.tmc.cdm.common.enums;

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
