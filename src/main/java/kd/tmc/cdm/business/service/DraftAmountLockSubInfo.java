/*
 * One draft line of a lock request: the draft, the occupancy log it already has (0 when none), the
 * amount dealt and what to do with it. An empty operate type reserves the amount; DELETE releases
 * it, COMPLETE turns a reservation into a used amount and CANCELCOMPLETE turns it back. Trade type,
 * status and operate type left empty here are taken from the owning DraftLockInfo.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;

/**
 * 票据金额占用明细
 */
public class DraftAmountLockSubInfo {

    private long billId;
    private Long billLogId = 0L;
    private BigDecimal dealAmount;
    private String operateType;
    private String billTrade;
    private String billTradeStatus;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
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
}
