/*
 * Builds the lock requests that the trade bill and allocation services send to the draft lock
 * service, and answers questions about drafts held by other documents. A trade bill entry added
 * by a ticket change (changeflag) whose occupancy log is still held by another bill is a pending
 * change: getChangeLockInfo asks to hand those logs over to the trade bill, and
 * getNotChangeTradeBills leaves bills with such entries out of the plain reserve/release step until
 * the hand-over is done. getReleaseInfo releases what a bill itself holds. reCallAddLog reserves
 * drafts again for entries whose log failed after a split. The draftIsQuote* methods look for cash
 * pay and receipt bills (cas_paybill, cas_recbill) that list the drafts.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据占用辅助
 */
public class LockDraftHelper {

    private static final String LOG_ENTITY = "cdm_draftbill_log";

    private static final String[] CAS_BILLS = {"cas_paybill", "cas_recbill"};

    /**
     * Throws with the messages of every failed result.
     */
    public static void checkHasFail(List<LockResult> lockResultList) {
        if (EmptyUtil.isEmpty(lockResultList)) {
            return;
        }
        List<String> messages = lockResultList.stream().filter(r -> !r.isSuccess())
                .map(r -> StringUtils.isEmpty(r.getMessage()) ? ResManager.loadKDString("票据占用日志操作失败。", "LockDraftHelper_0", "tmc-cdm-business", new Object[0]) : r.getMessage())
                .collect(Collectors.toList());
        if (!messages.isEmpty()) {
            throw new KDBizException(String.join("；", messages));
        }
    }

    /**
     * Locks through the compatible service, which also covers drafts still held by the old lock
     * fields.
     */
    public static List<LockResult> lockBills(List<DraftLockInfo> lockInfoList, boolean checkAmount) {
        return DraftLockServiceFactory.getCompatService().lock(lockInfoList, checkAmount);
    }

    /**
     * Trade bills without pending change entries.
     */
    public static List<DynamicObject> getNotChangeTradeBills(DynamicObject[] tradeBills) {
        List<DynamicObject> result = new ArrayList<>(8);
        if (tradeBills == null) {
            return result;
        }
        for (DynamicObject tradeBill : tradeBills) {
            if (pendingChangeEntries(tradeBill).isEmpty()) {
                result.add(tradeBill);
            }
        }
        return result;
    }

    /**
     * One hand-over request per trade bill with pending change entries: the logs of those entries
     * go to the trade bill.
     */
    public static List<DraftLockInfo> getChangeLockInfo(DynamicObject[] tradeBills) {
        List<DraftLockInfo> result = new ArrayList<>(8);
        if (tradeBills == null) {
            return result;
        }
        for (DynamicObject tradeBill : tradeBills) {
            List<DynamicObject> entries = pendingChangeEntries(tradeBill);
            if (entries.isEmpty()) {
                continue;
            }
            DraftLockInfo lockInfo = newLockInfo(tradeBill);
            for (DynamicObject entry : entries) {
                DraftAmountLockSubInfo subInfo = newSubInfo(entry);
                subInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                lockInfo.getLockSubInfoList().add(subInfo);
            }
            result.add(lockInfo);
        }
        return result;
    }

    /**
     * One release request per trade bill covering all its entries; only logs the bill itself holds
     * are released.
     */
    public static List<DraftLockInfo> getReleaseInfo(Collection<?> tradeBills) {
        List<DraftLockInfo> result = new ArrayList<>(8);
        if (tradeBills == null) {
            return result;
        }
        for (Object bill : tradeBills) {
            DynamicObject tradeBill = (DynamicObject) bill;
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            if (EmptyUtil.isEmpty(entrys)) {
                continue;
            }
            DraftLockInfo lockInfo = newLockInfo(tradeBill);
            lockInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
            for (DynamicObject entry : entrys) {
                if (entry.getDynamicObject("draftbill") == null) {
                    continue;
                }
                DraftAmountLockSubInfo subInfo = newSubInfo(entry);
                subInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                lockInfo.getLockSubInfoList().add(subInfo);
            }
            if (!lockInfo.getLockSubInfoList().isEmpty()) {
                result.add(lockInfo);
            }
        }
        return result;
    }

