/*
 * Message texts of the draft module's checks, each passed through ResManager; texts with %s take
 * the bill number.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Supplies the texts that the draft module's checks show, each built by ResManager.loadKDString
 * from a Chinese default text, a key and the resource group tmc-cdm-business. The plain getters
 * use keys CdmBizResource_0 to CdmBizResource_65 in declaration order, and
 * getOccupyMessageTipBySourceType uses 66 to 69, so each key appears once. The class has no
 * fields, so any instance serves and the getters can be called in any order. Nothing is cached
 * here: every call asks ResManager again.
 */
public class CdmBizResource {
    /**
     * Rule behind this text: the acceptance guarantee date must lie between the issue date and the
     * due date.
     */
    public String getAcceptPromiseDateCheck() {
        return ResManager.loadKDString("承兑保证日期必须在出票日期与到期日之间。", "CdmBizResource_0", "tmc-cdm-business");
    }

    /**
     * Used when the draft amount exceeds the maximum that its draft type allows.
     */
    public String getAmount() {
        return ResManager.loadKDString("票据金额不能超过票据类型规定的最大金额。", "CdmBizResource_1", "tmc-cdm-business");
    }

    public String getBankAccountCheck() {
        return ResManager.loadKDString("电子票据必须填写银行账号。", "CdmBizResource_2", "tmc-cdm-business");
    }

    /**
     * Rule: an electronic draft's status must be signed-for before the business can go on.
     */
    public String getBillEledraftstatusnewValidatorMsg() {
        return ResManager.loadKDString("电子票据的票据状态必须为“已签收”。", "CdmBizResource_3", "tmc-cdm-business");
    }

    /**
     * Shown when a draft is still being processed in a trade, so no other business may start on
     * it.
     */
    public String getBillSettlementValidatorMsg() {
        return ResManager.loadKDString("票据正在交易处理中，不能进行该业务。", "CdmBizResource_4", "tmc-cdm-business");
    }

    /**
     * Promissory notes and cheques cannot take an interest payment; only the other draft types
     * can.
     */
    public String getBillTypeCheck() {
        return ResManager.loadKDString("本票和支票不支持付息。", "CdmBizResource_5", "tmc-cdm-business");
    }

    /**
     * Undoing completion is refused while a registered draft with the same draft number already
     * exists.
     */
    public String getCancelSameDraftBillCheck() {
        return ResManager.loadKDString("已存在相同票据号码的已登记票据，不允许取消完成。", "CdmBizResource_6", "tmc-cdm-business");
    }

    public String getCancelTipExistTargetBill() {
        return ResManager.loadKDString("存在有效的下游单据，不允许取消完成。", "CdmBizResource_7", "tmc-cdm-business");
    }

    public String getCancelTraDraftAllocationCheck() {
        return ResManager.loadKDString("票据调度产生的背书交易不能取消完成。", "CdmBizResource_8", "tmc-cdm-business");
    }

    /**
     * The draft's currency must match the chequebook's currency.
     */
    public String getCurrencyNotEqual() {
        return ResManager.loadKDString("票据币别与支票簿币别不一致。", "CdmBizResource_9", "tmc-cdm-business");
    }

    public String getDeductAmountThanZero() {
        return ResManager.loadKDString("扣款金额必须大于0。", "CdmBizResource_10", "tmc-cdm-business");
    }

    public String getDepositAccountNonNull() {
        return ResManager.loadKDString("保证金账号不能为空。", "CdmBizResource_11", "tmc-cdm-business");
    }

    public String getDepositAmountGreaterThanAmount() {
        return ResManager.loadKDString("保证金金额不能大于金额。", "CdmBizResource_12", "tmc-cdm-business");
    }

    public String getDepositAmountGreaterThanZero() {
        return ResManager.loadKDString("保证金金额必须大于0。", "CdmBizResource_13", "tmc-cdm-business");
    }

    /**
     * The sub-ticket packages must add up exactly to the split draft's amount, e.g. a 100 draft
     * split into 60 and 40.
     */
    public String getDraftBillSubAmountWrong() {
        return ResManager.loadKDString("子票包金额之和必须等于拆分票据的金额。", "CdmBizResource_14", "tmc-cdm-business");
    }

