/*
 * Operation passed to the draft operate and lock services: complete, cancel complete or delete.
 */
package kd.tmc.cdm.common.enums;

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
