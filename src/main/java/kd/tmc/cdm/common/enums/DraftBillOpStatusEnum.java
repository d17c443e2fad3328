/*
 * Operation status of an electronic draft record towards the bank (opstatus).
 */
package kd.tmc.cdm.common.enums;

public enum DraftBillOpStatusEnum {
    INIT("init"),
    WAIT_SYNC("wait_sync"),
    SYNC_SUCCESS("sync_success"),
    SYNC_FAIL("sync_fail");

    private final String value;

    DraftBillOpStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
