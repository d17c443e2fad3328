/*
 * Helpers for draft trade bills. handleSupperDraftBill handles trade bills flagged
 * isrejectrefundgen: it loads each one's source trade bill and builds release info for qualifying
 * parent drafts through getReleaseInfo. It then releases the flagged bills' own lock info and
 * checks for failures. checkOppAccName validates the counterparty account name,
 * invokeCasUpdateSettleService writes a draft number back to a payment bill through a dispatched
 * service, and getNoSplitAmtErrorBillNos lists non-splittable drafts whose traded amount differs
 * from their face amount.
 */
package kd.tmc.cdm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 票据操作相关
 *
 */
public class TradeBillHelper {

    public static void handleSupperDraftBill(DynamicObject[] dataEntities) {
        // Only bills with isrejectrefundgen set are kept, keyed by id; a repeated id keeps the
        // first object.
        HashMap<Long, DynamicObject> refundGenTradeBillMap = Arrays.stream(dataEntities)
                .filter((v) -> v.getBoolean("isrejectrefundgen"))
                .collect(Collectors.toMap((v) -> {
                    return v.getLong("id");
                }, (o) -> o, (o1, o2) -> o1, HashMap::new));
        if (!EmptyUtil.isEmpty(refundGenTradeBillMap) && refundGenTradeBillMap.size() > 0) {
            // Source trade bill ids of all flagged bills are loaded in one batch.
            Set<Long> sourceBillIdSet = Arrays.stream(dataEntities).filter((v) -> {
                        return v.getBoolean("isrejectrefundgen");
                    }).map((x) -> {
                        return x.getLong("sourcebillid");
                    })
                    .collect(Collectors.toSet());
            DynamicObject[] sourceTradeBills = TmcDataServiceHelper.load(sourceBillIdSet.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            // A source id that loads nothing is simply absent here, so the lookup below gives null
            // and that bill is skipped.
            HashMap<Long, DynamicObject> sourceTradeBillsMap = Arrays.stream(sourceTradeBills)
                    .collect(Collectors.toMap((v) -> v.getLong("id"), (o) -> o, (o1, o2) -> o1, HashMap::new));
            for (Map.Entry<Long, DynamicObject> entry : refundGenTradeBillMap.entrySet()) {
                DynamicObject refundGenTradeBill = entry.getValue();
                Long sourceBillId = refundGenTradeBill.getLong("sourcebillid");
                DynamicObjectCollection entrys = refundGenTradeBill.getDynamicObjectCollection("entrys");
                // Every entry must have a draftbill, otherwise getLong is called on null.
                Set<Long> draftIdSet = entrys.stream()
                        .map((e) -> e.getDynamicObject("draftbill").getLong("id"))
                        .collect(Collectors.toSet());
                // Drafts are loaded as cdm_draftbillf7 to read equaltradebillid and supperbillid.
                DynamicObject[] drafts = TmcDataServiceHelper.load(draftIdSet.toArray(),
                        EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
                DynamicObject sourceTradeBill = sourceTradeBillsMap.get(sourceBillId);
                // Requires a positive source id and a loaded source bill; otherwise only the bulk
                // release after the loop applies.
                if (EmptyUtil.isNoEmpty(sourceBillId) && sourceBillId > 0L && EmptyUtil.isNoEmpty(sourceTradeBill)) {
                    Set<Long> supperDraftIdSet = sourceTradeBill.getDynamicObjectCollection("entrys").stream()
                            .map((x) -> {
                                return x.getDynamicObject("draftbill").getLong("id");
                            })
                            .collect(Collectors.toSet());
                    Set<Long> supperLogIdSet = sourceTradeBill.getDynamicObjectCollection("entrys").stream()
                            .map((o) -> o.getLong("billlogid"))
                            .collect(Collectors.toSet());
                    // Draft ids on the source bill's entries must be distinct, because this toMap
                    // has no merge function and throws IllegalStateException on a repeat.
                    Map<Long, Long> draftIdAndBillLogIdMap = sourceTradeBill.getDynamicObjectCollection("entrys")
                            .stream()
                            .collect(Collectors.toMap((o) -> o.getDynamicObject("draftbill").getLong("id"), (o) -> {
                                return o.getLong("billlogid");
                            }));
                    QFilter idQf = new QFilter("id", "in", supperLogIdSet);
                    // Only logs with a nonzero newchildlogid are loaded, so a parent whose log has
                    // none never reaches the release below.
                    QFilter newChildLogIdQf = new QFilter("newchildlogid", "!=", 0);
                    DynamicObject[] draftLogArr = BusinessDataServiceHelper.load("cdm_draftbill_log", "id,bizstatus,draftid,splitedsubbillid,newchildlogid", new QFilter[]{idQf, newChildLogIdQf});
                    HashMap<Long, DynamicObject> draftLogsMap = Arrays.stream(draftLogArr)
                            .collect(Collectors.toMap((v) -> v.getLong("id"), (o) -> o, (o1, o2) -> o1, HashMap::new));
                    for (DynamicObject draft : drafts) {
                        Long equalTradeBillId = draft.getLong("equaltradebillid");
                        Long supperBillId = draft.getLong("supperbillid");
                        // The log id comes from the source entry for the parent draft, not for the
                        // draft itself.
                        Long billLogId = draftIdAndBillLogIdMap.get(supperBillId);
                        if (EmptyUtil.isNoEmpty(billLogId) && billLogId > 0L) {
                            DynamicObject draftLog = draftLogsMap.get(billLogId);
                            // Release happens only when the log was found, the draft points back
                            // to this source bill via equaltradebillid, and the log status is
                            // SUCCESS.
                            if (!EmptyUtil.isEmpty(draftLog) && sourceBillId.compareTo(equalTradeBillId) == 0 && supperDraftIdSet.contains(supperBillId) && StringUtils.equals(draftLog.getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue())) {
                                List<DraftLockInfo> releaseInfoList = getReleaseInfo(sourceTradeBill, supperBillId);
                                // The result of this per-draft call is not checked, unlike the
                                // bulk call below.
                                DraftLockServiceFactory.getService().lock(releaseInfoList, true);
                            }
                        }
                    }
                }
            }
            // Lock info for the flagged bills themselves, run after all parent releases.
            List<DraftLockInfo> releaseInfoList = LockDraftHelper.getReleaseInfo(new ArrayList(refundGenTradeBillMap.values()));
            if (EmptyUtil.isNoEmpty(releaseInfoList)) {
                List<LockResult> releaseResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
                LockDraftHelper.checkHasFail(releaseResultList);
            }

        }
    }


    /**
     * Builds one lock info for the whole trade bill with operate type CANCELCOMPLETE, plus one sub
     * info per entry whose draft id equals draftBillId. For example, entries draft 10 (billamt
     * 100, billlogid 7) and draft 11 with draftBillId 10 give one sub info: bill 10, log 7, amount
     * 100. An absent draft id still returns the info with an empty sub list.
     */
    public static List<DraftLockInfo> getReleaseInfo(DynamicObject tradeBill,Long draftBillId) {
        // The source type comes from the bill's entity name, so any bill whose entries have
        // draftbill, billamt and billlogid works.
        String tradeBillType = tradeBill.getDataEntityType().getName();
        List<DraftLockInfo> releaseInfoList = new ArrayList(8);
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        long tradeBillId = tradeBill.getLong("id");
        String billno = tradeBill.getString("billno");
        draftLockInfo.setSourceBillType(tradeBillType);
        draftLockInfo.setSourceBillId(tradeBillId);
        draftLockInfo.setBizBillNo(billno);
        draftLockInfo.setOperateType(OperateTypeEnum.CANCELCOMPLETE.getValue());
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        List<Long> lockDraftIds = entrys.stream().map((v) -> {
            return v.getDynamicObject("draftbill").getLong("id");
        }).collect(Collectors.toList());
        HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream()
                .collect(Collectors.toMap((v) -> v.getDynamicObject("draftbill").getLong("id"), (o) -> {
                    return o.getBigDecimal("billamt");
                }, (o1, o2) -> {
                    return o1;
                }, HashMap::new));
        // If a draft appears in two entries, lockDraftIds holds it twice and both sub infos use
        // the first entry's amount and log id, since the merges keep o1.
        HashMap<Long, Long> draftIdLogIdMap = entrys.stream()
                .collect(Collectors.toMap((v) -> v.getDynamicObject("draftbill").getLong("id"), (o) -> {
                    return o.getLong("billlogid");
                }, (o1, o2) -> {
                    return o1;
                }, HashMap::new));
        List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList(8);
        for (Long lockDraftId : lockDraftIds) {
            // draftBillId must be non-null, as compareTo is called on it.
            if (draftBillId.compareTo(lockDraftId) == 0) {
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);
                // A missing log id becomes 0, and a missing amount below becomes zero.
                Long draftLogId = draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount = draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId);
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.CANCELCOMPLETE.getValue());
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
            }
        }
        draftLockInfo.setLockSubInfoList(releaseSubInfoList);
        releaseInfoList.add(draftLockInfo);
        return releaseInfoList;
    }

    /**
     * Returns an empty string when valid; the error message only when the draft type's billmedium
     * is "2" and oppaccname is empty, with no draft type passing.
     */
    public static String checkOppAccName(CdmBizResource cdmBizResource, DynamicObject tradeBill){
        String errorMsg="";
        DynamicObject draftTypeDy = tradeBill.getDynamicObject("drafttype");
        if(null!=draftTypeDy){
            String billMedium=draftTypeDy.getString("billmedium");
            if("2".equals(billMedium)){
                String oppaccNameStr=tradeBill.getString("oppaccname");
                if(EmptyUtil.isEmpty(oppaccNameStr)){
                    errorMsg=cdmBizResource.getOppaccname();
                }
            }
        }
        return errorMsg;
    }

    /**
     * Wraps a single payBillId-to-draftbillno map under key payBillMap and dispatches it to the
     * cas PayBillSettleNumberWriteBackService execute method, with null as the second argument.
     */
    public static void invokeCasUpdateSettleService(Long payBillId, String draftbillno) {
        CommonParam commonParam = new CommonParam();
        Map<Long, String> payBillMap = new HashMap<>(2);
        payBillMap.put(payBillId, draftbillno);
        commonParam.put("payBillMap", payBillMap);
        DispatchServiceHelper.invokeBizService("fi", "cas", "PayBillSettleNumberWriteBackService", "execute", new Object[]{commonParam,null});
    }

    /**
     *获取不可拆分且交易金额与票面金额不一致的票据号
     */
    public static String getNoSplitAmtErrorBillNos(DynamicObjectCollection entrys) {
        // Entries without a draftbill are ignored here and in the filter below; no remaining draft
        // ids gives an empty string without a query.
        Set<Long> draftBillIds = entrys.stream()
                .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
                .map(e -> e.getDynamicObject("draftbill").getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(draftBillIds)) {
            return "";
        }
        DynamicObjectCollection draftBillColl = QueryServiceHelper.query("cdm_draftbillf7",
                "id,issplit,amount,draftbillno",
                new QFilter[]{new QFilter("id", "in", draftBillIds)});
        if (EmptyUtil.isEmpty(draftBillColl)) {
            return "";
        }
        // Drafts are looked up by id; a repeated id keeps the first row.
        Map<Long, DynamicObject> draftBillMap = draftBillColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (a, b) -> a));
        return entrys.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
                .filter(e -> {
                    DynamicObject info = draftBillMap.get(e.getDynamicObject("draftbill").getLong("id"));
                    // Splittable drafts, or drafts the query did not return, are never reported.
                    if (EmptyUtil.isEmpty(info) || info.getBoolean("issplit")) {
                        return false;
                    } else {
                        BigDecimal billAmt = e.getBigDecimal("billamt");
                        BigDecimal subBillAmount = info.getBigDecimal("amount");
                        if (EmptyUtil.isEmpty(billAmt) || EmptyUtil.isEmpty(subBillAmount)) {
                            return false;
                        }
                        // compareTo ignores scale, so 100.00 against 100 is not a mismatch while
                        // 90 against 100 is.
                        return billAmt.compareTo(subBillAmount) != 0;
                    }
                }).map(e -> draftBillMap.get(e.getDynamicObject("draftbill").getLong("id")).getString("draftbillno"))
                .collect(Collectors.joining("”、“"));
    }
}
