// Stand-in for the base library (kd.tmc.fbp): per-bill result of a bank-enterprise call
package kd.tmc.fbp.service.ebservice.data;

import kd.bos.exception.ErrorCode;

public class NoteResult {
    private Long billId;
    private EBResultStatusCode statusCode;
    private String errMsg;
    private ErrorCode errCode;

    public NoteResult() {
    }

    public NoteResult(EBResultStatusCode statusCode, String errMsg) {
        this.statusCode = statusCode;
        this.errMsg = errMsg;
    }

    public Long getBillId() { return billId; }
    public void setBillId(long billId) { this.billId = billId; }
    public EBResultStatusCode getStatusCode() { return statusCode; }
    public void setStatusCode(EBResultStatusCode statusCode) { this.statusCode = statusCode; }
    public String getErrMsg() { return errMsg; }
    public void setErrMsg(String errMsg) { this.errMsg = errMsg; }
    public ErrorCode getErrCode() { return errCode; }
    public void setErrCode(ErrorCode errCode) { this.errCode = errCode; }
}
