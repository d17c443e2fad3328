// Stand-in for the base library (kd.tmc.fbp): a business failure around a bank-enterprise call
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;

public class EBBizException extends RuntimeException {
    public EBBizException(ErrorCode errorCode, Object... args) {
        super(args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
    }
}
