/*
 * Outcome of storing one electronic draft as a payable or receivable bill: the bill, whether it
 * was stored and, when not, an error code and message.
 */
package kd.tmc.cdm.business.service.billstorage.bean;

public class StorageResult {

    private Long billId;
    private String billNo;
    private Boolean success;
    private String errCode;
    private String errMsg;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