    /**
     * Paper drafts need only trade status success; the electronic text in
     * getDraftBillTranStatusWrong2 also needs the circulation status circulable.
     */
    public String getDraftBillTranStatusWrong1() {
        return ResManager.loadKDString("票据交易状态必须为“交易成功”。", "CdmBizResource_15", "tmc-cdm-business");
    }

    public String getDraftBillTranStatusWrong2() {
        return ResManager.loadKDString("电子票据交易状态必须为“交易成功”且流通状态为“可流通”。", "CdmBizResource_16", "tmc-cdm-business");
    }

    public String getDrawerAcctDiff() {
        return ResManager.loadKDString("所选票据的出票人账户名称必须一致。", "CdmBizResource_17", "tmc-cdm-business");
    }

    public String getEleFlagValidatorMsg() {
        return ResManager.loadKDString("电子票据正在交易处理中，不能付息。", "CdmBizResource_18", "tmc-cdm-business");
    }

    public String getEqualSplitAmountWrong() {
        return ResManager.loadKDString("等额拆分的拆分金额必须等于所选票据金额。", "CdmBizResource_19", "tmc-cdm-business");
    }

    /**
     * An equal split needs exactly two sub-package rows, and getEqualSplitAmountWrong requires the
     * split amount to equal the selected draft's amount.
     */
    public String getEqualSplitEntrySizeWrong() {
        return ResManager.loadKDString("等额拆分必须有且只有两行子票包。", "CdmBizResource_20", "tmc-cdm-business");
    }

    /**
     * Unaudit is refused when a downstream receivable draft exists that is not in the
     * temporary-saved state.
     */
    public String getExistTargetBill() {
        return ResManager.loadKDString("单据%s存在非暂存状态的下游应收票据，不允许反审核。", "CdmBizResource_21", "tmc-cdm-business");
    }

    public String getExistsDraftBillNo() {
        return ResManager.loadKDString("票据号码已存在。", "CdmBizResource_22", "tmc-cdm-business");
    }

    public String getInPoolChangeBankAccountCheck() {
        return ResManager.loadKDString("已入池的票据不能修改银行账号。", "CdmBizResource_23", "tmc-cdm-business");
    }

    public String getIssueGradeExpireDateCheck() {
        return ResManager.loadKDString("出票人评级到期日不能早于出票日期。", "CdmBizResource_24", "tmc-cdm-business");
    }

    public String getIssuePromiseDateCheck() {
        return ResManager.loadKDString("出票保证日期必须在出票日期与到期日之间。", "CdmBizResource_25", "tmc-cdm-business");
    }

    public String getLockAmountTradeCheck() {
        return ResManager.loadKDString("票据存在锁定金额，不能进行该业务。", "CdmBizResource_26", "tmc-cdm-business");
    }

    public String getMustInputAccepterAccount() {
        return ResManager.loadKDString("电子票据必须填写承兑人账号。", "CdmBizResource_27", "tmc-cdm-business");
    }

    public String getMustInputAccepterBankNo() {
        return ResManager.loadKDString("承兑行行号必须填写。", "CdmBizResource_28", "tmc-cdm-business");
    }

    public String getMustInputDrawerBankNo() {
        return ResManager.loadKDString("出票行行号必须填写。", "CdmBizResource_29", "tmc-cdm-business");
    }

    public String getMustInputReceiverBankNo() {
        return ResManager.loadKDString("收款行行号必须填写。", "CdmBizResource_30", "tmc-cdm-business");
    }

    public String getNoReFund() {
        return ResManager.loadKDString("没有可退票的付款单。", "CdmBizResource_31", "tmc-cdm-business");
    }

    public String getNobatchReFund() {
        return ResManager.loadKDString("收款单产生的票据不支持批量退票。", "CdmBizResource_32", "tmc-cdm-business");
    }

    /**
     * AllocationJobsTest expects this text when an in-company endorsee has no account and the
     * endorse save fails.
     */
    public String getOppaccname() {
        return ResManager.loadKDString("电子票据的对方户名不能为空。", "CdmBizResource_33", "tmc-cdm-business");
    }

