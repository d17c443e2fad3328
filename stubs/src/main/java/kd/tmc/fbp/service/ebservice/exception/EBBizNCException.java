// Stand-in for the base library (kd.tmc.fbp): an error code answered by the bank-enterprise gateway itself
package kd.tmc.fbp.service.ebservice.exception;

import kd.bos.exception.ErrorCode;

public class EBBizNCException extends RuntimeException {
    private final ErrorCode errorCode;

    public EBBizNCException(ErrorCode errorCode, String message) {
        super(message == null ? errorCode.getMessage() : message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
