/*
 * Checks each selected trade bill before a reject-refund operation and adds error messages to the
 * entity rather than throwing, so one bill can collect several messages. It checks the bill-level
 * transaction status, the draw-fail flag, and whether any entry is still eligible. For bills whose
 * source is a draft allocation it follows the allocation back to a payment bill, and for repay
 * bills sourced from cas it checks amounts. Finally it lists failing entries whose electronic
 * drafts were not sent back, using a map built once for the whole batch.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

public class TradeBillRejectRefundValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the header and entry fields that validate reads, including the entry sub-fields used
     * by the per-entry checks.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("isrepay");
        selector.add("isrepaygen");
        selector.add("source");
        selector.add("isrejectrefund");
        selector.add("sourcebillid");
        selector.add("entrys");
        selector.add("transtatus");
        selector.add("isdrawfail");
        selector.add("entrys.transtatus");
        selector.add("entrys.billamt");
        selector.add("entrys.entryisrejectrefund");
        selector.add("entrys.entryisrepay");
        selector.add("entrys.draftbill");
        selector.add("entrys.billlogid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // Built once for every entity in the batch and keyed by draft bill id, so the per-entry
        // lookups below need no further queries.
        Map<Long, List<String>> noBackMap = TradeBillHelper.getNoBackElecDraftBillNoMap(dataEntity);

        for (ExtendedDataEntity data : dataEntity) {

            DynamicObject tradeBill = data.getDataEntity();
            String tranStatus = tradeBill.getString("draftbilltranstatus");
            // The result gates the first error and also the no-send-back check at the end of the
            // loop.
            boolean haveFail = TradeBillHelper.canRepayTranStatus(tranStatus);
            if (!haveFail) {
                this.addErrorMessage(data, ResManager.loadKDString("仅允许操作票据交易状态为“交易失败”或“部分成功”的数据。", "TradeBillRejectRefundValidator_0", "tmc-cdm-business"));
            }

            boolean isdrawfail = tradeBill.getBoolean("isdrawfail");
            if (isdrawfail) {
                this.addErrorMessage(data, ResManager.loadKDString("确认失败的业务处理单不能操作拒收退票。", "TradeBillRejectRefundValidator_6", "tmc-cdm-business"));
            }
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");

            // 至少需有一条分录可以拒收退票或失败重付
            boolean validateEntryTranStatus = entries.stream().anyMatch(TradeBillHelper::canRepayOrRejectRefundDraftEntry);
            // The message is added once per bill, not per entry, and only when no entry at all
            // passes the helper's test.
            if (!validateEntryTranStatus) {
                this.addErrorMessage(data, ResManager.loadKDString("仅允许操作票据状态是“交易失败”的并且没有发生 “拒收退票”或 “失败重付”的数据。", "TradeBillRejectRefundValidator_1", "tmc-cdm-business"));
            }
            String source = tradeBill.getString("source");
            // The chain is trade bill, then its cdm_draftallocation source, then that allocation's
            // own source; the error fires only when that last id exists in cas_paybill.
            if (StringUtils.equals(source, "cdm-draftallocate")) {
                long sourceBillId = tradeBill.getLong("sourcebillid");
                if (EmptyUtil.isNoEmpty(sourceBillId)) {
                    DynamicObject allocBillDy = QueryServiceHelper.queryOne("cdm_draftallocation", "id,sourcebillid", new QFilter[]{new QFilter("id", "=", sourceBillId)});
                    long allocSouceBillId = allocBillDy.getLong("sourcebillid");
                    if (EmptyUtil.isNoEmpty(allocSouceBillId)) {
                        boolean exists = QueryServiceHelper.exists("cas_paybill", allocSouceBillId);
                        if (exists) {
                            this.addErrorMessage(data, ResManager.loadKDString("业务处理单的来源为付款单下推的票据调度，不能操作“拒收退票”。", "TradeBillRejectRefundValidator_4", "tmc-cdm-business"));
                        }
                    }

                }

            }


            boolean isRepay = tradeBill.getBoolean("isrepay");
            boolean isRepayGen = tradeBill.getBoolean("isrepaygen");
            long sourceId = tradeBill.getLong("sourcebillid");
            // Source "cas" and "cdm-draftallocate" cannot both hold, so at most one of the two
            // source-chain checks runs for a bill.
            if ((isRepay || isRepayGen) && EmptyUtil.isNoEmpty(sourceId) && StringUtils.equals(source, "cas")) {
                // 校验付款单的付款金额是否与同付款单对应的票据分录行状态为“交易成功”的分录的转让金额合计一致
                boolean isNeedCallRefund = TradeBillHelper.checkCasPayAmountAndDraftAmount(sourceId, true, tradeBill);
                if (!isNeedCallRefund) {
                    this.addErrorMessage(data, ResManager.loadKDString("对应付款单关联的所有下游背书业务处理单中，状态为交易成功的票据分录与本业务处理单中“交易成功”、“交易失败”状态的分录的“转让金额”合计与付款单的付款金额不一致，不能操作“拒收退票”。", "TradeBillRejectRefundValidator_7", "tmc-cdm-business"));
                }

            }
            // Runs only when the bill-level status passed the first check, so a bill already
            // rejected on status gets no per-draft messages.
            if (haveFail) {

                List<String> noBackElecDraft = new ArrayList<>(10);
                for (DynamicObject entry : entries) {
                    // Only entries still failing and not yet rejected or repaid contribute their
                    // draft's unreturned source numbers.
                    if (DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))
                            && !entry.getBoolean("entryisrejectrefund")
                            && !entry.getBoolean("entryisrepay")) {
                        long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                        // A draft bill missing from the map contributes nothing, because the
                        // default is an empty list.
                        List<String> noBackBillNoList = noBackMap.getOrDefault(draftBillId, new ArrayList<>(1));
                        noBackElecDraft.addAll(noBackBillNoList);
                    }
                }
                if (!EmptyUtil.isEmpty(noBackElecDraft)) {
                    for (String noBankAndFail : noBackElecDraft) {
                        // One message per source bill number: a bill whose failing entries map to
                        // three unreturned numbers gets three messages, each naming the bill
                        // number and one source number.
                        this.addErrorMessage(data, ResManager.loadKDString("业务处理单%1$s关联的源单编号%2$s未操作“电票打回”，不允许业务处理单“拒收退票”，请先到在手票据处理打回电票后再操作。", "TradeBillRejectRefundValidator_10", "tmc-cdm-business"
                                , tradeBill.getString("billno"), noBankAndFail));
                    }
                }
            }

        }

    }


}