    public String getPBTradeDraftBillStatusRemitCheck() {
        return ResManager.loadKDString("票据状态必须为“已登记”。", "CdmBizResource_34", "tmc-cdm-business");
    }

    public String getPBTradeRemitCheck() {
        return ResManager.loadKDString("票据已结清，不能进行该业务。", "CdmBizResource_35", "tmc-cdm-business");
    }

    public String getPITradeDraftBillStatusRemitCheck() {
        return ResManager.loadKDString("票据交易状态必须为“交易成功”且票据状态为“已登记”。", "CdmBizResource_36", "tmc-cdm-business");
    }

    public String getPITradeDraftBillStatusRemitCheck1() {
        return ResManager.loadKDString("电子票据交易状态必须为“交易成功”、流通状态为“可流通”且票据状态为“已登记”。", "CdmBizResource_37", "tmc-cdm-business");
    }

    public String getPayStatausCheck() {
        return ResManager.loadKDString("源付款单尚未审核，不能保存。", "CdmBizResource_38", "tmc-cdm-business");
    }

    public String getPayableBillTradeCheck() {
        return ResManager.loadKDString("票据已关联未付款的付款单，不能进行该业务。", "CdmBizResource_39", "tmc-cdm-business");
    }

    public String getPromiseGradeExpireDateCheck() {
        return ResManager.loadKDString("承兑人评级到期日不能早于出票日期。", "CdmBizResource_40", "tmc-cdm-business");
    }

    public String getRbDraftBillExpiredateCheck() {
        return ResManager.loadKDString("到期日超过了票据类型允许的最大到期日。", "CdmBizResource_41", "tmc-cdm-business");
    }

    public String getRbSecondbillCheck() {
        return ResManager.loadKDString("该票据可能是背书转入的票据，请补充背书信息。", "CdmBizResource_42", "tmc-cdm-business");
    }

    /**
     * Same Chinese text as getTipCompanyDiff but under its own key, so the two can be translated
     * differently.
     */
    public String getRbTradeCompanyCheck() {
        return ResManager.loadKDString("所选票据的公司必须一致。", "CdmBizResource_43", "tmc-cdm-business");
    }

    /**
     * Same Chinese text as getTipCurrencyDiff, under its own key CdmBizResource_44.
     */
    public String getRbTradeCurrencyCheck() {
        return ResManager.loadKDString("所选票据的币别必须一致。", "CdmBizResource_44", "tmc-cdm-business");
    }

    public String getRbTradeDraftbillTypeCheck() {
        return ResManager.loadKDString("所选票据的票据类型必须一致。", "CdmBizResource_45", "tmc-cdm-business");
    }

    public String getRbTradeStausCheck() {
        return ResManager.loadKDString("单据状态必须为“已审核”。", "CdmBizResource_46", "tmc-cdm-business");
    }

    /**
     * The %s names the endorsement bill whose unaudit is refused.
     */
    public String getRbTradeUnauditCheck() {
        return ResManager.loadKDString("单据编号为%s的单据为背书单据，不允许反审核。", "CdmBizResource_47", "tmc-cdm-business");
    }

    public String getSamePayBill() {
        return ResManager.loadKDString("批量退票时，所有票据必须由同一张付款单生成。", "CdmBizResource_48", "tmc-cdm-business");
    }

    public String getSettlementTypeBusinessCheckAndBank() {
        return ResManager.loadKDString("商业承兑汇票或银行承兑汇票必须填写承兑日期。", "CdmBizResource_49", "tmc-cdm-business");
    }

    public String getSplitBillCheck() {
        return ResManager.loadKDString("票据池拆分产生的票据不允许反审核。", "CdmBizResource_50", "tmc-cdm-business");
    }

    public String getSubAmountWrong() {
        return ResManager.loadKDString("子票包金额不能大于票据金额。", "CdmBizResource_51", "tmc-cdm-business");
    }

