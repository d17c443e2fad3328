/*
 * Brings payable notes up to date from their electronic draft records and saves them, returning
 * one StorageResult for each payable note it handles. storage loads the electronic drafts and
 * drops those that are both destroyed and flagged back, then matches each remaining draft to a
 * cdm_payablebill through its sourceid. buildPayableBill copies the draft's dates, statuses,
 * sub-range and online surety fields onto the matched note, which is saved under a per-note mutex.
 * Notes whose bank operation succeeded have their issue and expiry dates gathered into two maps.
 * After the loop, writeBackApplyBillDate and updateCreditUseDates push those dates to the
 * application-bill entries and the credit-use records.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;

import org.apache.commons.lang3.ObjectUtils;

public class PayEleBillStorageService {

    private static final Log logger = LogFactory.getLog(PayEleBillStorageService.class);
    /**
     * Shared operation key for the per-note mutex. The same key must be used by the request and by
     * the release in the finally block.
     */
    private static final String STORAGE_OP_KEY = "storage_op_key";

    /**
     * 入账
     */
    public static List<StorageResult> storage(List<Long> payEleBillIdS, boolean isInnerBill) {
        // An empty or null list returns an empty list. If no drafts survive the filter, or none of
        // their sources exist as payable notes, the result is a single failed StorageResult that
        // carries no bill id.
        logger.info("PayEleBillStorageService.storage payEleBillIdS = {}", JSON.toJSONString(payEleBillIdS));
        if (payEleBillIdS == null || payEleBillIdS.size() == 0) {
            return Collections.emptyList();
        }
        List<StorageResult> storageResults = new ArrayList<>();
        try {
            DynamicObject[] finalPayEleBillArr = TmcDataServiceHelper.load(payEleBillIdS.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
            // A draft is dropped only when ticketstatus is "destroy" and backflag is "1" together.
            // A destroyed draft with any other backflag is still processed.
            finalPayEleBillArr = Arrays.stream(finalPayEleBillArr)
                    .filter(bill -> !bill.getString("ticketstatus").equals("destroy") || !bill.getString("backflag").equals("1"))
                    .toArray(DynamicObject[]::new);
            if (finalPayEleBillArr.length == 0) {
                logger.info("PayEleBillStorageService.storage finalPayEleBillArr = {}", finalPayEleBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(false);
                storageResults.add(sr);
                return storageResults;
            }
            // sourceid links a draft to its payable note. Collecting the ids into a Set lets
            // several drafts that point at one note share a single query key.
            Set<Object> billIds = Stream.of(finalPayEleBillArr).map(bill -> bill.get("sourceid")).collect(Collectors.toSet());
            QFilter billNoQFilter = new QFilter("id", "in", billIds);
            // Only ids are queried here, to check which sources exist. The full objects are loaded
            // on the next line, and distinct() avoids loading the same id twice.
            DynamicObjectCollection payBillColl = QueryServiceHelper.query("cdm_payablebill", "id", new QFilter[]{billNoQFilter});
            if (payBillColl.size() == 0) {
                logger.info("PayEleBillStorageService storage payBillColl.size = {}", finalPayEleBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(false);
                storageResults.add(sr);
                return storageResults;
            }
            DynamicObject[] payBillArr = TmcDataServiceHelper.load(payBillColl.stream().map(bill -> bill.getLong("id")).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_payablebill"));
            // If two loaded notes share an id, the merge function keeps the first one.
            Map<Object, DynamicObject> payBillMap = Stream.of(payBillArr).collect(Collectors.toMap(bill -> bill.get("id"), Function.identity(), (k1, k2) -> k1));
            // 用于收集需要回写日期的申请单分录
            Map<Long, Map<String, Date>> applyEntryWriteBackMap = new HashMap<>(16);
            // Keyed by payable note id, while the map above is keyed by the note's sourcebillid.
            // The key holds the last note seen, so a later draft for the same key overwrites an
            // earlier one.
            Map<Long, Map<String, Date>> creditUseDateMap = new HashMap<>(16);
            for (DynamicObject eleRecDraftBill : finalPayEleBillArr) {
                // A draft whose payable note was not found is skipped without adding any
                // StorageResult. The returned list can therefore be shorter than the input.
                DynamicObject payableBill = payBillMap.get(eleRecDraftBill.get("sourceid"));
                if (payableBill == null) {
                    continue;
                }
                // The note is changed in memory before the lock is requested. When the lock is
                // refused, those changes are simply not saved.
                buildPayableBill(payableBill, eleRecDraftBill);
                // A null primary key gives an empty lock id. In that case the failure branch
                // reports bill id 0.
                String billIdStr = payableBill.getPkValue() == null ? "" : payableBill.getPkValue().toString();
                try {
                    // The lock is scoped to this one note. Another operation holding the same key
                    // on the same note makes request return false instead of waiting here.
                    boolean isLock = MutexServiceHelper.request(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);
                    StorageResult sr = new StorageResult();
                    if (isLock) {
                        TmcDataServiceHelper.save(new DynamicObject[]{payableBill});
                        sr.setSuccess(true);
                        sr.setBillId(payableBill.getLong("id"));
                        sr.setBillNo(payableBill.getString("billno"));
                        storageResults.add(sr);
                        // This is the bank-side result of the draft operation. It gates both the
                        // automatic drawbillsave and the collection of dates for the later
                        // write-backs.
                        boolean isTransSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(eleRecDraftBill.getString("ebstatus"));
                        // 汇票状态为 CS03 且流转状态为 TF0301
                        boolean isFinishStatus = EleDraftNoteStatusEnum.CS03.getValue().equalsIgnoreCase(eleRecDraftBill.getString("notestatus")) &&
                                EleDraftCirStatusEnum.TF0301.getValue().equalsIgnoreCase(eleRecDraftBill.getString("cirstatus"));
                        // 电票操作成功且汇票已到终态时，自动执行 drawbillsave 操作
                        if (isTransSuccess && isFinishStatus) {
                            OperateOption operateOption = OperateOption.create();
                            operateOption.setVariableValue("isInnerBill", String.valueOf(isInnerBill));
                            // isInnerBill reaches the drawbillsave operation only as the string
                            // "true" or "false" through an option variable. The note passed in is
                            // the copy that was just saved.
                            TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_payablebill", new DynamicObject[]{payableBill}, operateOption);
                        }
                        if (isTransSuccess) {
                            // Only notes created from an application, that is source "apply" with
                            // a nonzero sourcebillid, are written back to an application entry.
                            if ("apply".equals(payableBill.getString("source"))
                                    && payableBill.getLong("sourcebillid") != 0L) {
                                Map<String, Date> dateMap = new HashMap<>(4);
                                dateMap.put("issuedate", payableBill.getDate("issuedate"));
                                dateMap.put("draftbillexpiredate", payableBill.getDate("draftbillexpiredate"));
                                applyEntryWriteBackMap.put(payableBill.getLong("sourcebillid"), dateMap);
                            }

                            // Every bank-successful note is recorded for the credit-use update,
                            // whether or not it came from an application.
                            Map<String, Date> creditDateMap = new HashMap<>(4);
                            creditDateMap.put("issuedate", payableBill.getDate("issuedate"));
                            creditDateMap.put("draftbillexpiredate", payableBill.getDate("draftbillexpiredate"));
                            creditUseDateMap.put(payableBill.getLong("id"), creditDateMap);
                        }
                    } else {
                        // A locked note is reported as BILL_MUTEX_LOCK and the loop moves on to
                        // the next note. The other notes are still processed.
                        sr.setSuccess(false);
                        sr.setBillId(ObjectUtils.isEmpty(billIdStr) ? 0L : Long.parseLong(billIdStr));
                        sr.setErrCode("BILL_MUTEX_LOCK");
                        sr.setErrMsg(ResManager.loadKDString("单据被其他操作锁定, 请稍后再试", "RecEleBillStorageService_0", "tmc-cdm-business"));
                        storageResults.add(sr);
                    }
                } catch (Exception e) {
                    logger.error(e);
                    // Rethrowing stops the whole batch, and the results already collected are lost
                    // to the caller. The two write-backs after the loop are skipped as well, even
                    // for notes that were already saved.
                    throw e;
                } finally {
                    // Runs on every path, including after a refused lock and after an exception.
                    MutexServiceHelper.release(billIdStr, "cdm_payablebill", STORAGE_OP_KEY);
                }
            }
            // 回写票据开立日及到期日到应付申请单
            writeBackApplyBillDate(applyEntryWriteBackMap);
            // 同步信用使用上的开始日期和结束日期
            updateCreditUseDates(creditUseDateMap);
            return storageResults;
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
    }

    /**
     * 组装应付票据
     */
    private static void buildPayableBill(DynamicObject payBill, DynamicObject eleRecDraftBill) {
        // 单据最后修改时间
        payBill.set("modifytime",  new Date());
        // Dates are copied only when present, so a missing draft date never clears a date the note
        // already has.
        Date eleIssueDate = eleRecDraftBill.getDate("issueticketdate");
        if(EmptyUtil.isNoEmpty(eleIssueDate))
        {
            //出票日期
            payBill.set("issuedate",  eleIssueDate);
        }
        Date eleExpireDate = eleRecDraftBill.getDate("exchangebillexpiredate");
        if(EmptyUtil.isNoEmpty(eleExpireDate))
        {
            //票据到期日
            payBill.set("draftbillexpiredate",  eleExpireDate);
        }
        logger.info("应付票据同步：电票票据状态=" + eleRecDraftBill.getString("ticketstatus") + ",电票操作状态=" + eleRecDraftBill.getString("ebstatus"));
        // Unlike the dates, the status fields below are overwritten unconditionally, even with
        // null values from the draft.
        payBill.set("draftbilltranstatus", getDraftBillTranStatus(eleRecDraftBill.getString("ebstatus")));
        logger.info("应付票据同步：票据交易状态更新成功");
        payBill.set("issplit", eleRecDraftBill.get("grdbag"));
        // 子票区间
        String subRange = eleRecDraftBill.getString("subrange");
        payBill.set("subbillrange", subRange);
        // 设置子票起止标识, 子票数量
        if (EmptyUtil.isNoEmpty(subRange) && subRange.contains("-")) {
            // The sub-range is read as "start-end". For "1-100", start is 1, end is 100 and the
            // quantity is 100 - 1 + 1 = 100. A part that is not numeric makes Long.parseLong throw
            // NumberFormatException. Any text after a second "-" is ignored.
            long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
            long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
            payBill.set("subbillstartflag", subBillStartFlag);
            payBill.set("subbillendflag", subBillEndFlag);
            payBill.set("subbillquantity", subBillEndFlag - subBillStartFlag + 1);
        }
        //电票状态
        payBill.set("eledraftstatus", eleRecDraftBill.get("ticketstatus"));
        //汇票新状态
        payBill.set("eledraftstatusnew", eleRecDraftBill.get("notestatus"));
        //电票流转状态
        payBill.set("elccirculatestatus", eleRecDraftBill.get("cirstatus"));
        //票据号码
        payBill.set("draftbillno", eleRecDraftBill.get("billno"));
        //承兑日期
        Date promiseDate = eleRecDraftBill.getDate("promisedate");
        if (EmptyUtil.isNoEmpty(promiseDate)) {
            payBill.set("acceptdate", promiseDate);
        }
        //票据标识码
        payBill.set("billidentitycode", eleRecDraftBill.get("uniquecode"));
        // The surety fields are copied only when the note itself is marked suretyonline. The
        // draft's values do not decide this.
        if (payBill.getBoolean("suretyonline")) {
            // 网银保函业务编号/转让编号
            payBill.set("suretybizno", eleRecDraftBill.get("suretybizno"));
            // 网银保函协议号
            payBill.set("suretyprotocolno", eleRecDraftBill.get("suretyprotocolno"));
            // 网银保函收款行账号
            payBill.set("suretyonlineacct", eleRecDraftBill.get("suretyonlineacct"));
            // 网银保函收款行户名
            payBill.set("suretyonlineacctname", eleRecDraftBill.get("suretyonlineacctname"));
            // 网银保函期限
            payBill.set("suretyonlineterm", eleRecDraftBill.get("suretyonlineterm"));
            // 网银保函期限单位
            payBill.set("suretyonlinetermunit", eleRecDraftBill.get("suretyonlinetermunit"));
            // 网银保函银行费用
            payBill.set("suretybankamt", eleRecDraftBill.get("suretybankamt"));
            // 网银保函收费利息
            payBill.set("suretyonlineinterest", eleRecDraftBill.get("suretyonlineinterest"));
        }
    }

    /**
     * Maps the bank return code onto the note's transaction status. BANK_SUCCESS becomes
     * "success", BANK_FAIL becomes "failing", and every other value becomes "handleing".
     */
    private static String getDraftBillTranStatus(String ebstatus) {
        String handleing = "handleing";
        switch (ebstatus) {
            case "BANK_SUCCESS":
                return "success";
            case "BANK_FAIL":
                return "failing";
            default:
                return handleing;
        }
    }

    /**
     * 回写票据开立日及到期日到应付申请单
     * @param applyEntryWriteBackMap 申请单分录ID与票据日期映射
     */
    private static void writeBackApplyBillDate(Map<Long, Map<String, Date>> applyEntryWriteBackMap) {
        // The map keys are each note's sourcebillid, and they are matched against application
        // entry ids, not header ids. A key with no matching entry is silently ignored.
        if (EmptyUtil.isEmpty(applyEntryWriteBackMap)) {
            return;
        }
        try {
            // 查询应付申请单
            QFilter entryFilter = new QFilter("entryentity.id", "in", applyEntryWriteBackMap.keySet());
            // Only the header id and the two date fields of each entry are loaded. Saving
            // therefore touches just these fields.
            DynamicObject[] applyBills = BusinessDataServiceHelper.load("cdm_payablebill_ap_manual",
                    "id,entryentity.id,entryentity.issuedate,entryentity.draftbillexpiredate", new QFilter[]{entryFilter});
            if (EmptyUtil.isEmpty(applyBills)) {
                return;
            }
            // 更新应付申请单分录的开立日期及到期日
            List<DynamicObject> needSaveList = new ArrayList<>();
            for (DynamicObject applyBill : applyBills) {
                // Tracks whether any entry of this application bill changed. Only changed bills
                // are saved, so untouched bills are not rewritten.
                boolean updated = false;
                DynamicObjectCollection entryEntityCol = applyBill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntityCol) {
                    long entryId = entry.getLong("id");
                    Map<String, Date> dateMap = applyEntryWriteBackMap.get(entryId);
                    if (dateMap == null) {
                        continue;
                    }
                    // 开立日写回到开立日
                    Date issueDate = dateMap.get("issuedate");
                    // 到期日写回到到期日
                    Date expireDate = dateMap.get("draftbillexpiredate");
                    // A null date in the map leaves the entry's current value in place. It is
                    // never cleared.
                    if (EmptyUtil.isNoEmpty(issueDate)) {
                        entry.set("issuedate", issueDate);
                        updated = true;
                    }
                    if (EmptyUtil.isNoEmpty(expireDate)) {
                        entry.set("draftbillexpiredate", expireDate);
                        updated = true;
                    }
                }
                if (updated) {
                    needSaveList.add(applyBill);
                }
            }
            if (EmptyUtil.isNoEmpty(needSaveList)) {
                // All changed application bills are saved in one call. An exception here is logged
                // and rethrown to storage, which rethrows it as well.
                TmcDataServiceHelper.save(needSaveList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("writeBackApplyBillDate error", e);
            throw e;
        }
    }

    /**
     * 更新信用使用上的开始日期和结束日期
     * @param creditUseDateMap 应付票据ID与日期映射
     */
    private static void updateCreditUseDates(Map<Long, Map<String, Date>> creditUseDateMap) {
        if (EmptyUtil.isEmpty(creditUseDateMap)) {
            return;
        }
        try {
            // 查询信用使用数据
            QFilter sourceFilter = new QFilter("sourcebillid", "in", creditUseDateMap.keySet());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", "cdm_payablebill");
            DynamicObject[] creditUses = BusinessDataServiceHelper.load("cfm_credituse",
                    "id,sourcebillid,startdate,enddate", new QFilter[]{sourceFilter, sourceTypeFilter});
            if (EmptyUtil.isEmpty(creditUses)) {
                return;
            }
            // 更新开始日期和结束日期
            List<DynamicObject> needSaveList = new ArrayList<>();
            for (DynamicObject creditUse : creditUses) {
                // Several credit uses can share one source note. Each of them gets the same dates.
                long sourceBillId = creditUse.getLong("sourcebillid");
                Map<String, Date> dateMap = creditUseDateMap.get(sourceBillId);
                if (dateMap == null) {
                    continue;
                }
                boolean updated = false;
                Date issueDate = dateMap.get("issuedate");
                if (EmptyUtil.isNoEmpty(issueDate)) {
                    // The note's issue date becomes the credit use's start date and its expiry
                    // date becomes the end date. A missing date leaves the old value.
                    creditUse.set("startdate", issueDate);
                    updated = true;
                }
                Date expireDate = dateMap.get("draftbillexpiredate");
                if (EmptyUtil.isNoEmpty(expireDate)) {
                    creditUse.set("enddate", expireDate);
                    updated = true;
                }
                if (updated) {
                    needSaveList.add(creditUse);
                }
            }
            if (EmptyUtil.isNoEmpty(needSaveList)) {
                // This save goes through SaveServiceHelper directly, while the application bills
                // above are saved through TmcDataServiceHelper.
                SaveServiceHelper.save(needSaveList.toArray(new DynamicObject[0]));
            }
        } catch (Exception e) {
            logger.error("updateCreditUseDates error", e);
            throw e;
        }
    }
}
