// Stand-in for the base library (kd.tmc.fbp): a business failure whose text is the error code's pattern filled with the arguments.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {
    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
