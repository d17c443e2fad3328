// Stand-in for the base library (kd.tmc.fbp): error codes of bank paying / EB status handling
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class BankPayingErrorCode {
    public ErrorCode EDITBESTATUS_BYHAND() {
        return new ErrorCode("tmc.bei.EDITBESTATUS_BYHAND", "手工修改银企交易状态。");
    }
}
