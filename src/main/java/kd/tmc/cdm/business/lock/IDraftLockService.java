/*
 * Draft amount locks kept as occupancy logs in cdm_draftbill_log. lock applies each request's lines
 * (reserve, release, complete, cancel completion) to the drafts' available, locked and used amounts
 * and to the logs; transfer hands the logs of the lines over to the bill named in the request.
 * With checkAmount a reservation must fit in the draft's available amount, otherwise the request
 * fails with a message. Each request is all or nothing and gets one LockResult.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;

public interface IDraftLockService {

    List<LockResult> lock(List<DraftLockInfo> lockInfoList, boolean checkAmount);

    List<LockResult> transfer(List<DraftLockInfo> lockInfoList, boolean checkAmount);
}
