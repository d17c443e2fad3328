package kd.tmc.cdm.common.resource;

/** Message texts of the draft module's checks; texts with %s take the bill number. */
public class CdmBizResource {
    public String getAcceptPromiseDateCheck() {
        return "承兑保证日期必须在出票日期与到期日之间。";
    }

    public String getAmount() {
        return "票据金额不能超过票据类型规定的最大金额。";
    }

    public String getBankAccountCheck() {
        return "电子票据必须填写银行账号。";
    }

    public String getBillEledraftstatusnewValidatorMsg() {
        return "电子票据的票据状态必须为“已签收”。";
    }

    public String getBillSettlementValidatorMsg() {
        return "票据正在交易处理中，不能进行该业务。";
    }

    public String getBillTypeCheck() {
        return "本票和支票不支持付息。";
    }

    public String getCancelSameDraftBillCheck() {
        return "已存在相同票据号码的已登记票据，不允许取消完成。";
    }

    public String getCancelTipExistTargetBill() {
        return "存在有效的下游单据，不允许取消完成。";
    }

    public String getCancelTraDraftAllocationCheck() {
        return "票据调度产生的背书交易不能取消完成。";
    }

    public String getCurrencyNotEqual() {
        return "票据币别与支票簿币别不一致。";
    }

    public String getDeductAmountThanZero() {
        return "扣款金额必须大于0。";
    }

    public String getDepositAccountNonNull() {
        return "保证金账号不能为空。";
    }

    public String getDepositAmountGreaterThanAmount() {
        return "保证金金额不能大于金额。";
    }

    public String getDepositAmountGreaterThanZero() {
        return "保证金金额必须大于0。";
    }

    public String getDraftBillSubAmountWrong() {
        return "子票包金额之和必须等于拆分票据的金额。";
    }

    public String getDraftBillTranStatusWrong1() {
        return "票据交易状态必须为“交易成功”。";
    }

    public String getDraftBillTranStatusWrong2() {
        return "电子票据交易状态必须为“交易成功”且流通状态为“可流通”。";
    }

    public String getDrawerAcctDiff() {
        return "所选票据的出票人账户名称必须一致。";
    }

    public String getEleFlagValidatorMsg() {
        return "电子票据正在交易处理中，不能付息。";
    }

    public String getEqualSplitAmountWrong() {
        return "等额拆分的拆分金额必须等于所选票据金额。";
    }

    public String getEqualSplitEntrySizeWrong() {
        return "等额拆分必须有且只有两行子票包。";
    }

    public String getExistTargetBill() {
        return "单据%s存在非暂存状态的下游应收票据，不允许反审核。";
    }

    public String getExistsDraftBillNo() {
        return "票据号码已存在。";
    }

    public String getInPoolChangeBankAccountCheck() {
        return "已入池的票据不能修改银行账号。";
    }

    public String getIssueGradeExpireDateCheck() {
        return "出票人评级到期日不能早于出票日期。";
    }

    public String getIssuePromiseDateCheck() {
        return "出票保证日期必须在出票日期与到期日之间。";
    }

    public String getLockAmountTradeCheck() {
        return "票据存在锁定金额，不能进行该业务。";
    }

    public String getMustInputAccepterAccount() {
        return "电子票据必须填写承兑人账号。";
    }

    public String getMustInputAccepterBankNo() {
        return "承兑行行号必须填写。";
    }

    public String getMustInputDrawerBankNo() {
        return "出票行行号必须填写。";
    }

    public String getMustInputReceiverBankNo() {
        return "收款行行号必须填写。";
    }

    public String getNoReFund() {
        return "没有可退票的付款单。";
    }

    public String getNobatchReFund() {
        return "收款单产生的票据不支持批量退票。";
    }

    public String getOppaccname() {
        return "电子票据的对方户名不能为空。";
    }

    public String getPBTradeDraftBillStatusRemitCheck() {
        return "票据状态必须为“已登记”。";
    }

    public String getPBTradeRemitCheck() {
        return "票据已结清，不能进行该业务。";
    }

