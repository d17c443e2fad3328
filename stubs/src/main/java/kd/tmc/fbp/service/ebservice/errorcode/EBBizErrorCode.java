// Stand-in for the base library (kd.tmc.fbp): business error codes reported by the bank-enterprise gateway
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class EBBizErrorCode {
    public ErrorCode UNKNOWN_BATCH() {
        return new ErrorCode("tmc.bei.UNKNOWN_BATCH", "银企不存在该批次号的交易。");
    }
}
