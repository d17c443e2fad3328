package kd.tmc.cdm.common.errorcode;

import kd.bos.exception.ErrorCode;

/** Error codes of draft bill checks. */
public class DraftBillErrorCode {
    public ErrorCode ERRORMISSDRAFT() {
        return new ErrorCode("ERRORMISSDRAFT", "请选择票据。");
    }
}
