/*
 * One draft of a discount trial calculation: the request data (note number, amount, dates, sub-
 * range, rate and days) and, in the answer, the computed interest and discount amount.
 */
package kd.tmc.cdm.common.bean;

/**
 * Serves both directions of the call: the sixteen String properties are set one by one before
 * sending, and the same type is filled from the answer, where interest and discountAmount carry
 * the results. A request detail leaves those two null unless a caller sets them, and no property
 * is converted, so every number, rate and date crosses as text.
 */
public class EleBillDiscountCalDetail {
    private String noteNo;
    /**
     * The amount stays text with its given scale, so no rounding happens here; "10000.00" is sent
     * as those eight characters.
     */
    private String amount;
    private String draftType;
    private String currency;
    /**
     * Issue and due dates are plain strings, so their format is set by whoever fills them and is
     * not checked here.
     */
    private String issueDate;
    private String dueDate;
    /**
     * Start and end numbers bound the sub-range of the draft; both are text, so this class makes
     * no comparison between them.
     */
    private String startNo;
    private String endNo;
    private String payRateType;
    private String increaseRate;
    /**
     * Rate type, increase rate and discount rate are kept apart; nothing here combines them into
     * one rate.
     */
    private String discountRate;
    /**
     * Interest days and their adjustment are separate fields, and no arithmetic adds them in this
     * class.
     */
    private String intDays;
    private String intDaysAdjust;
    private String payeeCnapsCode;
    private String interest;
    private String discountAmount;

    public String getNoteNo() {
        return noteNo;
    }

    public void setNoteNo(String noteNo) {
        this.noteNo = noteNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDraftType() {
        return draftType;
    }

    public void setDraftType(String draftType) {
        this.draftType = draftType;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getStartNo() {
        return startNo;
    }

    public void setStartNo(String startNo) {
        this.startNo = startNo;
    }

    public String getEndNo() {
        return endNo;
    }

    public void setEndNo(String endNo) {
        this.endNo = endNo;
    }

    public String getPayRateType() {
        return payRateType;
    }

    public void setPayRateType(String payRateType) {
        this.payRateType = payRateType;
    }

    public String getIncreaseRate() {
        return increaseRate;
    }

    public void setIncreaseRate(String increaseRate) {
        this.increaseRate = increaseRate;
    }

    public String getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(String discountRate) {
        this.discountRate = discountRate;
    }

    public String getIntDays() {
        return intDays;
    }

    public void setIntDays(String intDays) {
        this.intDays = intDays;
    }

    public String getIntDaysAdjust() {
        return intDaysAdjust;
    }

    public void setIntDaysAdjust(String intDaysAdjust) {
        this.intDaysAdjust = intDaysAdjust;
    }

    public String getPayeeCnapsCode() {
        return payeeCnapsCode;
    }

    public void setPayeeCnapsCode(String payeeCnapsCode) {
        this.payeeCnapsCode = payeeCnapsCode;
    }

    public String getInterest() {
        return interest;
    }

    public void setInterest(String interest) {
        this.interest = interest;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }
}
