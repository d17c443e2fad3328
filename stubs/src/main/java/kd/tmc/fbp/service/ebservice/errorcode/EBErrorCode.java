// Stand-in for the base library (kd.tmc.fbp): error codes of the bank-enterprise connection
package kd.tmc.fbp.service.ebservice.errorcode;

import kd.bos.exception.ErrorCode;

public class EBErrorCode {
    public ErrorCode CONNECT_ERROR() {
        return new ErrorCode("tmc.bei.CONNECT_ERROR", "银企连接失败：%s");
    }
}
