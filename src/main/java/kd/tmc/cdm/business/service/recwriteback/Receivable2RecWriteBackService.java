/*
 * Connects a receivable bill (`cdm_receivablebill`) to the same receipt write-back flow. It loads
 * the bill by the receipt's source id, gives back its currency id and its full amount, and after
 * the base save and submit validation runs its own checks. The receipt org must equal the bill's
 * company. The receipt's settlement draft id set and its entry draft id set must each hold exactly
 * one id, the receivable bill's own.
 */
package kd.tmc.cdm.business.service.recwriteback;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

public class Receivable2RecWriteBackService extends AbstractRecBillWriteBackService {
    /**
     * Only the fields read below; `company` supplies `company.id` for the org check.
     */
    private static final String selectProps = "id,billno,currency,amount,company";

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        //应收票据管理：cdm_receivablebill
        DynamicObject sourceBill = TmcDataServiceHelper.loadSingle("cdm_receivablebill", selectProps,
                new QFilter[]{new QFilter("id", "=", param.getRecBill().getSourceBillId())});
        return sourceBill;
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {

        // Returns 0 instead of null when the bill or its currency is missing.
        return Optional.ofNullable(sourceBill).map(r -> r.getDynamicObject("currency")).map(r -> r.getLong("id"))
            .orElse(0L);
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill){
        // The full amount, with no deductions, unlike the discount case for draft trades.
        return sourceBill.getBigDecimal("amount");
    }

    @Override
    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // The base validation runs first, so its errors come before the core checks.
        super.doSaveValidateExecute(param, sourceBill);
        //与上游业务单据的核心校验
        checkBizCoreValiRecNotForAudit(param,sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitValidateExecute(param, sourceBill);
        //与上游业务单据的核心校验
        checkBizCoreValiRecNotForAudit(param,sourceBill);
    }

    /**
     * Shared by save and submit; it throws on the first rule broken.
     */
    private void checkBizCoreValiRecNotForAudit(RecBillWriteBackParam param, DynamicObject sourceBill){
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();

        //校验主体：收款人须与上游单据的资金组织一致
        long orgId = sourceBill.getLong("company.id");

        if (orgId != recBill.getOrgId()) {
            throw new KDBizException(ResManager.loadKDString("收款处理单的“收款人”与上游业务单据的“资金组织”不一致，请检查。", "Receivable2RecWriteBackService_1",
                    "tmc-cdm-business", new Object[0]));
        }
        // The receivable bill's own id is the one draft id the receipt may reference.
        long srcBillId=sourceBill.getLong("id");
        Set<Long> tarHeadIdSet = Optional.ofNullable(recBill.getDraftIdSet()).orElseGet(() -> new HashSet<>(8));
        // The set must be exactly {`srcBillId`}. Example: with `srcBillId` 5, {5} passes, while
        // {5,6} or a null (empty) set fails, so an empty set is rejected here, unlike the
        // draft-trade check.
        if (tarHeadIdSet.size() != 1 || !tarHeadIdSet.contains(srcBillId)) {
            throw new KDBizException(ResManager.loadKDString("收款处理单的“结算号”与上游业务单据的“票据id”不一致，请检查。", "Receivable2RecWriteBackService_2",
                    "tmc-cdm-business", new Object[0]));
        }

        Set<Long> tarEntryIdSet = Optional.ofNullable(recBill.getEntryDraftIdSet()).orElseGet(() -> new HashSet<>(8));
        // The same one-element rule applies to the face-info entry draft ids.
        if (tarEntryIdSet.size() != 1 || !tarEntryIdSet.contains(srcBillId)) {
            throw new KDBizException(ResManager.loadKDString("收款处理单的“票面信息”分录数据与上游业务单据的“票据id”不一致，请检查。"
                    , "Receivable2RecWriteBackService_3","tmc-cdm-business",new Object[0]));
        }
    }
}
