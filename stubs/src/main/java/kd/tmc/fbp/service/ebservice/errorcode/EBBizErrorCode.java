// Stand-in for the base library (kd.tmc.fbp): business error codes reported by the bank-enterprise gateway
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class EBBizErrorCode {
    public static final String UNKNOWN_BATCH_CODE = "tmc.bei.UNKNOWN_BATCH";

    public ErrorCode UNKNOWN_BATCH() {
        return new ErrorCode(UNKNOWN_BATCH_CODE, "银企不存在该批次号的交易。");
    }
}