    public String getPITradeDraftBillStatusRemitCheck() {
        return "票据交易状态必须为“交易成功”且票据状态为“已登记”。";
    }

    public String getPITradeDraftBillStatusRemitCheck1() {
        return "电子票据交易状态必须为“交易成功”、流通状态为“可流通”且票据状态为“已登记”。";
    }

    public String getPayStatausCheck() {
        return "源付款单尚未审核，不能保存。";
    }

    public String getPayableBillTradeCheck() {
        return "票据已关联未付款的付款单，不能进行该业务。";
    }

    public String getPromiseGradeExpireDateCheck() {
        return "承兑人评级到期日不能早于出票日期。";
    }

    public String getRbDraftBillExpiredateCheck() {
        return "到期日超过了票据类型允许的最大到期日。";
    }

    public String getRbSecondbillCheck() {
        return "该票据可能是背书转入的票据，请补充背书信息。";
    }

    public String getRbTradeCompanyCheck() {
        return "所选票据的公司必须一致。";
    }

    public String getRbTradeCurrencyCheck() {
        return "所选票据的币别必须一致。";
    }

    public String getRbTradeDraftbillTypeCheck() {
        return "所选票据的票据类型必须一致。";
    }

    public String getRbTradeStausCheck() {
        return "单据状态必须为“已审核”。";
    }

    public String getRbTradeUnauditCheck() {
        return "单据编号为%s的单据为背书单据，不允许反审核。";
    }

    public String getSamePayBill() {
        return "批量退票时，所有票据必须由同一张付款单生成。";
    }

    public String getSettlementTypeBusinessCheckAndBank() {
        return "商业承兑汇票或银行承兑汇票必须填写承兑日期。";
    }

    public String getSplitBillCheck() {
        return "票据池拆分产生的票据不允许反审核。";
    }

    public String getSubAmountWrong() {
        return "子票包金额不能大于票据金额。";
    }

    public String getSubEndFlagIsNumberWrong() {
        return "子票区间结束标识必须为非负整数。";
    }

    public String getSubEndFlagWrong() {
        return "子票区间结束标识不能为0。";
    }

    public String getSubStartFlagIsNumberWrong() {
        return "子票区间开始标识必须为非负整数。";
    }

    public String getSubStartFlagWrong() {
        return "子票区间开始标识不能为0。";
    }

    public String getTipAccepterNameDiff() {
        return "所选票据的承兑人必须一致。";
    }

    public String getTipCompanyDiff() {
        return "所选票据的公司必须一致。";
    }

    public String getTipCurrencyDiff() {
        return "所选票据的币别必须一致。";
    }

    public String getTipExistTargetbill() {
        return "存在有效的下游单据，不允许反审核。";
    }

    public String getTipNewBizHappen() {
        return "票据已发生新业务，不允许取消完成。";
    }

    public String getTipPayerShortEd() {
        return "被背书人不能为空。";
    }

    public String getTipRecDrafts() {
        return "该收款单已生成应收票据，不能重复生成。";
    }

    public String getTraDraftAllocationCheck() {
        return "已关联票据调度的业务处理单不能反审核。";
    }

    public String getTradeBillUnAuditMsg() {
        return "票据交易状态不为空且不为“交易失败”的业务处理单不允许反审核。";
    }

    public String getTradeBillUnAuditMsgForPay() {
        return "票据交易状态不为空且不为“交易失败”的应付票据不允许反审核。";
    }

    /** Message for a bill occupied by a document of the given entity; %s takes the bill number. */
    public String getOccupyMessageTipBySourceType(String sourceType) {
        String source;
        if ("cdm_drafttradebill".equals(sourceType)) {
            source = "业务处理单";
        } else if ("cdm_draftallocation".equals(sourceType)) {
            source = "票据调度单";
        } else {
            source = sourceType == null ? "其他单据" : sourceType;
        }
        return "票据%s已被" + source + "占用，不能进行该业务。";
    }
}
