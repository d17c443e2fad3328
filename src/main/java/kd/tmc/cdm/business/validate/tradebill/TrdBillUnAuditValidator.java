/*
 * Checks a batch of trade bills before un-audit and attaches error messages to any bill that may
 * not be reversed, without throwing. Each bill goes through independent rules. Its processing
 * status must be empty or failing, and no allocation entry may be linked. Downstream bills found
 * by the business-flow tracker must be only saved ones, with bank journals exempt and payment
 * bills judged by status. Failed rejected-refund or repay bills are blocked. Failed bills whose
 * draft bills still have source bills with unreturned electronic drafts get one message per such
 * source bill number.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 票据处理单 - 反审核校验
 */
public class TrdBillUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Payment-bill status codes that do not block un-audit; a paybill target whose status is
     * outside this list counts as a blocking downstream bill.
     */
    private static final List<String> PAYBILLSTATAUS = Arrays.asList("H","G");

    /**
     * 指定查询字段
     */
    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so the checks below can read these properties from the
        // loaded data entities.
        List<String> selector = super.getSelector();
        selector.add("allocbillentryid");
        selector.add("draftbilltranstatus");
        selector.add("entrys");
        selector.add("entrys.transtatus");
        selector.add("entrys.draftbill");
        selector.add("entrys.billlogid");
        selector.add("company");
        selector.add("electag");
        selector.add("isrejectrefund");
        selector.add("isrepay");
        selector.add("isdrawfail");
        return selector;
    }

    /**
     * 校验方法，支持批量
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Looked up once for the whole batch and keyed by draft bill id, it lists the source bill
        // numbers whose electronic draft has not been returned; only the failing-status check at
        // the end uses it.
        Map<Long, List<String>> noBackMap = TradeBillHelper.getNoBackElecDraftBillNoMap(dataEntity);
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();

            //处理状态非空且不是失败的单据不能反审核
            String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
            // A status of failing passes this rule in any letter case, but it is still subject to
            // the rejected-refund and unreturned-draft rules further down.
            if (StringUtils.isNotEmpty(draftBillTranStatus) && !"failing".equalsIgnoreCase(draftBillTranStatus)) {
                this.addErrorMessage(data, cdmBizResource.getTradeBillUnAuditMsg());
            }

            //已关联分配分录的票据处理单不能反审核
            Long draftEntryId = tradeBill.getLong("allocbillentryid");
            if (EmptyUtil.isNoEmpty(draftEntryId)) {
                this.addErrorMessage(data, cdmBizResource.getTraDraftAllocationCheck());
            }

            //存在非暂存的下游单据（银行日记账除外）则不允许反审；付款单仅在非赎回且状态不为H、G时不允许，只校验第一个有下游单据的实体
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("cdm_drafttradebill", new Long[]{tradeBill.getLong("id")});
            if (!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {
                for (final Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                    String entityNumber = entry.getKey();
                    final HashSet<Long> targetBillIds = entry.getValue();
                    // Only bills not in saved state are loaded, so a downstream bill that is still
                    // only saved never blocks un-audit.
                    DynamicObject[] targetBills = TmcDataServiceHelper.load(entityNumber, "billno,billstatus", new QFilter[]{
                            new QFilter("id", "in", targetBillIds), new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())});
                    String tradeTypeStr = tradeBill.getString("tradetype");
                    if (!EmptyUtil.isEmpty(targetBills) && !"cas_bankjournal".equals(entityNumber)) {
                        // For example, a non-redeem bill whose paybill targets all have a listed
                        // status passes, while a single target outside the list adds the error;
                        // for the redeem trade type, any non-saved paybill blocks.
                        if ("cas_paybill".equals(entityNumber) && !DraftTradeTypeEnum.REDEEM.getValue().equals(tradeTypeStr)) {
                            List<DynamicObject> billstatusList = Arrays.stream(targetBills).filter(e -> !PAYBILLSTATAUS.contains(e.getString("billstatus"))).collect(Collectors.toList());
                            if (EmptyUtil.isNoEmpty(billstatusList)) {
                                this.addErrorMessage(data, cdmBizResource.getTipExistTargetbill());
                            }
                        } else {
                            this.addErrorMessage(data, cdmBizResource.getTipExistTargetbill());
                        }
                        // Stops at the first entity with non-saved targets other than bank
                        // journals, even when the paybill rule added no error, so later target
                        // entities are never examined.
                        break;
                    }
                }
            }
            //拒收退票或重付且处理状态为失败时,不允许反审核
            boolean isRejectRefund = tradeBill.getBoolean("isrejectrefund");
            boolean repay = tradeBill.getBoolean("isrepay");
            // Either flag alone is enough, but only when the status equals the failing value
            // exactly.
            if ((isRejectRefund || repay) && org.apache.commons.lang3.StringUtils.equals(draftBillTranStatus,DraftTranStatusEnum.FAILING.getValue())) {
                addErrorMessage(data, ResManager.loadKDString("已失败重付或拒收退票的业务处理不能反审核", "TradeBillRejectRefundValidator_5", "tmc-cdm-business", new Object[0]));
            }

            if( DraftTranStatusEnum.FAILING.getValue().equalsIgnoreCase(draftBillTranStatus)) {
                // 关联票据存在未电票打回的源单时不能反审核
                List<String> noBackNoList = new ArrayList<>(10);
                DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                    List<String> noBackBillNoList = noBackMap.getOrDefault(draftBillId, new ArrayList<>(1));
                    noBackNoList.addAll(noBackBillNoList);
                }

                for (String noBackNo : noBackNoList) {
                    // Adds one message per collected source bill number, each naming this trade
                    // bill and that source bill.
                    this.addErrorMessage(data, ResManager.loadKDString("业务处理单%1$s关联的源单编号%2$s未操作“电票打回”，不允许业务处理单“反审核”，请先到在手票据处理打回电票后再操作。", "TrdBillUnAuditValidator_0", "tmc-cdm-business", new Object[] {tradeBill.getString("billno"), noBackNo}));
                }
            }
        }
    }
}
