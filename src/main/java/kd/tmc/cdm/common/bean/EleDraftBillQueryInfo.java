/*
 * Parameters of an electronic draft query (account, org, currency, draft type, query category,
 * status, interface generation and dates) and its paging state: the query goes on while keepFlag
 * is "0" (the bank answers "1" on the last page); pageNum is the next page to ask for.
 */
package kd.tmc.cdm.common.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Mutable holder: the filter fields are filled before the first request, while keepFlag, pageNum
 * and totalPage are rewritten as pages come back, so one instance carries the progress of one
 * query. Every setter stores its argument as given, with no check on range or format.
 */
public class EleDraftBillQueryInfo {
    /**
     * The attached record is kept as the same reference passed in, so changes made to it elsewhere
     * show through getObj.
     */
    private DynamicObject obj;
    private Long accountId;
    private String acct;
    /**
     * The org id is a primitive long, so an unset org reads 0, while the boxed account, currency
     * and bank data ids read null when unset.
     */
    private long orgId;
    private Long currencyId;
    private String currencyNumber;
    private String draftType;
    private String draftBillType;
    private String bizSubType;
    private String status;
    private String isNewECDS;
    /**
     * Start, end and business dates are Date references stored as given, so a caller changing such
     * a Date object later also changes this query.
     */
    private Date startDate;
    private Date endDate;
    private Date bizDate;
    private Long bankDataId;
    /**
     * Defaults to false, so a query counts as not from bank import unless a caller sets it.
     */
    private boolean fromBankImport;
    private String queryBatchSeq;
    /**
     * Starting at "0" lets a fresh instance fetch without any setup; to run an ended query again,
     * keepFlag must go back to "0" and pageNum to 1.
     */
    private String keepFlag = "0";
    /**
     * Pages are counted from 1: after page 1 arrives, the next to ask for is 2.
     */
    private int pageNum = 1;
    /**
     * Stays 0 until a caller sets it; no code in this class compares pageNum with it.
     */
    private int totalPage;
    /**
     * Defaults to 0, and nothing here limits its range.
     */
    private int concurrent;

    public DynamicObject getObj() {
        return obj;
    }

    public void setObj(DynamicObject obj) {
        this.obj = obj;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAcct() {
        return acct;
    }

    public void setAcct(String acct) {
        this.acct = acct;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyNumber() {
        return currencyNumber;
    }

    public void setCurrencyNumber(String currencyNumber) {
        this.currencyNumber = currencyNumber;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getDraftBillType() {
        return draftBillType;
    }

    public void setDraftBillType(String draftBillType) {
        this.draftBillType = draftBillType;
    }

    public String getBizSubType() {
        return bizSubType;
    }

    public void setBizSubType(String bizSubType) {
        this.bizSubType = bizSubType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsNewECDS() {
        return isNewECDS;
    }

    public void setIsNewECDS(String isNewECDS) {
        this.isNewECDS = isNewECDS;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public Long getBankDataId() {
        return bankDataId;
    }

    public void setBankDataId(Long bankDataId) {
        this.bankDataId = bankDataId;
    }

    public boolean getFromBankImport() {
        return fromBankImport;
    }

    public void setFromBankImport(boolean fromBankImport) {
        this.fromBankImport = fromBankImport;
    }

    public String getQueryBatchSeq() {
        return queryBatchSeq;
    }

    public void setQueryBatchSeq(String queryBatchSeq) {
        this.queryBatchSeq = queryBatchSeq;
    }

    public String getKeepFlag() {
        return keepFlag;
    }

    public void setKeepFlag(String keepFlag) {
        this.keepFlag = keepFlag;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getConcurrent() {
        return concurrent;
    }

    public void setConcurrent(int concurrent) {
        this.concurrent = concurrent;
    }
}
