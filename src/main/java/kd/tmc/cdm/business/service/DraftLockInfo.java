/*
 * One lock request: the business bill that holds (or is to hold) the occupancy logs, identified by
 * its entity name and id, with its bill number, trade type, default status and default operate
 * type, plus the draft lines. The lock service answers each request with one LockResult.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.List;

/**
 * 票据占用信息
 */
public class DraftLockInfo {

    private long sourceBillId;
    private String sourceBillType;
    private String bizBillNo;
    private String billTrade;
    private String billTradeStatus;
    private String operateType;
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);

    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public void setLockSubInfoList(List<DraftAmountLockSubInfo> lockSubInfoList) {
        this.lockSubInfoList = lockSubInfoList;
    }
}
