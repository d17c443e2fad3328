// Stand-in for the base library (kd.tmc.fbp): a request to occupy a credit limit for one business bill.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean {
    private BigDecimal bizAmt;
    private String creditFinType;
    private Long creditLimitId;
    private String creditLimitNo;
    private Long creditTypeId;
    private String creditVariety;
    private Long currencyId;
    private Date endDate;
    private String entityName;
    private Long finOrgId;
    private BigDecimal maxAmt;
    private Long orgId;
    private Long pkId;
    private boolean preOccupy;
    private Long sourceBillId;
    private Date startDate;

    private static BigDecimal decimal(Object v) {
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    private static Long id(Object v) {
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public BigDecimal getBizAmt() { return bizAmt; }
    public void setBizAmt(Object bizAmt) { this.bizAmt = decimal(bizAmt); }
    public String getCreditFinType() { return creditFinType; }
    public void setCreditFinType(String creditFinType) { this.creditFinType = creditFinType; }
    public Long getCreditLimitId() { return creditLimitId; }
    public void setCreditLimitId(Object creditLimitId) { this.creditLimitId = id(creditLimitId); }
    public String getCreditLimitNo() { return creditLimitNo; }
    public void setCreditLimitNo(Object creditLimitNo) { this.creditLimitNo = creditLimitNo == null ? null : creditLimitNo.toString(); }
    public Long getCreditTypeId() { return creditTypeId; }
    public void setCreditTypeId(Long creditTypeId) { this.creditTypeId = creditTypeId; }
    public String getCreditVariety() { return creditVariety; }
    public void setCreditVariety(Object creditVariety) { this.creditVariety = creditVariety == null ? null : creditVariety.toString(); }
    public Long getCurrencyId() { return currencyId; }
    public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getEntityName() { return entityName; }
    public void setEntityName(Object entityName) { this.entityName = entityName == null ? null : entityName.toString(); }
    public Long getFinOrgId() { return finOrgId; }
    public void setFinOrgId(Long finOrgId) { this.finOrgId = finOrgId; }
    public BigDecimal getMaxAmt() { return maxAmt; }
    public void setMaxAmt(Object maxAmt) { this.maxAmt = decimal(maxAmt); }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public Long getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = id(pkId); }
    public boolean isPreOccupy() { return preOccupy; }
    public void setPreOccupy(boolean preOccupy) { this.preOccupy = preOccupy; }
    public Long getSourceBillId() { return sourceBillId; }
    public void setSourceBillId(Object sourceBillId) { this.sourceBillId = id(sourceBillId); }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Object startDate) { this.startDate = (Date) startDate; }
}
