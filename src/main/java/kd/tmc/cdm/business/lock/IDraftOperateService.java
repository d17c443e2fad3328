/*
 * Operations on the drafts of a trade bill once its entries are tied to occupancy logs: confirm
 * completes the trade (the held amounts become used), cancel undoes it (the amounts go back to
 * available and the logs are dropped), split records that the dealt part was split off each draft.
 * Each call answers one DraftOperateResultInfo per entry.
 */
package kd.tmc.cdm.business.lock;

import java.util.List;

public interface IDraftOperateService {

    List<DraftOperateResultInfo> confirm(DraftOperateInfo info);

    List<DraftOperateResultInfo> cancel(DraftOperateInfo info);

    List<DraftOperateResultInfo> split(DraftOperateInfo info);
}
