/*
 * Operation of a pool lock record (operatetype).
 */
package kd.tmc.cdm.common.enums;

public enum PoolLockOperateTypeEnum {
    LOCK("lock");

    private final String value;

    PoolLockOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
