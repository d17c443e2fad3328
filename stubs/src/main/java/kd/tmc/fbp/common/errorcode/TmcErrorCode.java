// Stand-in for the base library (kd.tmc.fbp): common error codes of the treasury applications.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {
    /** A free message: its only argument is the text. */
    public static final ErrorCode COMMON = new ErrorCode("COMMON", "%s");

    public ErrorCode BILL_MUTEX_LOCK_WITH_NUMBER(Object billNo) {
        return new ErrorCode("BILL_MUTEX_LOCK", String.format("单据%s已被其他操作锁定，请稍后再试。", billNo));
    }
}
