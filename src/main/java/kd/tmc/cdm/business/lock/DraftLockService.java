/*
 * The draft lock service. Every draft (cdm_draftbillf7) carries availableamount, lockedamount and
 * usedamount; every holding of part of a draft by a business bill is an occupancy log in
 * cdm_draftbill_log (draftid, sourcebilltype/sourcebillid of the holder, bizbillno, billtrade,
 * bizstatus, dealamount, deleteflag, issplit, oldlogid/newchildlogid). A reservation moves the
 * amount from available to locked and writes a log in process status; completing moves it from
 * locked to used (success status), cancelling a completion moves it back, and a release gives the
 * held amount back to available and marks the log deleted. A transfer hands a log over to the bill
 * named in the request: the old log is marked deleted and points to a new child log of the new
 * holder, the amounts stay where they are. Each request is checked and written as a whole inside
 * one transaction; a request that does not fit (for example a reservation above the available
 * amount) fails with a message and leaves every record unchanged.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据金额占用服务
 */
public class DraftLockService implements IDraftLockService {

    /**
     * Logs each request's holder and outcome.
     */
    private static final Log logger = LogFactory.getLog(DraftLockService.class);

    /**
     * Package-visible so other lock classes can read the same log entity.
     */
    static final String LOG_ENTITY = "cdm_draftbill_log";

    /**
     * The newchildlogid and oldlogid fields link a handed-over log to its successor and back.
     */
    static final String LOG_FIELDS = "id,draftid,draftbillnumber,sourcebillid,sourcebilltype,bizbillno,billtrade,bizstatus,"
            + "dealamount,deleteflag,issplit,splitedsubbillid,newchildlogid,oldlogid,createtime,modifytime";

    private static final String DRAFT_ENTITY = "cdm_draftbillf7";

    /**
     * locksourcebillid is read only to detect drafts held under the older lock in compatible mode.
     */
    private static final String DRAFT_FIELDS = "id,billno,draftbillno,amount,availableamount,lockedamount,usedamount,locksourcebillid";

    /**
     * Compatible mode: a draft still held through locksourcebillid already has its amount in
     * lockedamount, so reserving it only writes the log.
     */
    private final boolean compat;

    /**
     * Package-private: instances are made inside this package with the mode fixed for their
     * lifetime.
     */
    DraftLockService(boolean compat) {
        this.compat = compat;
    }

    /**
     * Plain mode: lines without an explicit operation reserve amounts.
     */
    @Override
    public List<LockResult> lock(List<DraftLockInfo> lockInfoList, boolean checkAmount) {
        return run(lockInfoList, checkAmount, false);
    }

    /**
     * Transfer mode: lines without an explicit operation try to take over another bill's log.
     */
    @Override
    public List<LockResult> transfer(List<DraftLockInfo> lockInfoList, boolean checkAmount) {
        return run(lockInfoList, checkAmount, true);
    }

