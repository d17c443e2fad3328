// Stand-in for the base library (kd.tmc.fbp): payable-side state of one detail of an earlier batch
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftPayBillSyncDetail {
    private String acceptorAccName;
    private String acceptorAccNo;
    private String acceptorBankName;
    private String acceptorCnapsCode;
    private String amount;
    private String balAmount;
    private String balBizNo;
    private String balContractNo;
    private String balEac;
    private String balEacName;
    private String balRate;
    private String balTerm;
    private String balTermUnit;
    private String bankMsg;
    private String bankRefDate;
    private String bankRefKey;
    private String bankStatus;
    private String billNo;
    private String cirStatus;
    private String desc;
    private String detailBizNo;
    private String detailSeqID;
    private String draftType;
    private String ebSeqID;
    private String ebStatus;
    private String ebStatusMsg;
    private String endNo;
    private String flowSerialNo;
    private String grdBag;
    private String issueDate;
    private String noteStatus;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeBankName;
    private String reserved1;
    private String reserved2;
    private String reserved3;
    private String reserveds;
    private String rqstSerialNo;
    private String rspSerialNo;
    private String startNo;
    private String subRange;
    private String transferFlag;

    public String getAcceptorAccName() { return acceptorAccName; }
    public void setAcceptorAccName(String acceptorAccName) { this.acceptorAccName = acceptorAccName; }
    public String getAcceptorAccNo() { return acceptorAccNo; }
    public void setAcceptorAccNo(String acceptorAccNo) { this.acceptorAccNo = acceptorAccNo; }
    public String getAcceptorBankName() { return acceptorBankName; }
    public void setAcceptorBankName(String acceptorBankName) { this.acceptorBankName = acceptorBankName; }
    public String getAcceptorCnapsCode() { return acceptorCnapsCode; }
    public void setAcceptorCnapsCode(String acceptorCnapsCode) { this.acceptorCnapsCode = acceptorCnapsCode; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getBalAmount() { return balAmount; }
    public void setBalAmount(String balAmount) { this.balAmount = balAmount; }
    public String getBalBizNo() { return balBizNo; }
    public void setBalBizNo(String balBizNo) { this.balBizNo = balBizNo; }
    public String getBalContractNo() { return balContractNo; }
    public void setBalContractNo(String balContractNo) { this.balContractNo = balContractNo; }
    public String getBalEac() { return balEac; }
    public void setBalEac(String balEac) { this.balEac = balEac; }
    public String getBalEacName() { return balEacName; }
    public void setBalEacName(String balEacName) { this.balEacName = balEacName; }
    public String getBalRate() { return balRate; }
    public void setBalRate(String balRate) { this.balRate = balRate; }
    public String getBalTerm() { return balTerm; }
    public void setBalTerm(String balTerm) { this.balTerm = balTerm; }
    public String getBalTermUnit() { return balTermUnit; }
    public void setBalTermUnit(String balTermUnit) { this.balTermUnit = balTermUnit; }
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
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getDetailBizNo() { return detailBizNo; }
    public void setDetailBizNo(String detailBizNo) { this.detailBizNo = detailBizNo; }
    public String getDetailSeqID() { return detailSeqID; }
    public void setDetailSeqID(String detailSeqID) { this.detailSeqID = detailSeqID; }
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
    public String getIssueDate() { return issueDate; }
    public void setIssueDate(String issueDate) { this.issueDate = issueDate; }
    public String getNoteStatus() { return noteStatus; }
    public void setNoteStatus(String noteStatus) { this.noteStatus = noteStatus; }
    public String getPayeeAccName() { return payeeAccName; }
    public void setPayeeAccName(String payeeAccName) { this.payeeAccName = payeeAccName; }
    public String getPayeeAccNo() { return payeeAccNo; }
    public void setPayeeAccNo(String payeeAccNo) { this.payeeAccNo = payeeAccNo; }
    public String getPayeeBankName() { return payeeBankName; }
    public void setPayeeBankName(String payeeBankName) { this.payeeBankName = payeeBankName; }
    public String getReserved1() { return reserved1; }
    public void setReserved1(String reserved1) { this.reserved1 = reserved1; }
    public String getReserved2() { return reserved2; }
    public void setReserved2(String reserved2) { this.reserved2 = reserved2; }
    public String getReserved3() { return reserved3; }
    public void setReserved3(String reserved3) { this.reserved3 = reserved3; }
    public String getReserveds() { return reserveds; }
    public void setReserveds(String reserveds) { this.reserveds = reserveds; }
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
