/*
 * Pool lock flag of a draft (poollockstatus): 1 locked, 0 unlocked.
 */
package kd.tmc.cdm.common.enums;

public enum PoolLockStatusEnum {
    LOCK("1"),
    UNLOCK("0");

    private final String value;

    PoolLockStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
