/*
 * Outcome of a draft operation for one entry: the draft, the log it went through, success and the
 * reason when it failed.
 */
package kd.tmc.cdm.business.lock;

public class DraftOperateResultInfo {

    private final Long draftbillId;
    private final Long billlog;
    private final boolean success;
    private final String message;

    public DraftOperateResultInfo(Long draftbillId, Long billlog, boolean success, String message) {
        this.draftbillId = draftbillId;
        this.billlog = billlog;
        this.success = success;
        this.message = message;
    }

    public Long getDraftbillId() {
        return draftbillId;
    }

    public Long getBilllog() {
        return billlog;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
