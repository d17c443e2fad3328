// Stand-in for the base library (kd.tmc.fbp): one payable-side note operation detail (request and answer)
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

import java.util.ArrayList;
import java.util.List;

public class DraftPayBillNoteDetail {
    private String acceptorAccName;
    private String acceptorAccNo;
    private String acceptorBankCnaps;
    private String acceptorBankName;
    private String acceptorOrg;
    private String acpFer;
    private String acpFlg;
    private String amount;
    private String autoAccept;
    private String autoReceive;
    private String balAmount;
    private String balCurrency;
    private String balEac;
    private String balEpayAc;
    private String balEpayAcName;
    private String balTyp;
    private String bankRefDate;
    private String bankRefKey;
    private String billNo;
    private String bookingDate;
    private String cirStatus;
    private String contractNo;
    private String desc;
    private String detailBizNo;
    private String detailSeqID;
    private String draftAmount;
    private String draftType;
    private String drawerAccName;
    private String drawerAccNo;
    private String drawerCnapsCode;
    private String drawerCnapsName;
    private String dueDate;
    private String endNo;
    private String flowSerialNo;
    private String grdBag;
    private String isNewECDS;
    private String isOnlineBal;
    private String noteStatus;
    private String payeeAccName;
    private String payeeAccNo;
    private String payeeBankAddr;
    private String payeeBankName;
    private String payeeCity;
    private String payeeCnapsCode;
    private String payeeCountry;
    private String payeeOrg;
    private String payeeProvince;
    private String reserved1;
    private String reserved2;
    private String reserved3;
    private String reserveds;
    private String startNo;
    private String subRange;
    private String tranType;
    private String transferFlag;
    private String ebSeqID;
    private String ebStatus;
    private String ebStatusMsg;
    private String bankStatus;
    private String bankMsg;
    private String rqstSerialNo;
    private String rspSerialNo;
    private List<DraftBillRequestFileInfo> fileList = new ArrayList<>();

