/*
 * A draft still held through the older lock fields on the draft itself (locksourcebillid and
 * locksourcebilltype) rather than through an occupancy log.
 */
package kd.tmc.cdm.business.lock;

import java.util.Objects;

public class OnWayDraftInfo {

    private final Long draftId;
    private final Long lockSourceBillId;
    private final String lockSourceBillType;

    public OnWayDraftInfo(Long draftId, Long lockSourceBillId, String lockSourceBillType) {
        this.draftId = draftId;
        this.lockSourceBillId = lockSourceBillId;
        this.lockSourceBillType = lockSourceBillType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OnWayDraftInfo)) {
            return false;
        }
        OnWayDraftInfo other = (OnWayDraftInfo) o;
        return Objects.equals(draftId, other.draftId) && Objects.equals(lockSourceBillId, other.lockSourceBillId)
                && Objects.equals(lockSourceBillType, other.lockSourceBillType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(draftId, lockSourceBillId, lockSourceBillType);
    }
}
