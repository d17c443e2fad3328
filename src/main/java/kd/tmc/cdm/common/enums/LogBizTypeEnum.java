/*
 * Business of a draft occupancy log row; the values are the trade types.
 */
package kd.tmc.cdm.common.enums;

public enum LogBizTypeEnum {
    ENDORSE("endorse");

    private final String value;

    LogBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
