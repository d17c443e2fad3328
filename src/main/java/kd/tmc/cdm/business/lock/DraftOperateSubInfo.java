/*
 * One draft entry of a DraftOperateInfo: the draft, its occupancy log (0 while it has none) and
 * the amount dealt.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;

public class DraftOperateSubInfo {

    private Long draftbillId = 0L;
    private Long billlog = 0L;
    private BigDecimal billamt;

    public Long getDraftbillId() {
        return draftbillId;
    }

    public void setDraftbillId(Long draftbillId) {
        this.draftbillId = draftbillId;
    }

    public Long getBilllog() {
        return billlog;
    }

    public void setBilllog(Long billlog) {
        this.billlog = billlog == null ? 0L : billlog;
    }

    public BigDecimal getBillamt() {
        return billamt;
    }

    public void setBillamt(BigDecimal billamt) {
        this.billamt = billamt;
    }
}
