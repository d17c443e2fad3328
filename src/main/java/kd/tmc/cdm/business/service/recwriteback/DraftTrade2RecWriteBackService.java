/*
 * Connects a draft-trade bill (`cdm_drafttradebill`) to the receipt write-back flow defined by the
 * abstract base class. It loads the source bill using the receipt's source id, gives back that
 * bill's currency id and the amount the receipt should collect, and adds core checks after the
 * base save and submit validation. The checks throw `KDBizException` at the first mismatch. First,
 * the receipt org must equal the source company. Then, except for discount trades, the receipt's
 * settlement draft ids must fall within the source's selected drafts, and its face-info entry
 * draft ids must match the settlement ids exactly.
 */
package kd.tmc.cdm.business.service.recwriteback;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

public class DraftTrade2RecWriteBackService extends AbstractRecBillWriteBackService {

    /**
     * Field list given to `loadSingle`; every property read below, such as `company.id`,
     * `entrys.draftbill.id`, `tradetype`, `isalldiscount` and `discount_interest`, is drawn from
     * it.
     */
    private static final String selectProps = "id,billno,currency,amount,company,entrys,entrys.draftbill,tradetype,"
        + "discount_interest,deposit,depositamount,source,deductamount,isalldiscount";

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        //cdm_drafttradebill--票据处理申请单
        DynamicObject sourceBill = TmcDataServiceHelper.loadSingle("cdm_drafttradebill", selectProps,
                new QFilter[]{new QFilter("id", "=", param.getRecBill().getSourceBillId())});
        return sourceBill;
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {

        // Returns 0 instead of null when the bill or its currency is missing.
        return Optional.ofNullable(sourceBill).map(r -> r.getDynamicObject("currency")).map(r -> r.getLong("id"))
                .orElse(0L);
    }

    // 贴现时，非全额贴现的减去贴息金额；其余取金额
    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        String tradeType = sourceBill.getString("tradetype");

        BigDecimal defVal = null;
        DraftTradeTypeEnum typeEnum = DraftTradeTypeEnum.getByValue(tradeType);
        switch (typeEnum) {
            case COLLECT:
            case REFUND:
                defVal = sourceBill.getBigDecimal("amount");
                break;
            case DISCOUNT:
                boolean isalldiscount = sourceBill.getBoolean("isalldiscount");
                // Example: an amount of 10000 with `discount_interest` 150 gives 9850 when
                // `isalldiscount` is false, and stays 10000 when it is true.
                BigDecimal subAmount = (isalldiscount ? BigDecimal.ZERO : sourceBill.getBigDecimal("discount_interest"));
                defVal = sourceBill.getBigDecimal("amount").subtract(subAmount);
                break;
            // Any other trade type falls back to the full amount, the same as `COLLECT` and
            // `REFUND`.
            default:
                defVal = sourceBill.getBigDecimal("amount");
        }

        return defVal;
    }

    @Override
    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // The base validation runs first, so its errors come before the core checks below.
        super.doSaveValidateExecute(param, sourceBill);
        //与上游业务单据的核心校验
        checkBizCoreValiNotForAudit(param,sourceBill);
    }

    @Override
    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitValidateExecute(param, sourceBill);
        //与上游业务单据的核心校验
        checkBizCoreValiNotForAudit(param,sourceBill);
    }

    /**
     * Shared by save and submit; it throws on the first rule broken and returns normally when all
     * of them pass.
     */
    private void checkBizCoreValiNotForAudit(RecBillWriteBackParam param, DynamicObject sourceBill){
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();

        //校验主体：收款人须与上游单据的资金组织一致
        long orgId = sourceBill.getLong("company.id");
        if (orgId != recBill.getOrgId()) {
            throw new KDBizException(ResManager.loadKDString("收款处理单的“收款人”与上游业务单据的“资金组织”不一致，请检查。", "DraftTrade2RecWriteBackService_1",
                    "tmc-cdm-business", new Object[0]));
        }
        String tradeType = sourceBill.getString("tradetype");
        // Discount trades stop here, after the org check, so their settlement and entry draft ids
        // are never compared.
        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
            return;//票据贴现不做票据校验
        }

        DynamicObjectCollection srcBillEntry = sourceBill.getDynamicObjectCollection("entrys");
        // Draft ids of the source's selected drafts; a draft that appears on two entries counts
        // once.
        Set<Long> srcDfaftIdSet = srcBillEntry.stream().map(r -> r.getLong("draftbill.id")).collect(Collectors.toSet());
        // A null settlement id set is treated as empty, and an empty set passes the `containsAll`
        // check below.
        Set<Long> tarHeadIdSet = Optional.ofNullable(recBill.getDraftIdSet()).orElseGet(() -> new HashSet<>(8));

        //1.校验结算号：结算号中的票据须属于上游业务单据“已选票据”范围
        if (!srcDfaftIdSet.containsAll(tarHeadIdSet)) {
            throw new KDBizException(ResManager.loadKDString("收款处理单的“结算号”中存在不属于上游业务单据“已选票据”范围的票据，请检查。"
                    , "CDM-E-063731","tmc-cdm-business",new Object[0]));
        }

        //2.校验票面信息分录数据须与结算号中的票据一致
        Set<Long> tarEntryIdSet = Optional.ofNullable(recBill.getEntryDraftIdSet()).orElseGet(() -> new HashSet<>(8));

        // Equal size together with `containsAll` means the two sets are equal. Example: settlement
        // {1,2} with entries {1,3} fails, entries {1,2} passes, and both empty passes.
        if (tarEntryIdSet.size() != tarHeadIdSet.size() || !tarEntryIdSet.containsAll(tarHeadIdSet)) {
            throw new KDBizException(ResManager.loadKDString("收款处理单的“票面信息”分录数据与上游业务单据的“已选票据”不一致，请检查。"
                    , "DraftTrade2RecWriteBackService_3","tmc-cdm-business",new Object[0]));
        }
    }
}
