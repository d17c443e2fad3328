package kd.tmc.cdm.common.enums;

/** Operation passed to the draft operate service. */
public enum OperateTypeEnum {
    COMPLETE("complete"),
    CANCELCOMPLETE("cancelcomplete"),
    DELETE("delete");

    private final String value;

    OperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
