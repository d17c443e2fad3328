// Stand-in for the base library (kd.tmc.fbp): a request to occupy a credit limit for one business bill.
package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

public class CreditLimitUseBean {
    private BigDecimal bizAmt;
    private Long creditLimitId;
    private String creditLimitNo;
    private Date endDate;
    private String entityName;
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
    public Long getCreditLimitId() { return creditLimitId; }
    public void setCreditLimitId(Object creditLimitId) { this.creditLimitId = id(creditLimitId); }
    public String getCreditLimitNo() { return creditLimitNo; }
    public void setCreditLimitNo(Object creditLimitNo) { this.creditLimitNo = creditLimitNo == null ? null : creditLimitNo.toString(); }
    public Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    public String getEntityName() { return entityName; }
    public void setEntityName(Object entityName) { this.entityName = entityName == null ? null : entityName.toString(); }
    public Long getPkId() { return pkId; }
    public void setPkId(Object pkId) { this.pkId = id(pkId); }
    public boolean isPreOccupy() { return preOccupy; }
    public void setPreOccupy(boolean preOccupy) { this.preOccupy = preOccupy; }
    public Long getSourceBillId() { return sourceBillId; }
    public void setSourceBillId(Object sourceBillId) { this.sourceBillId = id(sourceBillId); }
    public Date getStartDate() { return startDate; }
    public void setStartDate(Object startDate) { this.startDate = (Date) startDate; }

    // Given by callers; the stand-in's limit check (CreditLimitServiceHelper) does not use them.
    public void setCreditFinType(String creditFinType) { }
    public void setCreditTypeId(Long creditTypeId) { }
    public void setCreditVariety(Object creditVariety) { }
    public void setCurrencyId(Long currencyId) { }
    public void setFinOrgId(Long finOrgId) { }
    public void setMaxAmt(Object maxAmt) { }
    public void setOrgId(Long orgId) { }
}
