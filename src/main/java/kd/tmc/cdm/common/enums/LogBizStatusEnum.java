/*
 * Status of a draft occupancy log row (cdm_draftbill_log.bizstatus).
 */
package kd.tmc.cdm.common.enums;

public enum LogBizStatusEnum {
    PROCESS("process"),
    SUCCESS("success"),
    FAIL("fail");

    private final String value;

    LogBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
