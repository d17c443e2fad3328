// Stand-in for the base library (kd.tmc.fbp): what the cash module's receipt bill (cas_recbill) hands to a receipt write-back service.
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.Set;

public class RecBillWriteBackParam {
    private final RecBillInfo recBill;

    public RecBillWriteBackParam(RecBillInfo recBill) {
        this.recBill = recBill;
    }

    public RecBillInfo getRecBill() {
        return recBill;
    }

    /** The receipt bill's fields that the write-back reads. */
    public static class RecBillInfo {
        private Long sourceBillId;
        private long orgId;
        private Long currencyId;
        private BigDecimal recAmount = BigDecimal.ZERO;
        /** Drafts of the settlement number (header). */
        private Set<Long> draftIdSet;
        /** Drafts of the face-info entry rows. */
        private Set<Long> entryDraftIdSet;

        public Long getSourceBillId() { return sourceBillId; }
        public void setSourceBillId(Long sourceBillId) { this.sourceBillId = sourceBillId; }
        public long getOrgId() { return orgId; }
        public void setOrgId(long orgId) { this.orgId = orgId; }
        public Long getCurrencyId() { return currencyId; }
        public void setCurrencyId(Long currencyId) { this.currencyId = currencyId; }
        public BigDecimal getRecAmount() { return recAmount; }
        public void setRecAmount(BigDecimal recAmount) { this.recAmount = recAmount; }
        public Set<Long> getDraftIdSet() { return draftIdSet; }
        public void setDraftIdSet(Set<Long> draftIdSet) { this.draftIdSet = draftIdSet; }
        public Set<Long> getEntryDraftIdSet() { return entryDraftIdSet; }
        public void setEntryDraftIdSet(Set<Long> entryDraftIdSet) { this.entryDraftIdSet = entryDraftIdSet; }
    }
}