    /**
     * Requests run in list order in one transaction. A request failing with LockFailure writes
     * nothing and reports failure, while later requests still run and read the records as earlier
     * requests wrote them.
     */
    private List<LockResult> run(List<DraftLockInfo> lockInfoList, boolean checkAmount, boolean transfer) {
        List<LockResult> results = new ArrayList<>(8);
        if (lockInfoList == null || lockInfoList.isEmpty()) {
            return results;
        }
        // Each request is written before the next one loads its drafts, so two requests on the
        // same draft see each other's amounts.
        try (TXHandle tx = TX.required()) {
            try {
                for (DraftLockInfo info : lockInfoList) {
                    LockResult result = new LockWork(info, checkAmount, transfer).execute();
                    logger.info("DraftLockService " + (transfer ? "transfer" : "lock") + " source " + info.getSourceBillType()
                            + "/" + info.getSourceBillId() + " success:" + result.isSuccess() + " " + result.getMessage());
                    results.add(result);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return results;
    }

    /**
     * True when the log still counts: not deleted.
     */
    static boolean isLive(DynamicObject log) {
        // A null log is never live.
        return log != null && !log.getBoolean("deleteflag");
    }

    /**
     * A failed log of a split draft holds no amount any more; it is kept as a record only.
     */
    private static boolean isFailSplit(DynamicObject log) {
        // Both conditions are needed: a failed log that is not split still holds its amount.
        return LogBizStatusEnum.FAIL.getValue().equals(log.getString("bizstatus")) && log.getBoolean("issplit");
    }

    /**
     * A request line that cannot be applied; its message becomes the result message.
     */
    private static class LockFailure extends Exception {
        private static final long serialVersionUID = 1L;

        LockFailure(String message) {
            super(message);
        }
    }

    /**
     * Applies one request. All records are changed in memory first and written only when every line
     * went through.
     */
    private class LockWork {
        /**
         * The request being applied.
         */
        private final DraftLockInfo info;
        private final boolean checkAmount;
        private final boolean transfer;
        /**
         * Each draft is loaded once per request, so several lines on one draft add up on the same
         * object.
         */
        private final Map<Long, DynamicObject> drafts = new HashMap<>(8);
        /**
         * Keyed by draft id, so a draft touched by several lines is updated once.
         */
        private final Map<Long, DynamicObject> changedDrafts = new LinkedHashMap<>(8);
        /** stored logs read in this request, by id, so every line sees the same objects */
        private final Map<Long, DynamicObject> logCache = new HashMap<>(8);
        /**
         * Keyed by log id, so only stored logs land here; new logs are saved through newLogs.
         */
        private final Map<Long, DynamicObject> changedLogs = new LinkedHashMap<>(8);
        /**
         * Unsaved logs of this request, searched by heldLog before the database.
         */
        private final List<DynamicObject> newLogs = new ArrayList<>(8);
        /** old log -> new child log, linked once the child has its id */
        private final Map<DynamicObject, DynamicObject> childLinks = new LinkedHashMap<>(4);
        /** draft id -> the log that now stands for it */
        private final Map<Long, DynamicObject> resultLogs = new LinkedHashMap<>(8);

        LockWork(DraftLockInfo info, boolean checkAmount, boolean transfer) {
            this.info = info;
            this.checkAmount = checkAmount;
            this.transfer = transfer;
        }

        /**
         * A null line list counts as empty: the request succeeds with an empty id map and nothing
         * is written.
         */
        LockResult execute() {
            LockResult result = new LockResult(info.getSourceBillId(), info.getSourceBillType());
            List<DraftAmountLockSubInfo> subInfos = info.getLockSubInfoList() == null ? new ArrayList<>(0) : info.getLockSubInfoList();
            try {
                loadDrafts(subInfos);
                for (DraftAmountLockSubInfo subInfo : subInfos) {
                    apply(subInfo);
                }
            } catch (LockFailure e) {
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
            // New logs get their ids in persist, so the draft-to-log map can only be filled
            // afterwards.
            persist();
            for (Map.Entry<Long, DynamicObject> entry : resultLogs.entrySet()) {
                result.getBillIdLogIdMap().put(entry.getKey(), entry.getValue().getLong("id"));
            }
            result.setSuccess(true);
            return result;
        }

        /**
         * One query for all distinct draft ids. Any id not found fails the whole request before
         * any amount moves.
         */
        private void loadDrafts(List<DraftAmountLockSubInfo> subInfos) throws LockFailure {
            Set<Long> draftIds = subInfos.stream().map(DraftAmountLockSubInfo::getBillId).collect(Collectors.toSet());
            if (draftIds.isEmpty()) {
                return;
            }
            DynamicObject[] draftArr = BusinessDataServiceHelper.load(DRAFT_ENTITY, DRAFT_FIELDS,
                    new QFilter[]{new QFilter("id", "in", draftIds)});
            for (DynamicObject draft : draftArr) {
                drafts.put(draft.getLong("id"), draft);
            }
            for (Long draftId : draftIds) {
                if (!drafts.containsKey(draftId)) {
                    throw new LockFailure(String.format(ResManager.loadKDString("票据（id：%s）不存在。", "DraftLockService_0",
                            "tmc-cdm-business", new Object[0]), draftId));
                }
            }
        }

        /**
         * A line's own operation overrides the request's. Delete, complete and cancel-complete act
         * the same in both modes; any other operation hands over in transfer mode and reserves
         * otherwise.
         */
        private void apply(DraftAmountLockSubInfo subInfo) throws LockFailure {
            DynamicObject draft = drafts.get(subInfo.getBillId());
            String operateType = StringUtils.isNotEmpty(subInfo.getOperateType()) ? subInfo.getOperateType() : info.getOperateType();
            if (OperateTypeEnum.DELETE.getValue().equals(operateType)) {
                release(subInfo, draft);
            } else if (OperateTypeEnum.COMPLETE.getValue().equals(operateType)) {
                complete(subInfo, draft);
            } else if (OperateTypeEnum.CANCELCOMPLETE.getValue().equals(operateType)) {
                cancelComplete(subInfo, draft);
            } else if (transfer) {
                handOver(subInfo, draft);
            } else {
                reserve(subInfo, draft);
            }
        }

        /**
         * 预占：可用金额转入锁定金额并生成处理中的占用日志；已有本单据的日志时只调整差额。
         */
        private void reserve(DraftAmountLockSubInfo subInfo, DynamicObject draft) throws LockFailure {
            // Reuses this holder's log when there is one, so calling again adjusts the holding
            // rather than doubling it.
            long draftId = draft.getLong("id");
            DynamicObject log = findLog(subInfo, draftId);
            // A named log of another bill, or a failed split, is not reused; the holder's own held
            // log is looked up instead.
            if (log != null && (!isHeldByHolder(log) || isFailSplit(log))) {
                log = heldLog(draftId);
            }
            BigDecimal amount = subInfo.getDealAmount();
            if (log != null) {
                // A completed log keeps its used amount untouched and is only reported back.
                if (!LogBizStatusEnum.SUCCESS.getValue().equals(log.getString("bizstatus"))) {
                    BigDecimal logAmount = log.getBigDecimal("dealamount");
                    // Without a positive amount the log keeps its current amount, and relock then
                    // moves nothing.
                    if (amount == null || amount.signum() <= 0) {
                        amount = logAmount;
                    }
                    // Example: a log holding 300 asked for 500 takes 200 more from available;
                    // asked for 200, it gives 100 back.
                    relock(draft, logAmount, amount);
                    log.set("dealamount", amount);
                    log.set("bizstatus", status(subInfo));
                    log.set("billtrade", trade(subInfo, log.getString("billtrade")));
                    changedLog(log);
                }
                resultLogs.put(draftId, log);
                return;
            }
            // In compatible mode a draft held through locksourcebillid already has its amount in
            // lockedamount.
            boolean heldByOldLock = compat && draft.getLong("locksourcebillid") != 0L;
            // Without a positive amount the whole free amount is taken. For example, available
            // 1000 gives a log of 1000, available 0 and locked up by 1000.
            if (amount == null || amount.signum() <= 0) {
                amount = draft.getBigDecimal(heldByOldLock ? "lockedamount" : "availableamount");
            }
            // Fails when nothing is left to hold, including a draft whose free amount is zero or
            // negative.
            if (amount.signum() <= 0) {
                throw new LockFailure(String.format(ResManager.loadKDString("票据%s没有可占用的金额。", "DraftLockService_1",
                        "tmc-cdm-business", new Object[0]), draftNo(draft)));
            }
            if (!heldByOldLock) {
                take(draft, amount);
            }
            // A fresh reservation has no predecessor, so its oldlogid is 0.
            resultLogs.put(draftId, newLog(draft, amount, status(subInfo), trade(subInfo, null), 0L));
        }

        /**
         * 释放：日志占用的金额退回可用金额，日志标记删除。日志不存在或不属于本单据时无需释放。
         */
        private void release(DraftAmountLockSubInfo subInfo, DynamicObject draft) {
            // Nothing to release is not an error. A released draft gets no entry in the result's
            // id map.
            DynamicObject log = ownLog(subInfo, draft);
            if (log == null) {
                return;
            }
            // The amount goes back from used for a completed log and from locked otherwise. A
            // failed split holds nothing and returns nothing.
            if (!isFailSplit(log)) {
                String from = LogBizStatusEnum.SUCCESS.getValue().equals(log.getString("bizstatus")) ? "usedamount" : "lockedamount";
                giveBack(draft, log.getBigDecimal("dealamount"), from);
            }
            log.set("deleteflag", "1");
            changedLog(log);
        }

        /**
         * 完结：锁定金额转为已用金额，日志置为成功。
         */
        private void complete(DraftAmountLockSubInfo subInfo, DynamicObject draft) {
            // Completing twice is harmless: a log already in success status moves no amount again.
            DynamicObject log = ownLog(subInfo, draft);
            if (log == null) {
                return;
            }
            // Example: a processing log of 300 moves locked down by 300 and used up by 300.
            if (!LogBizStatusEnum.SUCCESS.getValue().equals(log.getString("bizstatus")) && !isFailSplit(log)) {
                BigDecimal amount = log.getBigDecimal("dealamount");
                move(draft, "lockedamount", "usedamount", amount);
                log.set("bizstatus", LogBizStatusEnum.SUCCESS.getValue());
                changedLog(log);
            }
            resultLogs.put(draft.getLong("id"), log);
        }

        /**
         * 取消完结：已用金额转回锁定金额，日志回到处理中。
         */
        private void cancelComplete(DraftAmountLockSubInfo subInfo, DynamicObject draft) {
            DynamicObject log = ownLog(subInfo, draft);
            if (log == null) {
                return;
            }
            // Only a completed log moves back. A log in any other status is reported unchanged.
            if (LogBizStatusEnum.SUCCESS.getValue().equals(log.getString("bizstatus"))) {
                move(draft, "usedamount", "lockedamount", log.getBigDecimal("dealamount"));
                log.set("bizstatus", LogBizStatusEnum.PROCESS.getValue());
                changedLog(log);
            }
            resultLogs.put(draft.getLong("id"), log);
        }

        /**
         * 变更占用：把其他单据的占用日志转给本单据，旧日志删除并指向新的子日志；没有可转的日志时直接预占。
         */
        private void handOver(DraftAmountLockSubInfo subInfo, DynamicObject draft) throws LockFailure {
            // A hand-over needs a live log of another holder, which only a line naming that log's
            // id can reach.
            long draftId = draft.getLong("id");
            DynamicObject log = findLog(subInfo, draftId);
            // With no log, a failed split, or a log this holder already owns, there is nothing to
            // take over, so the line reserves instead.
            if (log == null || isFailSplit(log) || isHeldByHolder(log)) {
                reserve(subInfo, draft);
                return;
            }
            BigDecimal logAmount = log.getBigDecimal("dealamount");
            // The child copies the old log's amount and status, takes the line's or request's
            // trade over the old one, and points back through oldlogid.
            DynamicObject child = newLog(draft, logAmount, log.getString("bizstatus"), trade(subInfo, log.getString("billtrade")),
                    log.getLong("id"));
            log.set("deleteflag", "1");
            changedLog(log);
            // The old log gets the child's id only after the child is saved in persist.
            childLinks.put(log, child);
            BigDecimal amount = subInfo.getDealAmount();
            // Example: an old log of 500 handed over with 400 asked gives 100 back to available,
            // and the child holds 400. A completed child keeps its amount.
            if (amount != null && amount.signum() > 0 && amount.compareTo(logAmount) != 0
                    && !LogBizStatusEnum.SUCCESS.getValue().equals(child.getString("bizstatus"))) {
                relock(draft, logAmount, amount);
                child.set("dealamount", amount);
            }
            resultLogs.put(draftId, child);
        }

        /**
         * The log of the line when it belongs to the holder, else the holder's live log of the draft.
         */
        private DynamicObject ownLog(DraftAmountLockSubInfo subInfo, DynamicObject draft) {
            // Same fallback as in reserve, but a failed split of this holder is still returned,
            // and its callers skip moving its amount.
            DynamicObject log = findLog(subInfo, draft.getLong("id"));
            if (log != null && !isHeldByHolder(log)) {
                log = heldLog(draft.getLong("id"));
            }
            return log;
        }

        /**
         * The live log named by the line (following hand-overs to the newest child), or the holder's
         * live log of the draft when the line names none.
         */
        private DynamicObject findLog(DraftAmountLockSubInfo subInfo, long draftId) {
            // The named log may belong to another holder; callers decide whether that is
            // acceptable.
            Long logId = subInfo.getBillLogId();
            if (logId != null && logId > 0L) {
                DynamicObject log = storedLog(logId);
                // Follows successors of deleted logs. The 32-hop limit bounds the walk if the
                // links form a loop.
                for (int hop = 0; log != null && !isLive(log) && log.getLong("newchildlogid") > 0L && hop < 32; hop++) {
                    log = storedLog(log.getLong("newchildlogid"));
                }
                // A log of another draft, or a chain ending in a dead or missing log, falls back
                // to the holder's log.
                if (isLive(log) && log.getLong("draftid") == draftId) {
                    return log;
                }
            }
            return heldLog(draftId);
        }

        /**
         * The live, amount-holding log of the draft that belongs to the request's holder: one made
         * earlier in this request, else the newest stored one.
         */
        private DynamicObject heldLog(long draftId) {
            // Logs made earlier in this request are not stored yet, so a second line on the same
            // draft finds them here.
            for (DynamicObject log : newLogs) {
                if (log.getLong("draftid") == draftId && isLive(log) && !isFailSplit(log) && isHeldByHolder(log)) {
                    return log;
                }
            }
            // Narrowed by draft and source bill id; the bill type is checked in isHeldByHolder.
            DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, LOG_FIELDS, new QFilter[]{
                    new QFilter("draftid", "=", draftId), new QFilter("sourcebillid", "=", info.getSourceBillId())});
            DynamicObject found = null;
            for (DynamicObject stored : logs) {
                // Swaps in the copy already read in this request, so changes made by earlier lines
                // are not lost.
                DynamicObject log = cached(stored);
                // With several candidates the highest id wins.
                if (isLive(log) && !isFailSplit(log) && isHeldByHolder(log)
                        && (found == null || log.getLong("id") > found.getLong("id"))) {
                    found = log;
                }
            }
            return found;
        }

        /**
         * A log that does not exist returns null and is not cached.
         */
        private DynamicObject storedLog(long logId) {
            DynamicObject log = logCache.get(logId);
            if (log == null) {
                DynamicObject[] logs = BusinessDataServiceHelper.load(LOG_ENTITY, LOG_FIELDS, new QFilter[]{new QFilter("id", "=", logId)});
                if (logs.length > 0) {
                    log = logs[0];
                    logCache.put(logId, log);
                }
            }
            return log;
        }

        /**
         * The first copy read stays the one in use; later loads of the same id are discarded.
         */
        private DynamicObject cached(DynamicObject stored) {
            DynamicObject log = logCache.get(stored.getLong("id"));
            if (log == null) {
                logCache.put(stored.getLong("id"), stored);
                log = stored;
            }
            return log;
        }

        private boolean isHeldByHolder(DynamicObject log) {
            // The source bill ids must be equal. The types only have to agree when both are given:
            // a request or log without a type matches any type.
            if (log.getLong("sourcebillid") != info.getSourceBillId()) {
                return false;
            }
            return StringUtils.isEmpty(info.getSourceBillType()) || StringUtils.isEmpty(log.getString("sourcebilltype"))
                    || info.getSourceBillType().equals(log.getString("sourcebilltype"));
        }

        private DynamicObject newLog(DynamicObject draft, BigDecimal amount, String bizStatus, String billTrade, long oldLogId) {
            // Not saved here; it is kept in newLogs until persist.
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
            Date now = new Date();
            log.set("draftid", draft.getLong("id"));
            log.set("draftbillnumber", draftNo(draft));
            log.set("sourcebillid", info.getSourceBillId());
            log.set("sourcebilltype", info.getSourceBillType());
            log.set("bizbillno", info.getBizBillNo());
            log.set("billtrade", billTrade);
            log.set("bizstatus", bizStatus);
            log.set("dealamount", amount);
            log.set("deleteflag", "0");
            log.set("issplit", false);
            log.set("splitedsubbillid", 0L);
            log.set("newchildlogid", 0L);
            log.set("oldlogid", oldLogId);
            log.set("createtime", now);
            log.set("modifytime", now);
            newLogs.add(log);
            return log;
        }

        /**
         * The modify time is refreshed for new logs too, but only logs that already have an id are
         * queued for update.
         */
        private void changedLog(DynamicObject log) {
            log.set("modifytime", new Date());
            long id = log.getLong("id");
            if (id != 0L) {
                changedLogs.put(id, log);
            }
        }

        /**
         * Takes the amount from available into locked; with checkAmount the draft must have it free.
         */
        private void take(DynamicObject draft, BigDecimal amount) throws LockFailure {
            BigDecimal available = draft.getBigDecimal("availableamount");
            // Without checkAmount the amount is moved even when available would drop below zero.
            if (checkAmount && available.compareTo(amount) < 0) {
                throw new LockFailure(String.format(ResManager.loadKDString("票据%1$s可用金额不足：可用金额%2$s，本次占用金额%3$s。",
                        "DraftLockService_2", "tmc-cdm-business", new Object[0]), draftNo(draft),
                        available.toPlainString(), amount.toPlainString()));
            }
            move(draft, "availableamount", "lockedamount", amount);
        }

        /**
         * Brings the locked amount of a holding from what it held to what it now wants.
         */
        private void relock(DynamicObject draft, BigDecimal held, BigDecimal wanted) throws LockFailure {
            // A positive difference is taken from available; a zero or negative one is given back,
            // and zero moves nothing.
            BigDecimal diff = wanted.subtract(held);
            if (diff.signum() > 0) {
                take(draft, diff);
            } else {
                giveBack(draft, diff.negate(), "lockedamount");
            }
        }

        private void giveBack(DynamicObject draft, BigDecimal amount, String from) {
            // Returns the amount from locked or used to available.
            move(draft, from, "availableamount", amount);
        }

        private void move(DynamicObject draft, String from, String to, BigDecimal amount) {
            // A null or zero amount leaves the draft unmarked, so it is not written.
            if (amount == null || amount.signum() == 0) {
                return;
            }
            draft.set(from, draft.getBigDecimal(from).subtract(amount));
            draft.set(to, draft.getBigDecimal(to).add(amount));
            // Every move marks the draft for the single update in persist.
            changedDrafts.put(draft.getLong("id"), draft);
        }

        private String status(DraftAmountLockSubInfo subInfo) {
            // Line status first, then the request's, else processing.
            if (StringUtils.isNotEmpty(subInfo.getBillTradeStatus())) {
                return subInfo.getBillTradeStatus();
            }
            return StringUtils.isNotEmpty(info.getBillTradeStatus()) ? info.getBillTradeStatus() : LogBizStatusEnum.PROCESS.getValue();
        }

        private String trade(DraftAmountLockSubInfo subInfo, String defaultTrade) {
            // Line trade first, then the request's, else the given fallback, which may be null.
            if (StringUtils.isNotEmpty(subInfo.getBillTrade())) {
                return subInfo.getBillTrade();
            }
            return StringUtils.isNotEmpty(info.getBillTrade()) ? info.getBillTrade() : defaultTrade;
        }

        private void persist() {
            // Steps run in this order on purpose: new logs must be saved to get ids before old
            // logs receive newchildlogid, and the old logs are updated last so that link is
            // written.
            if (!changedDrafts.isEmpty()) {
                SaveServiceHelper.update(changedDrafts.values().toArray(new DynamicObject[0]));
            }
            if (!newLogs.isEmpty()) {
                SaveServiceHelper.save(newLogs.toArray(new DynamicObject[0]));
            }
            // Handed-over old logs are already queued in changedLogs, so setting the link here is
            // enough for it to be stored.
            for (Map.Entry<DynamicObject, DynamicObject> link : childLinks.entrySet()) {
                link.getKey().set("newchildlogid", link.getValue().getLong("id"));
            }
            if (!changedLogs.isEmpty()) {
                SaveServiceHelper.update(changedLogs.values().toArray(new DynamicObject[0]));
            }
        }
    }

    private static String draftNo(DynamicObject draft) {
        // Falls back to billno when the draft has no draft number.
        String draftNo = draft.getString("draftbillno");
        return StringUtils.isNotEmpty(draftNo) ? draftNo : draft.getString("billno");
    }
}
