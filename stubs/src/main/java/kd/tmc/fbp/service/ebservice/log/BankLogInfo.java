// Stand-in for the base library (kd.tmc.fbp): what a bank-enterprise log record is about (bills, org, amounts)
package kd.tmc.fbp.service.ebservice.log;

import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fbp.common.log.bean.BankLogDetail;

public class BankLogInfo {
    private String billNo;
    private String entityName;
    private Long orgid;
    private Long sourceId;
    private Long payCurrencyId;
    private BigDecimal payTotalAmt;
    private List<BankLogDetail> logDetailList;

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
    public Long getOrgid() { return orgid; }
    public void setOrgid(Long orgid) { this.orgid = orgid; }
    public Long getSourceId() { return sourceId; }
    public void setSourceId(Long sourceId) { this.sourceId = sourceId; }
    public Long getPayCurrencyId() { return payCurrencyId; }
    public void setPayCurrencyId(Long payCurrencyId) { this.payCurrencyId = payCurrencyId; }
    public BigDecimal getPayTotalAmt() { return payTotalAmt; }
    public void setPayTotalAmt(BigDecimal payTotalAmt) { this.payTotalAmt = payTotalAmt; }
    public List<BankLogDetail> getLogDetailList() { return logDetailList; }
    public void setLogDetailList(List<BankLogDetail> logDetailList) { this.logDetailList = logDetailList; }
}
