/*
 * Business failure of the draft module, carrying an error code of its own (DraftBillErrorCode,
 * DraftTradeCode) and its message arguments.
 */
package kd.tmc.cdm.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class CdmException extends KDBizException {
    private static final long serialVersionUID = 1L;

    public CdmException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
