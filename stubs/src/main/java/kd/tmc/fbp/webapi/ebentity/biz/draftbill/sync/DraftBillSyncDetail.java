// Stand-in for the base library (kd.tmc.fbp): receivable-side state of one detail of an earlier batch
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftBillSyncDetail {
    private String acceptorBankName;
    private String bankMsg;
    private String bankRefDate;
    private String bankRefKey;
    private String bankStatus;
    private String billNo;
    private String cirStatus;
    private String detailBizNo;
    private String detailSeqID;
    private String discountAmount;
    private String draftType;
    private String ebSeqID;
    private String ebStatus;
    private String ebStatusMsg;
    private String endNo;
    private String flowSerialNo;
    private String grdBag;
    private String interest;
    private String isNewECDS;
    private String noteStatus;
    private String operationName;
    private String oppAmount;
    private String otherInfo;
    private String rqstSerialNo;
    private String rspSerialNo;
    private String startNo;
    private String subRange;
    private String transferFlag;

    public String getAcceptorBankName() { return acceptorBankName; }
    public void setAcceptorBankName(String acceptorBankName) { this.acceptorBankName = acceptorBankName; }
    public String getBankMsg() { return bankMsg; }
    public void setBankMsg(String bankMsg) { this.bankMsg = bankMsg; }
    public String getBankRefDate() { return bankRefDate; }
    public void setBankRefDate(String bankRefDate) { this.bankRefDate = bankRefDate; }
    public String getBankRefKey() { return bankRefKey; }
    public void setBankRefKey(String bankRefKey) { this.bankRefKey = bankRefKey; }
    public String getBankStatus() { return bankStatus; }
    public void setBankStatus(String bankStatus) { this.bankStatus = bankStatus; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getCirStatus() { return cirStatus; }
    public void setCirStatus(String cirStatus) { this.cirStatus = cirStatus; }
    public String getDetailBizNo() { return detailBizNo; }
    public void setDetailBizNo(String detailBizNo) { this.detailBizNo = detailBizNo; }
    public String getDetailSeqID() { return detailSeqID; }
    public void setDetailSeqID(String detailSeqID) { this.detailSeqID = detailSeqID; }
    public String getDiscountAmount() { return discountAmount; }
    public void setDiscountAmount(String discountAmount) { this.discountAmount = discountAmount; }
    public String getDraftType() { return draftType; }
    public void setDraftType(String draftType) { this.draftType = draftType; }
    public String getEbSeqID() { return ebSeqID; }
    public void setEbSeqID(String ebSeqID) { this.ebSeqID = ebSeqID; }
    public String getEbStatus() { return ebStatus; }
    public void setEbStatus(String ebStatus) { this.ebStatus = ebStatus; }
    public String getEbStatusMsg() { return ebStatusMsg; }
    public void setEbStatusMsg(String ebStatusMsg) { this.ebStatusMsg = ebStatusMsg; }
    public String getEndNo() { return endNo; }
    public void setEndNo(String endNo) { this.endNo = endNo; }
    public String getFlowSerialNo() { return flowSerialNo; }
    public void setFlowSerialNo(String flowSerialNo) { this.flowSerialNo = flowSerialNo; }
    public String getGrdBag() { return grdBag; }
    public void setGrdBag(String grdBag) { this.grdBag = grdBag; }
    public String getInterest() { return interest; }
    public void setInterest(String interest) { this.interest = interest; }
    public String getIsNewECDS() { return isNewECDS; }
    public void setIsNewECDS(String isNewECDS) { this.isNewECDS = isNewECDS; }
    public String getNoteStatus() { return noteStatus; }
    public void setNoteStatus(String noteStatus) { this.noteStatus = noteStatus; }
    public String getOperationName() { return operationName; }
    public void setOperationName(String operationName) { this.operationName = operationName; }
    public String getOppAmount() { return oppAmount; }
    public void setOppAmount(String oppAmount) { this.oppAmount = oppAmount; }
    public String getOtherInfo() { return otherInfo; }
    public void setOtherInfo(String otherInfo) { this.otherInfo = otherInfo; }
    public String getRqstSerialNo() { return rqstSerialNo; }
    public void setRqstSerialNo(String rqstSerialNo) { this.rqstSerialNo = rqstSerialNo; }
    public String getRspSerialNo() { return rspSerialNo; }
    public void setRspSerialNo(String rspSerialNo) { this.rspSerialNo = rspSerialNo; }
    public String getStartNo() { return startNo; }
    public void setStartNo(String startNo) { this.startNo = startNo; }
    public String getSubRange() { return subRange; }
    public void setSubRange(String subRange) { this.subRange = subRange; }
    public String getTransferFlag() { return transferFlag; }
    public void setTransferFlag(String transferFlag) { this.transferFlag = transferFlag; }
}
