/*
 * Finds which of the given drafts are on the way under the older lock: those whose
 * locksourcebillid is set on the draft itself.
 */
package kd.tmc.cdm.business.lock;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DraftLockCompatQuery {

    public static Set<OnWayDraftInfo> queryOnWayDraftIdSet(Set<Long> draftIds) {
        Set<OnWayDraftInfo> result = new HashSet<>(8);
        if (draftIds == null || draftIds.isEmpty()) {
            return result;
        }
        DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_draftbillf7", "id,locksourcebillid,locksourcebilltype",
                new QFilter[]{new QFilter("id", "in", draftIds)});
        for (DynamicObject draft : drafts) {
            long lockSourceBillId = draft.getLong("locksourcebillid");
            if (lockSourceBillId != 0L) {
                result.add(new OnWayDraftInfo(draft.getLong("id"), lockSourceBillId, draft.getString("locksourcebilltype")));
            }
        }
        return result;
    }
}
