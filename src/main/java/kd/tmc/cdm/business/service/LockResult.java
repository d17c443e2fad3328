/*
 * Outcome of one lock request: the holding bill it was made for, whether every line went through,
 * the reason when not, and for each draft the occupancy log that now stands for it. A failed
 * request changes nothing.
 */
package kd.tmc.cdm.business.service;

import java.util.HashMap;
import java.util.Map;

/**
 * 票据占用结果
 */
public class LockResult {

    private Long sourceBillId;
    private String sourceBillType;
    private boolean success;
    private String message;
    private Map<Long, Long> billIdLogIdMap = new HashMap<>(8);

    public LockResult(Long sourceBillId, String sourceBillType) {
        this.sourceBillId = sourceBillId;
        this.sourceBillType = sourceBillType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Draft id to the id of the live occupancy log for it.
     */
    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }
}
