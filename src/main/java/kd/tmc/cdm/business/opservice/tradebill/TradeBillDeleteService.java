/*
 * Deletes trade bills and undoes what they set up elsewhere. process first hands back draft locks:
 * it transfers them for bills in the change group, releases them for the rest, and checks both
 * result lists for failures. It then restores super draft bills and the originals of reject-refund
 * and fail-repay generated bills. For every other bill, it reverts the linked cas_paybill status
 * and updates that pay bill's draft entries. afterProcess deletes the BOTP tracker rows that name
 * each deleted bill as target. Lock handling comes first, so its failure check runs before any pay
 * bill is touched.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.helper.TradeBillHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.constant.BFRow;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillDeleteService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillDeleteService.class);

    @Override
    public List<String> getSelector() {
        // Extends the base selector with the entry, source and generated-bill flags that process
        // reads, including isrepaygen, isrejectrefundgen and isdrawfail.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("sourcebillid");
        selector.add("source");
        selector.add("tradetype");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("sourcebilltype");
        selector.add("isrejectrefundgen");
        selector.add("billno");
        selector.add("entryisrejectrefund");
        selector.add("entryisrepay");
        selector.add("isrepaygen");
        selector.add("sourcebillentryid");
        selector.add("isdrawfail");
        selector.add("changeflag");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //锁定票据的释放
        List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(dataEntities);
        if (EmptyUtil.isNoEmpty(changeLockInfoList)) {
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().transfer(changeLockInfoList, true);
            LockDraftHelper.checkHasFail(lockResultList);
        }

        // Bills outside the change group get release info instead of a transfer; both result lists
        // go through the same failure check.
        List<DynamicObject> notChangeTradeBillS = LockDraftHelper.getNotChangeTradeBills(dataEntities);
        if (EmptyUtil.isNoEmpty(notChangeTradeBillS)) {
            List<DraftLockInfo> releaseInfoList = LockDraftHelper.getReleaseInfo(notChangeTradeBillS);
            if (EmptyUtil.isNoEmpty(releaseInfoList)) {
                List<LockResult> releaseResultList = DraftLockServiceFactory.getService().lock(releaseInfoList,true);
                LockDraftHelper.checkHasFail(releaseResultList);
            }
        }

        TradeBillHelper.handleSupperDraftBill(dataEntities);
        //处理勾"拒付退款生成单据"标识的单据
        kd.tmc.cdm.common.helper.TradeBillHelper.processRejectRefundGenBill(dataEntities);
        //统一处理-勾"失败重付生成单据"标识-还原原业务
        kd.tmc.cdm.common.helper.TradeBillHelper.processFailRepayGenBill(dataEntities);
        //反写资金协同的状态
        for (DynamicObject tradebill : dataEntities) {
            // 跳过系统生成的失败重付和拒付退款生成的票据
            boolean isRePaygen = tradebill.getBoolean("isrepaygen");
            boolean isRejectRefundgen = tradebill.getBoolean("isrejectrefundgen");
            // Generated bills skip the pay bill write-back; the two helper calls above receive all
            // bills, these included.
            if (isRePaygen || isRejectRefundgen) {
                continue;
            }
            Long sourcebillId = tradebill.getLong("sourcebillid");

            // 未关联资金协同时，查找选择了背书票据的付款单
            String source = tradebill.getString("source");
            // Falls back to a pay bill that selected these endorsed drafts whenever the bill is
            // not from CAS or has no source id. For example, a CAS bill with sourcebillid 0 still
            // looks one up, while a CAS bill with a real id keeps that id. A found id string
            // replaces sourcebillId.
            if (!SourceEnum.CAS.getValue().equals(source) || null == sourcebillId || sourcebillId == 0) {
                String sourcePayBillId = DraftHelper.checkReleatedByPayBillSelectEndorseBill(tradebill);
                if (EmptyUtil.isNoEmpty(sourcePayBillId)) {
                    sourcebillId = Long.parseLong(sourcePayBillId);
                }
            }
            if (EmptyUtil.isNoEmpty(sourcebillId)) {
                boolean isDrawFail = tradebill.getBoolean("isdrawfail");
                // The pay bill status is reverted in a separate requiresNew transaction before its
                // draft entries are updated below.
                writePayBillStatus(sourcebillId, isDrawFail);
                //查询资金协同单信息
                Set<Long> draftBillSet = tradebill.getDynamicObjectCollection("entrys").stream()
                        .map(e -> e.getDynamicObject("draftbill")
                                .getLong("id")).collect(Collectors.toSet());
                //查询已加入协同单的数据，再更新其票据分录
                Set<DynamicObject> payBillDatas = DraftHelper.getPayBillDatas(draftBillSet, sourcebillId, false, true);
                // Draft ids from all entries were gathered into a set, so a draft on two entries
                // is looked up once. Only the pay bill objects that updateDratBillCasEntry returns
                // for the delete action are saved, and only when there is at least one.
                Set<DynamicObject> needUpdatePayBillDySet = DraftHelper
                        .updateDratBillCasEntry(payBillDatas, "cas_paybill",
                                "delete", sourcebillId);

                if (EmptyUtil.isNoEmpty(needUpdatePayBillDySet)) {
                    SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
                }
            }
        }

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        for (DynamicObject tradebill : dataEntities) {
            Long pkValue = (Long) tradebill.getPkValue();
            // Only bills that still have linked bills get their tracker rows removed; the others
            // skip the SQL delete.
            List<BFRow> linkedBill = BotpHelper.getLinkedBill(pkValue, true);
            if (linkedBill.size() > 0) {
                deleteRation(String.valueOf(pkValue));
            }
        }
    }

    /**
     * Removes every T_BOTP_BillTracker row whose FTBillId is the given id, on the basedata route,
     * inside a TX.requiresNew transaction. The id string is bound as a BIGINT parameter, and being
     * public static, the method can be called without a service instance.
     */
    public static void deleteRation(String tBillId) {
        // 删除目标单的单据追踪关系
        List<SqlParameter> params = new ArrayList<>();
        String sBuilder = "delete from T_BOTP_BillTracker where FTBillId= ?";
        params.add(new SqlParameter(":FTBillId", Types.BIGINT, tBillId));
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.basedata, sBuilder, params.toArray(new SqlParameter[params.size()]));
        }

    }

    /**
     * Loads the pay bill by id and acts on its billstatus. J becomes audited, together with a J
     * source pay bill found by querySourceBills, and both are saved in one call. D runs cancelpay
     * with isfrombill and fromdraw set to y, then is set to audited and saved. Any other status,
     * or a missing bill, changes nothing. All of it runs in one TX.requiresNew transaction.
     */
    private void writePayBillStatus(Long sourceBillId, boolean isDrawFail) {
        // 若查到的源单为付款申请单，那么需找到付款申请单对应的源单据一起处理
        try (TXHandle tx = TX.requiresNew()) {
            List<DynamicObject> paybills = new ArrayList<>();
            try {
                DynamicObject[] sourcePayBills = BusinessDataServiceHelper.load("cas_paybill",
                        "id,billstatus,sourcebillid,sourcebilltype,applyorg,entrustorg",
                        new QFilter("id", "=", sourceBillId).toArray());
                if (sourcePayBills.length > 0) {
                    DynamicObject sourcePayBill = sourcePayBills[0];
                    if (Objects.equals(sourcePayBill.getString("billstatus"), "J")) {
                        sourcePayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                        paybills.add(sourcePayBill);
                        // 查询源单，做同样的处理
                        DynamicObject srcPaybill = querySourceBills(sourcePayBill);
                        // The source pay bill is only reverted when it is also in status J;
                        // otherwise only the loaded bill is saved.
                        if (null != srcPaybill && "J".equals(srcPaybill.getString("billstatus"))) {
                            srcPaybill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                            paybills.add(srcPaybill);
                        }
                        SaveServiceHelper.save(paybills.toArray(new DynamicObject[0]));
                    } else if (Objects.equals(sourcePayBill.getString("billstatus"), "D")) {//状态为D时自动取消付款一次
                        logger.info("cancelpay  srcPaybill:" + sourceBillId);
                        OperateOption create = OperateOption.create();
                        create.setVariableValue("isfrombill", "y");
                        create.setVariableValue("fromdraw", "y");
                        TmcOperateServiceHelper.execOperate("cancelpay", "cas_paybill",
                                new Object[]{sourceBillId}, create);
                        sourcePayBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
                        SaveServiceHelper.save(new DynamicObject[]{sourcePayBill});
                    }
                }
            } catch (Exception e1) {
                // Marks the new transaction for rollback so saves already made in it do not
                // commit, then rethrows to the caller.
                tx.markRollback();
                throw e1;
            }
        }
    }

    /**
     * 查询付款申请单关联的源单
     *
     * @param paybill
     */
    private DynamicObject querySourceBills(DynamicObject paybill) {
        // Returns null unless the bill names cas_paybill as source type, has an applyorg and has a
        // non-zero sourcebillid. The source is then loaded with only id and billstatus, and only
        // if its entrustorg is set and non-zero; otherwise the result is null.
        if (EmptyUtil.isEmpty(paybill)) {
            return null;
        }

        DynamicObject srcPayBill = null;
        String sourcebilltype = paybill.getString("sourcebilltype");
        DynamicObject applyorg = paybill.getDynamicObject("applyorg");
        long sourcebillid = paybill.getLong("sourcebillid");
        if ("cas_paybill".equals(sourcebilltype) && applyorg != null && sourcebillid != 0) {
            QFilter[] qFilters = {new QFilter("id", "=", sourcebillid),
                    new QFilter("entrustorg", "is not null", null),
                    new QFilter("entrustorg", "!=", 0)};
            srcPayBill = TmcDataServiceHelper.loadSingle("cas_paybill", "id,billstatus", qFilters);
        }
        return srcPayBill;
    }
}
