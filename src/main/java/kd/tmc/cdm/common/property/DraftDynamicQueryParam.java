/*
 * Filter of a draft id query (QueryDraftBillIdsService): drafts of one side (rptype), org and
 * currency up to an end date, and of one bank account when bankAccountId is not 0.
 */
package kd.tmc.cdm.common.property;

import java.util.Date;

public class DraftDynamicQueryParam {
    private String rpType;
    private long orgId;
    private long currencyId;
    private Date queryEndDate;
    private long bankAccountId;

    public String getRpType() {
        return rpType;
    }

    public void setRpType(String rpType) {
        this.rpType = rpType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public Date getQueryEndDate() {
        return queryEndDate;
    }

    public void setQueryEndDate(Date queryEndDate) {
        this.queryEndDate = queryEndDate;
    }

    public long getBankAccountId() {
        return bankAccountId;
    }

    public void setBankAccountId(long bankAccountId) {
        this.bankAccountId = bankAccountId;
    }
}