    /**
     * Start and end flags of a sub-ticket range must be non-negative integers and may not be 0;
     * the IsNumber texts cover the first rule, the others the second.
     */
    public String getSubEndFlagIsNumberWrong() {
        return ResManager.loadKDString("子票区间结束标识必须为非负整数。", "CdmBizResource_52", "tmc-cdm-business");
    }

    public String getSubEndFlagWrong() {
        return ResManager.loadKDString("子票区间结束标识不能为0。", "CdmBizResource_53", "tmc-cdm-business");
    }

    public String getSubStartFlagIsNumberWrong() {
        return ResManager.loadKDString("子票区间开始标识必须为非负整数。", "CdmBizResource_54", "tmc-cdm-business");
    }

    public String getSubStartFlagWrong() {
        return ResManager.loadKDString("子票区间开始标识不能为0。", "CdmBizResource_55", "tmc-cdm-business");
    }

    public String getTipAccepterNameDiff() {
        return ResManager.loadKDString("所选票据的承兑人必须一致。", "CdmBizResource_56", "tmc-cdm-business");
    }

    public String getTipCompanyDiff() {
        return ResManager.loadKDString("所选票据的公司必须一致。", "CdmBizResource_57", "tmc-cdm-business");
    }

    public String getTipCurrencyDiff() {
        return ResManager.loadKDString("所选票据的币别必须一致。", "CdmBizResource_58", "tmc-cdm-business");
    }

    public String getTipExistTargetbill() {
        return ResManager.loadKDString("存在有效的下游单据，不允许反审核。", "CdmBizResource_59", "tmc-cdm-business");
    }

    public String getTipNewBizHappen() {
        return ResManager.loadKDString("票据已发生新业务，不允许取消完成。", "CdmBizResource_60", "tmc-cdm-business");
    }

    public String getTipPayerShortEd() {
        return ResManager.loadKDString("被背书人不能为空。", "CdmBizResource_61", "tmc-cdm-business");
    }

    public String getTipRecDrafts() {
        return ResManager.loadKDString("该收款单已生成应收票据，不能重复生成。", "CdmBizResource_62", "tmc-cdm-business");
    }

    public String getTraDraftAllocationCheck() {
        return ResManager.loadKDString("已关联票据调度的业务处理单不能反审核。", "CdmBizResource_63", "tmc-cdm-business");
    }

    /**
     * Unaudit is refused while a draft's trade status is set and is not failed;
     * getTradeBillUnAuditMsgForPay says the same for a payable draft.
     */
    public String getTradeBillUnAuditMsg() {
        return ResManager.loadKDString("票据交易状态不为空且不为“交易失败”的业务处理单不允许反审核。", "CdmBizResource_64", "tmc-cdm-business");
    }

    public String getTradeBillUnAuditMsgForPay() {
        return ResManager.loadKDString("票据交易状态不为空且不为“交易失败”的应付票据不允许反审核。", "CdmBizResource_65", "tmc-cdm-business");
    }

    /** Message for a bill occupied by a document of the given entity; %s takes the bill number. */
    public String getOccupyMessageTipBySourceType(String sourceType) {
        // Chooses the document name for the template's second %s; e.g. cdm_draftallocation yields
        // 票据%s已被票据调度单占用，不能进行该业务。, which the caller then formats with the bill number.
        String source;
        // Only the two draft entities get a localized name: trade bills (key 66) and allocations
        // (key 67).
        if ("cdm_drafttradebill".equals(sourceType)) {
            source = ResManager.loadKDString("业务处理单", "CdmBizResource_66", "tmc-cdm-business");
        } else if ("cdm_draftallocation".equals(sourceType)) {
            source = ResManager.loadKDString("票据调度单", "CdmBizResource_67", "tmc-cdm-business");
        } else {
            // A null type reads as other documents (key 68); any other non-null entity name is
            // inserted as it stands, e.g. x_bill shows as x_bill.
            source = sourceType == null ? ResManager.loadKDString("其他单据", "CdmBizResource_68", "tmc-cdm-business") : sourceType;
        }
        // The first %s stays in the text for the caller's bill number.
        return String.format(ResManager.loadKDString("票据%s已被%s占用，不能进行该业务。", "CdmBizResource_69", "tmc-cdm-business"), "%s", source);
    }
}