    /**
     * For each allocation bill: reserve e_subbillamt of every entry draft and release the
     * allocation's logs of drafts no longer on it.
     */
    public static List<DraftLockInfo> getAllocateLockAndReleaseInfo(DynamicObject[] allocations) {
        List<DraftLockInfo> result = new ArrayList<>(8);
        if (allocations == null) {
            return result;
        }
        for (DynamicObject allocation : allocations) {
            DraftLockInfo lockInfo = new DraftLockInfo();
            lockInfo.setSourceBillId(allocation.getLong("id"));
            lockInfo.setSourceBillType(allocation.getDataEntityType().getName());
            lockInfo.setBizBillNo(allocation.getString("billno"));
            lockInfo.setBillTrade(allocation.getString("biztype"));
            lockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
            Set<Long> draftIds = new HashSet<>(8);
            for (DynamicObject entry : allocation.getDynamicObjectCollection("entryentity")) {
                DynamicObject draft = entry.getDynamicObject("e_draftbill");
                if (draft == null) {
                    continue;
                }
                draftIds.add(draft.getLong("id"));
                DraftAmountLockSubInfo subInfo = new DraftAmountLockSubInfo();
                subInfo.setBillId(draft.getLong("id"));
                subInfo.setBillLogId(entry.getLong("draftbilllogid"));
                subInfo.setDealAmount(entry.getBigDecimal("e_subbillamt"));
                lockInfo.getLockSubInfoList().add(subInfo);
            }
            DynamicObjectCollection heldLogs = QueryServiceHelper.query(LOG_ENTITY, "id,draftid,deleteflag,dealamount",
                    new QFilter[]{new QFilter("sourcebillid", "=", allocation.getLong("id")),
                            new QFilter("sourcebilltype", "=", lockInfo.getSourceBillType())});
            for (DynamicObject heldLog : heldLogs) {
                if (heldLog.getBoolean("deleteflag") || draftIds.contains(heldLog.getLong("draftid"))) {
                    continue;
                }
                DraftAmountLockSubInfo releaseInfo = new DraftAmountLockSubInfo();
                releaseInfo.setBillId(heldLog.getLong("draftid"));
                releaseInfo.setBillLogId(heldLog.getLong("id"));
                releaseInfo.setDealAmount(heldLog.getBigDecimal("dealamount"));
                releaseInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                lockInfo.getLockSubInfoList().add(releaseInfo);
            }
            if (!lockInfo.getLockSubInfoList().isEmpty()) {
                result.add(lockInfo);
            }
        }
        return result;
    }

