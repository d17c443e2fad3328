/*
 * Error codes of draft bill checks, which the trade bill save and submit validators raise as
 * CdmException.
 */
package kd.tmc.cdm.common.errorcode;

import kd.bos.exception.ErrorCode;

public class DraftBillErrorCode {
    public ErrorCode ERRORMISSDRAFT() {
        return new ErrorCode("ERRORMISSDRAFT", "请选择票据。");
    }
}
