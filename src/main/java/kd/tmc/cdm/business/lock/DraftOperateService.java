/*
 * Confirms, cancels or splits the draft entries of a trade bill through their occupancy logs.
 * confirm completes each entry's log (locked amount becomes used), cancel first cancels the
 * completion and then releases the log (the amount goes back to available, the log is marked
 * deleted); both go through the draft lock service as one request of the trade bill, so either all
 * entries change or none. split marks each entry's live log as split. An entry without a live log
 * is answered as failed.
 */
package kd.tmc.cdm.business.lock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.OperateTypeEnum;

/**
 * 票据业务确认、取消服务
 */
public class DraftOperateService implements IDraftOperateService {

    @Override
    public List<DraftOperateResultInfo> confirm(DraftOperateInfo info) {
        return runLock(info, OperateTypeEnum.COMPLETE);
    }

    @Override
    public List<DraftOperateResultInfo> cancel(DraftOperateInfo info) {
        return runLock(info, OperateTypeEnum.CANCELCOMPLETE, OperateTypeEnum.DELETE);
    }

    @Override
    public List<DraftOperateResultInfo> split(DraftOperateInfo info) {
        List<DraftOperateResultInfo> results = new ArrayList<>(8);
        List<DynamicObject> changedLogs = new ArrayList<>(8);
        for (DraftOperateSubInfo entry : info.getDraftOperateSubInfoList()) {
            DynamicObject[] logs = BusinessDataServiceHelper.load(DraftLockService.LOG_ENTITY, DraftLockService.LOG_FIELDS,
                    new QFilter[]{new QFilter("id", "=", entry.getBilllog())});
            if (logs.length == 0 || !DraftLockService.isLive(logs[0]) || logs[0].getLong("draftid") != entry.getDraftbillId()) {
                results.add(new DraftOperateResultInfo(entry.getDraftbillId(), entry.getBilllog(), false, noLogMessage()));
                continue;
            }
            logs[0].set("issplit", true);
            changedLogs.add(logs[0]);
            results.add(new DraftOperateResultInfo(entry.getDraftbillId(), entry.getBilllog(), true, null));
        }
        if (!changedLogs.isEmpty()) {
            SaveServiceHelper.update(changedLogs.toArray(new DynamicObject[0]));
        }
        return results;
    }

    /**
     * One lock request of the trade bill: for each operate type in turn, one line per entry. Every
     * entry is answered with the request's outcome and the log that now stands for its draft.
     */
    private List<DraftOperateResultInfo> runLock(DraftOperateInfo info, OperateTypeEnum... operateTypes) {
        DraftLockInfo lockInfo = new DraftLockInfo();
        lockInfo.setSourceBillId(info.getTradeBillId());
        lockInfo.setSourceBillType(info.getDyTypename());
        lockInfo.setBizBillNo(info.getNumber());
        lockInfo.setBillTrade(info.getTradetype());
        for (OperateTypeEnum operateType : operateTypes) {
            for (DraftOperateSubInfo entry : info.getDraftOperateSubInfoList()) {
                DraftAmountLockSubInfo subInfo = new DraftAmountLockSubInfo();
                subInfo.setBillId(entry.getDraftbillId());
                subInfo.setBillLogId(entry.getBilllog());
                subInfo.setDealAmount(entry.getBillamt());
                subInfo.setOperateType(operateType.getValue());
                lockInfo.getLockSubInfoList().add(subInfo);
            }
        }
        LockResult lockResult = DraftLockServiceFactory.getService().lock(Collections.singletonList(lockInfo), true).get(0);
        List<DraftOperateResultInfo> results = new ArrayList<>(8);
        for (DraftOperateSubInfo entry : info.getDraftOperateSubInfoList()) {
            Long logId = lockResult.getBillIdLogIdMap().get(entry.getDraftbillId());
            if (!lockResult.isSuccess()) {
                results.add(new DraftOperateResultInfo(entry.getDraftbillId(), entry.getBilllog(), false, lockResult.getMessage()));
            } else if (logId == null) {
                results.add(new DraftOperateResultInfo(entry.getDraftbillId(), entry.getBilllog(), false, noLogMessage()));
            } else {
                results.add(new DraftOperateResultInfo(entry.getDraftbillId(), logId, true, null));
            }
        }
        return results;
    }

    private String noLogMessage() {
        return ResManager.loadKDString("票据没有有效的占用日志。", "DraftOperateService_0", "tmc-cdm-business", new Object[0]);
    }
}