    /**
     * 占用更新日志回写失败（拆分后失败）时重新占用：为这些分录的票据生成新的占用日志并回填分录的 billlogid。
     */
    public static void reCallAddLog(DynamicObject tradeBill) {
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        Set<Long> logIds = entrys.stream().map(e -> e.getLong("billlogid")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (logIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection logs = QueryServiceHelper.query(LOG_ENTITY, "id,bizstatus,issplit,deleteflag",
                new QFilter[]{new QFilter("id", "in", logIds)});
        Set<Long> failSplitLogIds = logs.stream()
                .filter(l -> LogBizStatusEnum.FAIL.getValue().equals(l.getString("bizstatus")) && l.getBoolean("issplit") && !l.getBoolean("deleteflag"))
                .map(l -> l.getLong("id")).collect(Collectors.toSet());
        if (failSplitLogIds.isEmpty()) {
            return;
        }
        DraftLockInfo lockInfo = newLockInfo(tradeBill);
        List<DynamicObject> reEntries = new ArrayList<>(8);
        for (DynamicObject entry : entrys) {
            if (failSplitLogIds.contains(entry.getLong("billlogid")) && entry.getDynamicObject("draftbill") != null) {
                DraftAmountLockSubInfo subInfo = newSubInfo(entry);
                subInfo.setBillLogId(0L);
                subInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                lockInfo.getLockSubInfoList().add(subInfo);
                reEntries.add(entry);
            }
        }
        List<LockResult> results = DraftLockServiceFactory.getService().lock(Collections.singletonList(lockInfo), true);
        checkHasFail(results);
        Map<Long, Long> billIdLogIdMap = results.get(0).getBillIdLogIdMap();
        for (DynamicObject entry : reEntries) {
            Long logId = billIdLogIdMap.get(entry.getDynamicObject("draftbill").getLong("id"));
            if (logId != null) {
                entry.set("billlogid", logId);
            }
        }
    }

    /**
     * Whether a cash pay or receipt bill lists the draft.
     */
    public static boolean draftIsQuoteCas(Long draftId) {
        for (String casBill : CAS_BILLS) {
            if (QueryServiceHelper.exists(casBill, new QFilter[]{new QFilter("draftbill.fbasedataid", "=", draftId)})) {
                return true;
            }
        }
        return false;
    }

    /**
     * Numbers of the company's cash pay and receipt bills that list any of the drafts, leaving out
     * those generated from the given trade bill; empty when there is none.
     */
    public static String draftIsQuoteCasBill(List<Long> draftIds, Long companyId, long tradeBillId) {
        if (EmptyUtil.isEmpty(draftIds)) {
            return "";
        }
        Set<String> billNos = new LinkedHashSet<>(8);
        for (String casBill : CAS_BILLS) {
            DynamicObjectCollection rows = QueryServiceHelper.query(casBill, "id,billno,sourcebillid",
                    new QFilter[]{new QFilter("draftbill.fbasedataid", "in", draftIds), new QFilter("org", "=", companyId)});
            for (DynamicObject row : rows) {
                if (row.getLong("sourcebillid") != tradeBillId) {
                    billNos.add(row.getString("billno"));
                }
            }
        }
        return String.join(",", billNos);
    }

    /**
     * Ids among the given receivable bills that a cash receipt bill lists.
     */
    public static Set<Long> draftIsQuoteRecs(Set<Object> recBillIds) {
        Set<Long> result = new HashSet<>(8);
        if (EmptyUtil.isEmpty(recBillIds)) {
            return result;
        }
        Set<Long> ids = recBillIds.stream().map(id -> Long.valueOf(String.valueOf(id))).collect(Collectors.toSet());
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_recbill", "id,draftbill.fbasedataid.id",
                new QFilter[]{new QFilter("draftbill.fbasedataid", "in", ids)});
        for (DynamicObject row : rows) {
            long draftId = row.getLong("draftbill.fbasedataid.id");
            if (ids.contains(draftId)) {
                result.add(draftId);
            }
        }
        return result;
    }

    /**
     * Entries added by a ticket change whose live log still belongs to another bill.
     */
    private static List<DynamicObject> pendingChangeEntries(DynamicObject tradeBill) {
        List<DynamicObject> result = new ArrayList<>(4);
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        Map<Long, DynamicObject> changeEntries = new HashMap<>(4);
        for (DynamicObject entry : entrys) {
            if (entry.getBoolean("changeflag") && entry.getLong("billlogid") != 0L && entry.getDynamicObject("draftbill") != null) {
                changeEntries.put(entry.getLong("billlogid"), entry);
            }
        }
        String billType = tradeBill.getDataEntityType().getName();
        for (Map.Entry<Long, DynamicObject> changeEntry : changeEntries.entrySet()) {
            DynamicObject log = liveLog(changeEntry.getKey());
            if (log != null && (log.getLong("sourcebillid") != tradeBill.getLong("id")
                    || !Objects.equals(log.getString("sourcebilltype"), billType))) {
                result.add(changeEntry.getValue());
            }
        }
        return result;
    }

    /**
     * The log, or the newest child it was handed over to; null when nothing live is left.
     */
    private static DynamicObject liveLog(long logId) {
        DynamicObject log = storedLog(logId);
        for (int hop = 0; log != null && log.getBoolean("deleteflag") && hop < 32; hop++) {
            log = storedLog(log.getLong("newchildlogid"));
        }
        return log;
    }

    private static DynamicObject storedLog(long logId) {
        return logId == 0L ? null : QueryServiceHelper.queryOne(LOG_ENTITY, "id,sourcebillid,sourcebilltype,deleteflag,newchildlogid",
                new QFilter[]{new QFilter("id", "=", logId)});
    }

    private static DraftLockInfo newLockInfo(DynamicObject tradeBill) {
        DraftLockInfo lockInfo = new DraftLockInfo();
        lockInfo.setSourceBillId(tradeBill.getLong("id"));
        lockInfo.setSourceBillType(tradeBill.getDataEntityType().getName());
        lockInfo.setBizBillNo(tradeBill.getString("billno"));
        lockInfo.setBillTrade(tradeBill.getString("tradetype"));
        return lockInfo;
    }

    /**
     * The line of a trade bill entry; its trade type is the one newLockInfo puts on the request.
     */
    private static DraftAmountLockSubInfo newSubInfo(DynamicObject entry) {
        DraftAmountLockSubInfo subInfo = new DraftAmountLockSubInfo();
        subInfo.setBillId(entry.getDynamicObject("draftbill").getLong("id"));
        subInfo.setBillLogId(entry.getLong("billlogid"));
        subInfo.setDealAmount(entry.getBigDecimal("billamt"));
        return subInfo;
    }
}
