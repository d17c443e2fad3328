/*
 * Query category of an electronic draft query and of the stored record (bizSubType /
 * querydrafttype).
 */
package kd.tmc.cdm.common.enums;

public enum EleDraftExistCatEnum {
    HOLD("hold"),
    HISTORYHOLD("historyhold"),
    REPLY("reply"),
    INFO("info"),
    ACCEPTNOTE("acceptnote"),
    PREREGISTER("preregister");

    private final String value;

    EleDraftExistCatEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
