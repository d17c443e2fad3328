/*
 * Invalidates payable draft bills and unwinds their links to the upstream documents that produced
 * them. afterProcess marks each bill invalid (status "H") and saves it. For a promissory bill it
 * also voids the linked cheque. It then branches on the bill's source: a cash payment bill, a
 * manual payable application entry, or an IFM transfer bill. If unwinding a payment bill or
 * application entry throws, restorePayBill puts the bill and cheque back and an error is recorded
 * for that bill. When the loop ends, updateSuretyInputInfo re-points deposit and guarantee
 * (surety) entries away from the invalidated bills, or cancels their surety links.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ChequeStatusEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.SuretyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillInvalidService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(PayableBillInvalidService.class);

    /**
     * Fields requested for the bills handed to this service; afterProcess and restorePayBill read
     * basedraftbillno, draftbilltype, source, sourcebillid, isrefund and the status and reason
     * fields, so any new field they read belongs here too.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(20);
        selector.add("basedraftbillno");
        selector.add("draftbilltype");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("billstatus");//单据状态
        selector.add("isrefund");//是否退票
        selector.add("releatedcasbillentrys");//关联付款单
        selector.add("draftbillno");//票据号码
        selector.add("invalidreason");//作废原因
        selector.add("releatedcasbillentrys.rel_billtype");//来源单据类型
        selector.add("releatedcasbillentrys.rel_billno");//来源单据编号
        selector.add("releatedcasbillentrys.rel_billid");//来源单据ID
        selector.add("releatedcasbillentrys.rel_bizdate");//业务日期
        selector.add("releatedcasbillentrys.rel_billamount");//金额
        selector.add("releatedcasbillentrys.rel_createtime");//创建时间
        selector.add("releatedcasbillentrys.rel_modifytime");//修改时间
        selector.add("releatedcasbillentrys.rel_isrefuse");//是否拒付
        return selector;
    }

    /**
     * Intentionally empty: all invalidation work is done in afterProcess.
     */
    public void process(DynamicObject[] dataEntities) {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("start invalid bill");
        // Read once and applied to every bill in the batch.
        String invalidReason = (String) getOperationVariable().get("invalidreason");
        for (DynamicObject data : dataEntities) {
            // basedraftbillno holds the linked cheque as a DynamicObject; it is kept so
            // restorePayBill can revert the same cheque on failure.
            Object billNo = data.get("basedraftbillno");
            data.set("billstatus", "H");// 更新单据状态为作废
            data.set("invalidreason", invalidReason);// 作废原因

            // Each bill is saved on its own, so bills already handled stay invalid even when a
            // later bill fails.
            SaveServiceHelper.save(new DynamicObject[]{ data});
            if (DraftHelper.isPromissory(data.get("draftbilltype")) && EmptyUtil.isNoEmpty(billNo)) {
                DynamicObject cheque = (DynamicObject) billNo;
                // The cheque is reloaded by primary key from cdm_cheque_book before its status,
                // invalidating user and date are set.
                DynamicObject newCheque = TmcDataServiceHelper.loadSingle(cheque.getPkValue(), "cdm_cheque_book");
                newCheque.set("chequestatus", ChequeStatusEnum.INVALID.getValue());//设置为“作废”状态
                newCheque.set("invaliduser", RequestContext.get().getCurrUserId());//设置作废人为当前用户
                newCheque.set("invaliddate", new Date());//设置作废日期为当前日期
                SaveServiceHelper.save(new DynamicObject[]{newCheque});
            }

            String sourceBillId = data.getString("sourcebillid");
            // sourCasBillId is used only by the updateDratBillCasEntry calls in the CAS and IFM
            // branches.
            long sourCasBillId = Long.parseLong(sourceBillId);
            if (SourceEnum.CAS.getValue().equals(data.get("source")) && EmptyUtil.isNoEmpty(sourceBillId)) {

                // These option variables are passed only to the cancelpay operation below.
                OperateOption create = OperateOption.create();
                create.setVariableValue("invalidcdm", "invalidcdm");
                create.setVariableValue("isfrombilldelete", "y");
                try{
                    // Payment bill work runs under a new transaction handle. The finally closes
                    // it; if the body already threw, any close failure is attached as suppressed,
                    // and the original error reaches the outer catch.
                    TXHandle tx = TX.requiresNew();
                    Throwable e = null;
                    try{
                        DynamicObject payBill = TmcDataServiceHelper.loadSingle("cas_paybill",
                                "id,billstatus,draftbill,sourcebillid,sourcebilltype,applyorg,entrustorg,draftbillinfo",
                                new QFilter[]{new QFilter("id", "=", Long.valueOf(sourceBillId))});
                        if (EmptyUtil.isNoEmpty(payBill)) {
                            logger.info("payBill is:"+payBill.getLong("id"));
                            //原付款申请单
                            DynamicObject srcPaybill = querySourceBills(payBill);
                            // A payment bill still in DRAFTING has not been paid, so only statuses
                            // are written back to AUDIT, for it and, if also DRAFTING, its
                            // original bill. Any other status goes through the cancelpay operation
                            // instead, unless the bill was a refund.
                            if(Objects.equals(PayBillStatusEnum.DRAFTING.getValue(), payBill.getString("billstatus"))) {
                                logger.info("writePayStatus  paybill");
                                CasWriteBackHelper.writePayStatus(sourceBillId, PayBillStatusEnum.AUDIT.getValue());
                                if(null != srcPaybill && PayBillStatusEnum.DRAFTING.getValue().equals(srcPaybill.getString("billstatus"))){
                                    logger.info("writePayStatus  srcPaybill:"+srcPaybill.getLong("id"));
                                    CasWriteBackHelper.writePayStatus(srcPaybill.getString("id"), PayBillStatusEnum.AUDIT.getValue());
                                }
                            }else if(!data.getBoolean("isrefund")){
                                //设置为不是退票才能调用
                                logger.info("cancelpay  srcPaybill:"+sourceBillId);
                                TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill",
                                        new Object[]{Long.valueOf(sourceBillId)},
                                        create);
                            }
                            // In either case the payment bill loses its draft reference and draft
                            // info rows, and the application's draft data is then removed.
                            payBill.set("draftbill", null);
                            payBill.getDynamicObjectCollection("cas_draftinfo").clear();
                            SaveServiceHelper.save(new DynamicObject[]{payBill});
                            //删除付款申请单下票据的数据
                            CasHelper.removePayApplyCasDraftInfo(data, payBill);
                        }
                    }catch(Throwable e1){ e = e1; tx.markRollback(); throw e1;
                    }finally{if(tx != null){ if(e != null){ try{tx.close();}catch(Throwable e1){e.addSuppressed(e1);}} else {tx.close();}}}
                }catch(Exception e){
                    logger.error("cas invalid bill has error", e);
                    restorePayBill(data, billNo);
                    String msg = ResManager.loadKDString("%1$s：%2$s", "PayableBillInvalidService_0", "tmc-cdm-business", new Object[]{data.getString("billno"), e.getMessage()});
                    CdmCommonHelper.addOperateErrorMsg(data.getPkValue(), msg, operationResult);
                    continue;
                }
                // Runs only after the payment bill was unwound without error; it deletes this
                // bill's related entry keyed by the payment bill id.
                String sourceBillType = "cas_paybill";
                Set<DynamicObject> billSet = new HashSet<>(1);
                billSet.add(data);
                DraftHelper.updateDratBillCasEntry(billSet, sourceBillType, "delete", sourCasBillId);
            } else if (SourceEnum.APPLY.getValue().equals(data.get("source")) && EmptyUtil.isNoEmpty(sourceBillId)) {
                DynamicObject[] payBills = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
                        "id,entryentity.payable",
                        new QFilter[]{new QFilter("entryentity.id", "=", Long.valueOf(sourceBillId))});
                // If no application bill holds that entry, nothing is unwound and the bill stays
                // invalid with no error.
                if (payBills == null || payBills.length <= 0) {
                    continue;
                }
                DynamicObject payBill = payBills[0];
                try{
                    TXHandle tx = TX.requiresNew();
                    Throwable e = null;
                    try{
                        DynamicObjectCollection entryentity = payBill.getDynamicObjectCollection("entryentity");
                        // Compares each entry's primary key as a string with sourceBillId; only
                        // the matching entry has payable set to false.
                        for (int i = 0; i < entryentity.size(); i++) {
                            DynamicObject entry = entryentity.get(i);
                            String entryId = entry.getPkValue().toString();
                            if (entryId.equals(sourceBillId)) {
                                entry.set("payable", false);
                            }
                        }
                        SaveServiceHelper.save(new DynamicObject[]{ payBill});
                    }catch(Throwable e1){ e = e1; throw e1;
                    }finally{if(tx != null){ if(e != null){ try{tx.close();}catch(Throwable e1){e.addSuppressed(e1);}} else {tx.close();}}}
                }catch(Exception e){
                    logger.error("cdm_payablebill_ap_manual invalid bill has error", e);
                    restorePayBill(data, billNo);
                    String msg = ResManager.loadKDString("%1$s：%2$s", "PayableBillInvalidService_0", "tmc-cdm-business", new Object[]{data.getString("billno"), e.getMessage()});
                    CdmCommonHelper.addOperateErrorMsg(data.getPkValue(), msg, operationResult);
                }

            } else if (SourceEnum.IFM.getValue().equals(data.get("source")) && EmptyUtil.isNoEmpty(sourceBillId)) {

                // A non-empty return from the IFM status call means it failed. Unlike the CAS and
                // APPLY branches, failure here only adds an error message; restorePayBill is not
                // called.
                String failErrorMsg = DraftHelper.callIfmTransBillPayStatus(data, "A");
                if (EmptyUtil.isNoEmpty(failErrorMsg)) {
                    String msg = ResManager.loadKDString("票据“%1$s”付款处理失败：%2$s。", "PayableBillSubmitService_2", "tmc-cdm-business",
                            new Object[] { data.getString("billno"), failErrorMsg });
                    CdmCommonHelper.addOperateErrorMsg(data.getPkValue(), msg, operationResult);
                } else {
                    // 删除票据关联的付款明细
                    Set<DynamicObject> billSet = new HashSet<>(1);
                    billSet.add(data);
                    // On success the related payment entry is deleted, keyed by
                    // ifm_transhandlebill and the parsed source id.
                    DraftHelper.updateDratBillCasEntry(billSet, "ifm_transhandlebill", "delete", sourCasBillId);
                }
            }

        }


        // 回写保证金保函
        logger.info("start to update bill draftbillStatus");
        // Runs once for the bills of the batch that are still invalid after the loop above.
        DynamicObject[] invalidBills = Arrays.stream(dataEntities)
                .filter(bill -> "H".equals(bill.getString("billstatus")))
                .toArray(DynamicObject[]::new);
        if (invalidBills.length > 0) {
            updateSuretyInputInfo(invalidBills);
        }

    }

    /**
     * Surety bills are first looked up by entry.debtbillid in the invalidated bill ids, and only
     * when none match by entry.applybillid in their sourcebillid values. Matching entries are
     * re-pointed to the manual payable application bill with the same application number.
     */
    private void updateSuretyInputInfo(DynamicObject[] dataEntities) {
        Set<Long> payableBillIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getLong("id"))
                .collect(Collectors.toSet());
        // 先通过付款单ID，再通过付款申请单ID查询是否是保函和保证金单据
        QFilter debtBillIdFilter = new QFilter("entry.debtbillid", "in", payableBillIds);
        DynamicObject[] suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                "id,billno,entry,entry.debtbillno,entry.bizno,entry.applybillno,entry.applybillid,entry.debtbillid,entry.debttype",
                new QFilter[]{debtBillIdFilter});
        // The fallback query runs only when the first query found nothing.
        if (EmptyUtil.isEmpty(suretyBills)) {
            logger.info("updateSuretyInputInfo,query by sourcebillid");
            // 通过付款单的sourcebillid查询
            Set<Long> sourceBillIds = Arrays.stream(dataEntities)
                    .map(dataEntity -> dataEntity.getLong("sourcebillid"))
                    .collect(Collectors.toSet());
            QFilter filter = new QFilter("entry.applybillid", "in", sourceBillIds);
            suretyBills = TmcDataServiceHelper.load("fbd_suretybill",
                    "id,billno,entry,entry.debtbillno,entry.bizno,entry.applybillno,entry.applybillid,entry.debtbillid,entry.debttype",
                    new QFilter[]{filter});
        }
        // With no surety bill found either way, links are cancelled for all bills in the batch and
        // nothing is updated.
        if(EmptyUtil.isEmpty(suretyBills)){
            logger.info("cancelSuretiesLink start");
            SuretyHelper.cancelSuretiesLink(dataEntities);
            return;
        }
        logger.info("updateSuretyInputInfo,suretyBills.size:" + suretyBills.length
                + ",payableBillIds:" + JSON.toJSONString(payableBillIds));
        // 需要更新的保证金保函单据
        List<DynamicObject> needUpdateBills = new ArrayList<>(8);
        // Maps application bill number to its cdm_payablebill_ap_manual record, for the lookups in
        // the loop below.
        HashMap<String, DynamicObject> payableApplyBillsMap = getPayableApplyBillMap(suretyBills);

        for (DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                long applyBillId = entry.getLong("applybillid");
                String applyBillNo = entry.getString("applybillno");
                long debtbillid = entry.getLong("debtbillid");
                // An entry missing its application id or number cancels surety links for the whole
                // batch. This can happen once per such entry, and the loop then moves on.
                if (EmptyUtil.isEmpty(applyBillId) || EmptyUtil.isEmpty(applyBillNo)) {
                    logger.info("cancelSuretiesLink start");
                    // 缺少付款申请单信息时取消保证金保函关联
                    SuretyHelper.cancelSuretiesLink(dataEntities);
                    continue;
                }
                DynamicObject payableApplyBill = payableApplyBillsMap.get(applyBillNo);
                // Example: an entry with debtbillid 101 (one of the invalidated bills) and
                // applybillno "AP-01", where AP-01 loads with id 500. debtbillid becomes 500,
                // debtbillno and bizno become "AP-01", and debttype becomes
                // cdm_payablebill_ap_manual.
                if (!EmptyUtil.isEmpty(payableApplyBill) && payableBillIds.contains(debtbillid)) {
                    entry.set("debtbillid", payableApplyBill.getLong("id"));
                    entry.set("debtbillno", applyBillNo);
                    entry.set("bizno", applyBillNo);
                    entry.set("debttype", "cdm_payablebill_ap_manual");
                    // The surety bill is added once per matching entry, so it may appear more than
                    // once in the list.
                    needUpdateBills.add(suretyBill);
                }
            }
        }
        // Bill numbers are collected only for the log line.
        Set<String> suretyBillNos = needUpdateBills.stream()
                .map(bill -> bill.getString("billno"))
                .collect(Collectors.toSet());

        logger.info("needUpdateBills.size:" + needUpdateBills.size()
                + ",suretyBillNos:" + JSON.toJSONString(suretyBillNos));
        // Saves only when at least one entry was re-pointed.
        if (!EmptyUtil.isEmpty(needUpdateBills)) {
            SaveServiceHelper.save(needUpdateBills.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Collects the distinct applybillno values from all surety entries and loads id and billno of
     * cdm_payablebill_ap_manual bills with those numbers. It keys them by number; if two bills
     * share a number, the first loaded is kept.
     */
    private HashMap<String, DynamicObject> getPayableApplyBillMap(DynamicObject[] suretyBills) {
        Set<String> applyBillNoSet = new HashSet<>(8);
        for (DynamicObject suretyBill : suretyBills) {
            DynamicObjectCollection entrys = suretyBill.getDynamicObjectCollection("entry");
            Set<String> applyBillNos = entrys.stream()
                    .map(entry -> entry.getString("applybillno"))
                    .collect(Collectors.toSet());
            applyBillNoSet.addAll(applyBillNos);
        }
        QFilter billNoFilter = new QFilter("billno", "in", applyBillNoSet);
        DynamicObject[] payableApplyBills = TmcDataServiceHelper.load("cdm_payablebill_ap_manual",
                "id,billno", new QFilter[]{billNoFilter});
        HashMap<String, DynamicObject> payableApplyBillsMap = Arrays.stream(payableApplyBills)
                .collect(Collectors.toMap(payableApplyBill -> payableApplyBill.getString("billno"),
                        payableApplyBill -> payableApplyBill
                        , (first, second) -> first // 合并策略，这里保留第一个出现的值
                        , HashMap::new));
        return payableApplyBillsMap;
    }

    /**
     * 通过付款单查询原付款申请单
     */
    private DynamicObject querySourceBills(DynamicObject paybill) {
        // Returns null for an empty payment bill, and also when the conditions below are not all
        // met.
        if(EmptyUtil.isEmpty(paybill)){
            return null;
        }
        DynamicObject srcPayBill = null;
        //来源单据类型
        String sourcebilltype = paybill.getString("sourcebilltype");
        //申请组织
        DynamicObject applyorg= paybill.getDynamicObject("applyorg");
        //来源单据ID
        long sourcebillid = paybill.getLong("sourcebillid");
        // Loads the original only when the payment bill came from another cas_paybill, has an
        // apply org and has a non-zero source id. The original must also have a non-zero
        // entrustorg, so a bill without one yields null.
        if("cas_paybill".equals(sourcebilltype) && applyorg != null && sourcebillid != 0L) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("id", "=", sourcebillid),
                    new QFilter("entrustorg", "is not null", null),
                    new QFilter("entrustorg", "!=", 0)
            };
            // 付款申请单
            srcPayBill = TmcDataServiceHelper.loadSingle("cas_paybill",
                    "id,billstatus,draftbill", qFilters);
        }
        return srcPayBill;
    }

    /*
     * 异常情况下，还原单据数据
     */
    private void restorePayBill(DynamicObject data, Object billNo) {
        // Reverses the invalidation steps at the top of afterProcess. Status goes back to "A" and
        // the reason is set to a single space. For a promissory bill with a cheque, the reloaded
        // cheque returns to FILL with the invalidating user set to 0 and the date set to null.
        data.set("billstatus", "A");// 还原单据状态
        data.set("invalidreason", " ");// 作废原因
        SaveServiceHelper.save(new DynamicObject[]{data});
        if (DraftHelper.isPromissory(data.get("draftbilltype"))
            && EmptyUtil.isNoEmpty(billNo)) {
            DynamicObject cheque = (DynamicObject)billNo;
            DynamicObject newCheque = TmcDataServiceHelper.loadSingle(cheque.getPkValue(), "cdm_cheque_book");
            newCheque.set("chequestatus", ChequeStatusEnum.FILL.getValue());//设置为“填写”状态
            newCheque.set("invaliduser", 0L);//设置作废人为空
            newCheque.set("invaliddate", null);// 作废日期置空
            SaveServiceHelper.save(new DynamicObject[]{newCheque});
        }
    }
}