    public String getAcceptorAccName() { return acceptorAccName; }
    public void setAcceptorAccName(String acceptorAccName) { this.acceptorAccName = acceptorAccName; }
    public String getAcceptorAccNo() { return acceptorAccNo; }
    public void setAcceptorAccNo(String acceptorAccNo) { this.acceptorAccNo = acceptorAccNo; }
    public String getAcceptorBankCnaps() { return acceptorBankCnaps; }
    public void setAcceptorBankCnaps(String acceptorBankCnaps) { this.acceptorBankCnaps = acceptorBankCnaps; }
    public String getAcceptorBankName() { return acceptorBankName; }
    public void setAcceptorBankName(String acceptorBankName) { this.acceptorBankName = acceptorBankName; }
    public String getAcceptorOrg() { return acceptorOrg; }
    public void setAcceptorOrg(String acceptorOrg) { this.acceptorOrg = acceptorOrg; }
    public String getAcpFer() { return acpFer; }
    public void setAcpFer(String acpFer) { this.acpFer = acpFer; }
    public String getAcpFlg() { return acpFlg; }
    public void setAcpFlg(String acpFlg) { this.acpFlg = acpFlg; }
    public String getAmount() { return amount; }
    public void setAmount(String amount) { this.amount = amount; }
    public String getAutoAccept() { return autoAccept; }
    public void setAutoAccept(String autoAccept) { this.autoAccept = autoAccept; }
    public String getAutoReceive() { return autoReceive; }
    public void setAutoReceive(String autoReceive) { this.autoReceive = autoReceive; }
    public String getBalAmount() { return balAmount; }
    public void setBalAmount(String balAmount) { this.balAmount = balAmount; }
    public String getBalCurrency() { return balCurrency; }
    public void setBalCurrency(String balCurrency) { this.balCurrency = balCurrency; }
    public String getBalEac() { return balEac; }
    public void setBalEac(String balEac) { this.balEac = balEac; }
    public String getBalEpayAc() { return balEpayAc; }
    public void setBalEpayAc(String balEpayAc) { this.balEpayAc = balEpayAc; }
    public String getBalEpayAcName() { return balEpayAcName; }
    public void setBalEpayAcName(String balEpayAcName) { this.balEpayAcName = balEpayAcName; }
    public String getBalTyp() { return balTyp; }
    public void setBalTyp(String balTyp) { this.balTyp = balTyp; }
    public String getBankRefDate() { return bankRefDate; }
    public void setBankRefDate(String bankRefDate) { this.bankRefDate = bankRefDate; }
    public String getBankRefKey() { return bankRefKey; }
    public void setBankRefKey(String bankRefKey) { this.bankRefKey = bankRefKey; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getBookingDate() { return bookingDate; }
    public void setBookingDate(String bookingDate) { this.bookingDate = bookingDate; }
    public String getCirStatus() { return cirStatus; }
    public void setCirStatus(String cirStatus) { this.cirStatus = cirStatus; }
    public String getContractNo() { return contractNo; }
    public void setContractNo(String contractNo) { this.contractNo = contractNo; }
    public String getDesc() { return desc; }
    public void setDesc(String desc) { this.desc = desc; }
    public String getDetailBizNo() { return detailBizNo; }
    public void setDetailBizNo(String detailBizNo) { this.detailBizNo = detailBizNo; }
    public String getDetailSeqID() { return detailSeqID; }
    public void setDetailSeqID(String detailSeqID) { this.detailSeqID = detailSeqID; }
    public String getDraftAmount() { return draftAmount; }
    public void setDraftAmount(String draftAmount) { this.draftAmount = draftAmount; }
    public String getDraftType() { return draftType; }
    public void setDraftType(String draftType) { this.draftType = draftType; }
    public String getDrawerAccName() { return drawerAccName; }
    public void setDrawerAccName(String drawerAccName) { this.drawerAccName = drawerAccName; }
    public String getDrawerAccNo() { return drawerAccNo; }
    public void setDrawerAccNo(String drawerAccNo) { this.drawerAccNo = drawerAccNo; }
    public String getDrawerCnapsCode() { return drawerCnapsCode; }
    public void setDrawerCnapsCode(String drawerCnapsCode) { this.drawerCnapsCode = drawerCnapsCode; }
    public String getDrawerCnapsName() { return drawerCnapsName; }
    public void setDrawerCnapsName(String drawerCnapsName) { this.drawerCnapsName = drawerCnapsName; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getEndNo() { return endNo; }
    public void setEndNo(String endNo) { this.endNo = endNo; }
    public String getFlowSerialNo() { return flowSerialNo; }
    public void setFlowSerialNo(String flowSerialNo) { this.flowSerialNo = flowSerialNo; }
    public String getGrdBag() { return grdBag; }
    public void setGrdBag(String grdBag) { this.grdBag = grdBag; }
    public String getIsNewECDS() { return isNewECDS; }
    public void setIsNewECDS(String isNewECDS) { this.isNewECDS = isNewECDS; }
    public String getIsOnlineBal() { return isOnlineBal; }
    public void setIsOnlineBal(String isOnlineBal) { this.isOnlineBal = isOnlineBal; }
    public String getNoteStatus() { return noteStatus; }
    public void setNoteStatus(String noteStatus) { this.noteStatus = noteStatus; }
    public String getPayeeAccName() { return payeeAccName; }
    public void setPayeeAccName(String payeeAccName) { this.payeeAccName = payeeAccName; }
    public String getPayeeAccNo() { return payeeAccNo; }
    public void setPayeeAccNo(String payeeAccNo) { this.payeeAccNo = payeeAccNo; }
    public String getPayeeBankAddr() { return payeeBankAddr; }
    public void setPayeeBankAddr(String payeeBankAddr) { this.payeeBankAddr = payeeBankAddr; }
    public String getPayeeBankName() { return payeeBankName; }
    public void setPayeeBankName(String payeeBankName) { this.payeeBankName = payeeBankName; }
    public String getPayeeCity() { return payeeCity; }
    public void setPayeeCity(String payeeCity) { this.payeeCity = payeeCity; }
    public String getPayeeCnapsCode() { return payeeCnapsCode; }
    public void setPayeeCnapsCode(String payeeCnapsCode) { this.payeeCnapsCode = payeeCnapsCode; }
    public String getPayeeCountry() { return payeeCountry; }
    public void setPayeeCountry(String payeeCountry) { this.payeeCountry = payeeCountry; }
    public String getPayeeOrg() { return payeeOrg; }
    public void setPayeeOrg(String payeeOrg) { this.payeeOrg = payeeOrg; }
    public String getPayeeProvince() { return payeeProvince; }
    public void setPayeeProvince(String payeeProvince) { this.payeeProvince = payeeProvince; }
    public String getReserved1() { return reserved1; }
    public void setReserved1(String reserved1) { this.reserved1 = reserved1; }
    public String getReserved2() { return reserved2; }
    public void setReserved2(String reserved2) { this.reserved2 = reserved2; }
    public String getReserved3() { return reserved3; }
    public void setReserved3(String reserved3) { this.reserved3 = reserved3; }
    public String getReserveds() { return reserveds; }
    public void setReserveds(String reserveds) { this.reserveds = reserveds; }
    public String getStartNo() { return startNo; }
    public void setStartNo(String startNo) { this.startNo = startNo; }
    public String getSubRange() { return subRange; }
    public void setSubRange(String subRange) { this.subRange = subRange; }
    public String getTranType() { return tranType; }
    public void setTranType(String tranType) { this.tranType = tranType; }
    public String getTransferFlag() { return transferFlag; }
    public void setTransferFlag(String transferFlag) { this.transferFlag = transferFlag; }
    public String getEbSeqID() { return ebSeqID; }
    public void setEbSeqID(String ebSeqID) { this.ebSeqID = ebSeqID; }
    public String getEbStatus() { return ebStatus; }
    public void setEbStatus(String ebStatus) { this.ebStatus = ebStatus; }
    public String getEbStatusMsg() { return ebStatusMsg; }
    public void setEbStatusMsg(String ebStatusMsg) { this.ebStatusMsg = ebStatusMsg; }
    public String getBankStatus() { return bankStatus; }
    public void setBankStatus(String bankStatus) { this.bankStatus = bankStatus; }
    public String getBankMsg() { return bankMsg; }
    public void setBankMsg(String bankMsg) { this.bankMsg = bankMsg; }
    public String getRqstSerialNo() { return rqstSerialNo; }
    public void setRqstSerialNo(String rqstSerialNo) { this.rqstSerialNo = rqstSerialNo; }
    public String getRspSerialNo() { return rspSerialNo; }
    public void setRspSerialNo(String rspSerialNo) { this.rspSerialNo = rspSerialNo; }
    public List<DraftBillRequestFileInfo> getFileList() { return fileList; }
    public void setFileList(List<DraftBillRequestFileInfo> fileList) { this.fileList = fileList; }
}
