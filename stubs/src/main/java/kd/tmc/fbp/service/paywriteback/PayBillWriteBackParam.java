// Stand-in for the base library (kd.tmc.fbp): what the cash module's pay bill (cas_paybill) hands to a pay write-back service.
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;
import java.util.Set;

public class PayBillWriteBackParam {
    private final PayBillInfo payBill;

    public PayBillWriteBackParam(PayBillInfo payBill) {
        this.payBill = payBill;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    /** The pay bill's fields that the write-back reads. */
    public static class PayBillInfo {
        private Long payBillId;
        private Long sourceBillId;
        private long payerId;
        private Long paymentidentify;
        private String settleTag;
        private Long currencyId;
        private BigDecimal payAmount = BigDecimal.ZERO;
        /** Drafts of the settlement number (header). */
        private Set<Long> draftIdSet;
        /** Drafts of the face-info entry rows. */
        private Set<Long> entryDraftIdSet;

        public Long getPayBillId() { return payBillId; }
        public void setPayBillId(Long payBillId) { this.payBillId = payBillId; }
        public Long getSourceBillId() { return sourceBillId; }
        public void setSourceBillId(Long sourceBillId) { this.sourceBillId = sourceBillId; }
        public long getPayerId() { return payerId; }
        public void setPayerId(long payerId) { this.payerId = payerId; }
        public Long getPaymentidentify() { return paymentidentify; }
        public void setPaymentidentify(Long paymentidentify) { this.paymentidentify = paymentidentify; }
        public String getSettleTag() { return settleTag; }
        public void setSettleTag(String settleTag) { this.settleTag = settleTag; }
        public Long getCurrencyId() { return currencyId; }
        public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
        public BigDecimal getPayAmount() { return payAmount; }
        public void setPayAmount(BigDecimal payAmount) { this.payAmount = payAmount; }
        public Set<Long> getDraftIdSet() { return draftIdSet; }
        public void setDraftIdSet(Set<Long> draftIdSet) { this.draftIdSet = draftIdSet; }
        public Set<Long> getEntryDraftIdSet() { return entryDraftIdSet; }
        public void setEntryDraftIdSet(Set<Long> entryDraftIdSet) { this.entryDraftIdSet = entryDraftIdSet; }
    }
}
