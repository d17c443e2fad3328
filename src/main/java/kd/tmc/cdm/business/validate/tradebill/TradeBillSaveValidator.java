/*
 * Validates trade-processing bills (业务处理单) on save, one extended data entity at a time, reading
 * the fields that getSelector adds to the load list. validate first runs checks common to every
 * bill: confirmation failure, missing drafts, one draft type, company and currency, and bill-log
 * state. It then branches on tradetype into rules for payoff, refund, split, pay-interest, redeem,
 * discount, collect, endorse and pledge, several of which query the database. checkBillAmt and
 * checkNoSplitBillAmt are the shared amount checks called from those branches. Problems are
 * recorded with addErrorMessage so one bill can collect many messages, except a bill with no
 * draft, which throws and stops the whole batch.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.helper.TradeBillHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.errorcode.DraftBillErrorCode;
import kd.tmc.cdm.common.exception.CdmException;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单保存校验器
 */
public class TradeBillSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list so every property read in validate is loaded on the data
     * entity; dotted names such as depositentry.dpbillno pull fields of the deposit entry rows.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("source");
        selector.add("tradetype");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsor");
        selector.add("sourcebillid");

        selector.add("bankacct");
        selector.add("deposit");// 保证金
        selector.add("depositaccount");// 保证金账号
        selector.add("depositamount");// 保证金金额
        selector.add("pledgeenddate");// 质押截止日期
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        // 保证金抵扣字段
        selector.add("depositdeduct");
        selector.add("deductamount");

        selector.add("amount");
        selector.add("amount");
        // 付息
        selector.add("payinteramount_bank");
        selector.add("owndiscountinterest");
        selector.add("payinterestamount");
        selector.add("discount_interest");
        // 收付类型
        selector.add("rptype");
        selector.add("poundage");// 手续费金额
        selector.add("discamt");// 贴现收款金额
        selector.add("bankacct");// 银行账户
        // 拆分
        selector.add("isequalsplit");// 是否等额拆分
        selector.add("billamt");// 转让金额
        selector.add("billlogid");// 票据日志id
        selector.add("isdrawfail");//是否票据确认失败
        selector.add("isrejectrefundgen");//是否拒绝退票
        // 保证金抵扣字段
        selector.add("depositentry.dpbillno");// 票据编号
        selector.add("depositentry.dpdeductamount");// 抵扣金额
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");
        selector.add("depositentry.revenueway");
        selector.add("deducttype");// 抵扣方式
        selector.add("depositentry.dinterestamount");// 计息金额
        selector.add("isrepaygen");//是否垫付收款单生成
        return selector;
    }

    /**
     * Checks each entity on its own; each continue below ends the checks for the current bill
     * only, while the CdmException for missing drafts leaves the loop and abandons the remaining
     * entities as well.
     */
    public void validate( ExtendedDataEntity[] dataEntity ) throws KDBizException {
        DraftBillErrorCode draftBillErrorCode = new DraftBillErrorCode();
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            // A bill already marked as confirmation failed gets an error, but validation goes on
            // so its other problems are reported in the same pass.
            boolean isDrawFail = tradeBill.getBoolean("isdrawfail");
            if (isDrawFail){
                this.addErrorMessage(data, ResManager.loadKDString("已经确认失败的业务处理单不允许操作“保存”。","CdmBizResource_126_2", "tmc-cdm-common",new Object[0]));
            }
            String tradeType = tradeBill.getString("tradetype");
            String rpType = tradeBill.getString("rptype");
            // 缺少票据时直接中断
            if (EmptyUtil.isEmpty(entrys) || entrys.stream().anyMatch(e -> null == e.getDynamicObject("draftbill"))) {
                throw new CdmException(draftBillErrorCode.ERRORMISSDRAFT());
            }

            // 校验当前勾选的票据“票据类型”是否全部一致
            Set<Long> draftTypeIdSet = entrys.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
                    .map(e -> e.getDynamicObject("draftbill").getDynamicObject("draftbilltype").getLong("id"))
                    .collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(draftTypeIdSet) && draftTypeIdSet.size() > 1){
                this.addErrorMessage(data, ResManager.loadKDString("所选票据的“票据类型”不一致，请重新选择。", "CdmBizResource_123_1", "tmc-cdm-common",new Object[0]));
                continue;
            }

            // 判定票据日志是否已确认失败或已删除
            Set<Long> draftBillLogIdSet = entrys.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(e.getLong("billlogid")))
                    .map(e -> e.getLong("billlogid")).collect(Collectors.toSet());

            if (EmptyUtil.isNoEmpty(draftBillLogIdSet)){
                DynamicObjectCollection hasDrawFailLogColl = QueryServiceHelper.query("cdm_draftbill_log", String.join(",", "id", "deleteflag", "specialflag"),
                        new QFilter[]{new QFilter("id", "in", draftBillLogIdSet)});

                // One pass over the queried logs sets both flags; the loop breaks once both are
                // true because the flags only ever turn on, so later rows cannot change the
                // result.
                boolean hasSpecialFlagLogs = false;
                boolean hasDeleteLogs = false;
                for (DynamicObject log : hasDrawFailLogColl) {
                    if (!hasSpecialFlagLogs && "B".equals(log.getString("specialflag"))) {
                        hasSpecialFlagLogs = true;
                    }
                    if (!hasDeleteLogs && "1".equals(log.getString("deleteflag"))) {
                        hasDeleteLogs = true;
                    }
                    if (hasSpecialFlagLogs && hasDeleteLogs) {
                        break; // 一次遍历中完成
                    }
                }

                // Any returned log whose specialflag is "B" fails the whole bill, whichever row
                // the log belongs to.
                if (hasSpecialFlagLogs){
                    this.addErrorMessage(data, ResManager.loadKDString("票据日志已经确认失败，不允许操作。","CdmBizResource_126_3", "tmc-cdm-common",new Object[0]));
                }
                String source = tradeBill.getString("source");
                boolean isrepaygen = tradeBill.getBoolean("isrepaygen");// 是否垫付收款单生成
                // The missing-log error applies only to endorsements whose source is cas, compared
                // ignoring case, that were not generated from an advance-payment receipt; one log
                // with deleteflag "1" is enough to raise it.
                if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) && "cas".equalsIgnoreCase(source) && !isrepaygen&& hasDeleteLogs){
                    this.addErrorMessage(data, ResManager.loadKDString("不存在有效的票据日志，不能确认背书。","TradeBillSaveValidator_0", "tmc-cdm-business",new Object[0]));
                }
            }

            // Acceptor names are gathered from every row; for payoff bills two or more distinct
            // names are rejected, so all drafts paid off together must share one acceptor.
            Set<String> accepterNameSet = entrys.stream().map(e -> {
                DynamicObject draftBillDy = e.getDynamicObject("draftbill");
                return draftBillDy.getString("acceptername");
            }).collect(Collectors.toSet());
            // 承兑人
            if (Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue()) && accepterNameSet.size() > 1) {
                this.addErrorMessage(data, cdmBizResource.getTipAccepterNameDiff());
            }

            // 出票账号 & 保证金账号
            if (tradeBill.getBoolean("deposit") && Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue())) {
                Set<String> draweracctSet = entrys.stream().map(e -> {
                    DynamicObject draftBillDy = e.getDynamicObject("draftbill");
                    return draftBillDy.getString("draweraccountname");
                }).collect(Collectors.toSet());
                // 出票人账户名称
                if (draweracctSet.size() > 1) {
                    this.addErrorMessage(data, cdmBizResource.getDrawerAcctDiff());
                }

            }
            // 我方单位需一致
            Set<Object> companyIds = new HashSet<>();
            entrys.stream().filter(o1 -> !EmptyUtil.isEmpty(o1.getDynamicObject("draftbill"))).forEach(v ->
                    companyIds.add(v.getDynamicObject("draftbill").getDynamicObject("company").getPkValue())
            );
            // 我方单位
            if (companyIds.size() > 1) {
                this.addErrorMessage(data, cdmBizResource.getTipCompanyDiff());
            }

            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                // 保证金
                if (tradeBill.getBoolean("deposit")) {
                    // 保证金账号
                    if (Objects.isNull(tradeBill.get("depositaccount"))) {
                        this.addErrorMessage(data, cdmBizResource.getDepositAccountNonNull());
                    }
                    // 保证金金额
                    BigDecimal depositAmount = tradeBill.getBigDecimal("depositamount");
                    if (depositAmount.compareTo(BigDecimal.ZERO) <= 0) { // 保证金金额必须大于0
                        this.addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanZero());
                    }
                    if (depositAmount.compareTo(tradeBill.getBigDecimal("amount")) > 0) { // 保证金金额不能大于金额
                        this.addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanAmount());
                    }
                }
            } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                // paybillIds accumulates every cas_paybill id linked to any selected draft, so
                // that after the loop a batch refund can be held to one payment bill.
                Set<Long> paybillIds = new HashSet<>(0);

                Set<Long> draftIdSet = entrys.stream().map(item -> {
                    DynamicObject draftBill = item.getDynamicObject("draftbill");
                    return draftBill.getLong("id");
                }).collect(Collectors.toSet());
                // Loads the payable-bill rows of the selected drafts, restricted to rptype
                // paybill, with their related cas bill entries; grouping by id gathers every
                // returned row of one draft into a list.
                DynamicObjectCollection draftBillArr = QueryServiceHelper.query("cdm_payablebill", "id,releatedcasbillentrys,"
                        + "releatedcasbillentrys.rel_billtype," +
                        "releatedcasbillentrys.rel_billno," +
                        "releatedcasbillentrys.rel_billid," +
                        "releatedcasbillentrys.rel_bizdate," +
                        "releatedcasbillentrys.rel_billamount," +
                        "releatedcasbillentrys.rel_isrefuse," +
                        "releatedcasbillentrys.rel_modifytime," +
                        "releatedcasbillentrys.rel_createtime", new QFilter[]{new QFilter("id", "in", draftIdSet), new QFilter("rptype", "=", "paybill")});
                Map<Long,List<DynamicObject>> idAndDyMap = draftBillArr.stream().collect(Collectors.groupingBy(e->e.getLong("id")));
                entrys.stream().map(item -> {
                    DynamicObject draftBill = item.getDynamicObject("draftbill");
                    return draftBill.getLong("id");
                }).forEach(draftBillId -> {
                    // 校验单据是否存在
                    List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                    // The refundable test runs only when the bill's rptype is paybill; for other
                    // values only the batch rules after the loop apply.
                    if (EmptyUtil.isNoEmpty(rpType) && rpType.equals("paybill")){
                        List<DynamicObject> casReleatedList = idAndDyMap.get(draftBillId);
                        Set<Long> notRefuseCasIdSet = new HashSet<>(16);
                            // releatedcasbillentrys read from the first row serves as a
                            // has-related-entries test; only when it is non-empty are the related
                            // rows filtered down to cas_paybill entries not marked refused.
                            long releatedcasbillentrys = casReleatedList.get(0).getLong("releatedcasbillentrys");
                            if (EmptyUtil.isNoEmpty(releatedcasbillentrys)){
                                notRefuseCasIdSet = casReleatedList.stream()
                                        .filter(e -> !e.getBoolean("releatedcasbillentrys.rel_isrefuse") && "cas_paybill".equals(e.getString("releatedcasbillentrys.rel_billtype")))
                                        .map(e -> e.getLong("releatedcasbillentrys.rel_billid")).collect(Collectors.toSet());
                            }

                            // 校验可退付款单
                        if (tBillIds.size() < 1 || (EmptyUtil.isNoEmpty(releatedcasbillentrys) && EmptyUtil.isEmpty(notRefuseCasIdSet))) {
                            this.addErrorMessage(data, cdmBizResource.getNoReFund());
                        }
                    }

                    paybillIds.addAll(tBillIds);
                });
                // 批量操作票据时，付款单不唯一
                if (entrys.size() > 1 && paybillIds.size() > 1) {
                    this.addErrorMessage(data, cdmBizResource.getSamePayBill());
                }
                // 批量操作票据时，收付类型不能为收款单
                if (entrys.size() > 1 && "receivebill".equals(rpType)) {
                    this.addErrorMessage(data, cdmBizResource.getNobatchReFund());
                }

            } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {//票据拆分：子票包金额之和须等于拆分票据金额
                // Splitting uses only the first selected entry's draft, and its amount is read
                // fresh from cdm_draftbillf7, so the check compares against the stored amount
                // rather than the value on the form.
                DynamicObjectCollection subentrys = tradeBill.getDynamicObjectCollection("subentrys");
                DynamicObjectCollection selectEntrys = tradeBill.getDynamicObjectCollection("entrys");
                DynamicObject draftDy = selectEntrys.get(0).getDynamicObject("draftbill");
                //根据选中的流水单据找到子票据包管理中单据
                long draftId = draftDy.getLong("id");

                //查询子票据包明细中各子包的金额
                DynamicObject draftBillDyDbNew = QueryServiceHelper.queryOne("cdm_draftbillf7",
                        String.join(",",
                                "id",
                                "standardbillamount",
                                "subbillrange",
                                "amount",
                                "availableamount",
                                "subbillendflag",
                                "subbillstartflag",
                                "subbillquantity",
                                "supperbillamount"),
                        new QFilter[]{new QFilter("id", "=", draftId)});

                //校验在子票据包明细中各子包的金额未被调整
                BigDecimal selectSubAmount = draftBillDyDbNew.getBigDecimal("amount");
                // Sums e_subbillamount over all split rows; e.g. a stored amount of 100 with sub
                // rows 60 and 40 passes, while rows 60 and 30 total 90 and are rejected.
                BigDecimal subAmountAll = new BigDecimal(BigInteger.ZERO);
                //校验拆分录中各子包的金额相加和否等于当前选中票据的相加后的金额
                for (DynamicObject subEntry : subentrys) {
                    subAmountAll = subAmountAll.add(subEntry.getBigDecimal("e_subbillamount"));
                }
                if (selectSubAmount.compareTo(subAmountAll) != 0) {
                    this.addErrorMessage(data, cdmBizResource.getDraftBillSubAmountWrong());
                }
                //等额拆分要校验各个子包金额
                boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
                if (isEqualSplit) {
                    // Equal split needs exactly two sub rows, and the second row's amount must
                    // equal the billamt of the first selected entry; e.g. billamt 30 with rows 70
                    // and 30 passes, rows 60 and 40 fail.
                    if (EmptyUtil.isEmpty(subentrys) || subentrys.size() != 2) {
                        this.addErrorMessage(data, cdmBizResource.getEqualSplitEntrySizeWrong());
                    } else {
                        BigDecimal splitAmount = subentrys.get(1).getBigDecimal("e_subbillamount");
                        BigDecimal billAmount = selectEntrys.get(0).getBigDecimal("billamt");
                        if (billAmount.compareTo(splitAmount) != 0) {
                            this.addErrorMessage(data, cdmBizResource.getEqualSplitAmountWrong());
                        }
                    }
                }
            }

            // 币种需一致
            Set<Object> currencyIds = new HashSet<>();
            entrys.stream().filter(o1 -> !EmptyUtil.isEmpty(o1.getDynamicObject("draftbill")))
                    .forEach(v -> currencyIds
                            .add(v.getDynamicObject("draftbill")
                                    .getDynamicObject("currency").getPkValue()));
            if (currencyIds.size() > 1) {
                this.addErrorMessage(data, cdmBizResource.getTipCurrencyDiff());
            }
            // Pay-interest resolves union numbers for both the accepting institution recbody and
            // the bank account's opening bank, first through bd_finorginfo and then bd_bebank, and
            // requires both to be non-empty.
            if (tradeType.equals(DraftTradeTypeEnum.PAYINTEREST.getValue())) {
                DynamicObject bankAccount = tradeBill.getDynamicObject("bankaccount");
                // 受理机构
                DynamicObject recbody = tradeBill.getDynamicObject("recbody");
                String recBodyUionNum = "";
                String bankAccUionNum = "";
                // Without a bank account the rest of the pay-interest checks cannot run, so
                // continue ends validation of this bill after this one error.
                if (null == bankAccount) {
                    this.addErrorMessage(data, ResManager.loadKDString("请填写银行账号！", "CdmBizResource_123", "tmc-cdm-common", new Object[]{}));
                    continue;
                }
                DynamicObject bankAccBebank = bankAccount.getDynamicObject("bank");// 开户行
                // 查询受理机构与开户行的金融机构信息
                Set<Long> pkIds = new HashSet<>();
                if (null != recbody) {
                    pkIds.add(recbody.getLong("id"));
                }
                pkIds.add(bankAccBebank.getLong("id"));
                List<Long> bebankIdList = new ArrayList<>(2);

                // dataToBebankMap ties each financial-org id to its bebank id, so after the second
                // load each union number can be traced back to recbody or to the account's bank.
                Map<Long, Long> dataToBebankMap = new HashMap<>(2);
                Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_finorginfo",
                        "id,bebank,union_number", new QFilter[]{new QFilter("id", "in", pkIds)});
                DynamicObject recbodyObject = null == recbody ? null : map.get(recbody.getLong("id"));
                DynamicObject bankAccObject = map.get(bankAccBebank.getLong("id"));
                // 受理机构 => 行名行号
                if (EmptyUtil.isNoEmpty(recbodyObject)) {
                    DynamicObject recBebank = recbodyObject.getDynamicObject("bebank");
                    // A financial org that was found but has no bebank gets its own message; an
                    // org missing from the load adds nothing here and is caught by the empty
                    // union-number check below.
                    if (EmptyUtil.isEmpty(recBebank)) {
                        this.addErrorMessage(data, ResManager.loadKDString("受理机构的行名行号不能为空，请维护。", "CdmBizResource_104_1", "tmc-cdm-common", new Object[]{}));
                    } else {
                        Long recbebankId = recBebank.getLong("id");
                        bebankIdList.add(recbebankId);
                        dataToBebankMap.put(recbody.getLong("id"), recbebankId);
                    }
                }

                // 银行账户 -> 开户行 -> 行名行号
                if (EmptyUtil.isNoEmpty(bankAccObject)) {
                    DynamicObject accBebank = bankAccObject.getDynamicObject("bebank");
                    if (EmptyUtil.isEmpty(accBebank)) {
                        this.addErrorMessage(data, ResManager.loadKDString("银行账户开户行的行名行号不能为空，请维护。", "CdmBizResource_104_2", "tmc-cdm-common", new Object[]{}));
                    } else {
                        Long bebankId = accBebank.getLong("id");
                        bebankIdList.add(bebankId);
                        dataToBebankMap.put(bankAccBebank.getLong("id"), bebankId);
                    }
                }

                // 整合后，再次查询获取union_number
                Map<Object, DynamicObject> bebankMap = BusinessDataServiceHelper.loadFromCache("bd_bebank",
                        "id,union_number",
                        new QFilter[]{new QFilter("id", "in", bebankIdList)});

                // bank account 开户行 行名行号 union_number
                Long bankAccBebankId = dataToBebankMap.get(bankAccBebank.getLong("id"));
                // recbody 行名行号 union_number
                Long recBebankId = null == recbody ? null : dataToBebankMap.get(recbody.getLong("id"));
                DynamicObject accbakbebankObject = bebankMap.get(bankAccBebankId); // 开户行 银行联行号
                DynamicObject recbebankObject = bebankMap.get(recBebankId);// 行名行号
                if (EmptyUtil.isNoEmpty(accbakbebankObject)) {
                    bankAccUionNum = accbakbebankObject.getString("union_number");
                }
                if (EmptyUtil.isNoEmpty(recbebankObject)) {
                    recBodyUionNum = recbebankObject.getString("union_number");
                }
                // Either union number left empty, whatever the earlier cause, produces this single
                // message.
                if (EmptyUtil.isEmpty(recBodyUionNum) || EmptyUtil.isEmpty(bankAccUionNum)) {
                    this.addErrorMessage(data, ResManager.loadKDString("受理机构或者银行账户开户行的联行号为空。", "CdmBizResource_105", "tmc-cdm-common", new Object[]{}));
                }
                //付息时实付贴现利息不能小于等于0
                BigDecimal discount_interest = tradeBill.getBigDecimal("discount_interest");
                // The actual discount interest paid must be strictly positive; zero is rejected
                // along with negatives.
                if (discount_interest.compareTo(new BigDecimal(BigInteger.ZERO)) <= 0){
                    this.addErrorMessage(data, ResManager.loadKDString("实付贴现利息金额只能大于零。", "CdmBizResource_168", "tmc-cdm-common", new Object[]{}));
                }
                // 校验付息金额不超过可用金额
                checkBillAmt(DraftTradeTypeEnum.PAYINTEREST.getValue(),entrys,tradeBill.getLong("id"),data);
            }
            // 校验兑付金额不超过可用金额
            if ( DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                checkBillAmt(tradeType,entrys,tradeBill.getLong("id"),data);
            }

            // For discount, collect and payoff the fee may not exceed the total; the comparison
            // uses compareTo, and a null fee or amount skips the check.
            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())
                    || tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue())
                    || tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {
                BigDecimal poundage = tradeBill.getBigDecimal("poundage");
                BigDecimal amount = tradeBill.getBigDecimal("amount");
                if (poundage != null && amount != null && poundage.compareTo(amount) > 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-common", new Object[]{}));
                }
            }

            // 贴现金额必须大于0
            if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
                BigDecimal discamt = tradeBill.getBigDecimal("discamt");
                // A null discount receipt amount is treated the same as a non-positive one.
                if (discamt == null || discamt.floatValue() <= 0) {
                    this.addErrorMessage(data, ResManager.loadKDString("贴现收款金额必须大于0。", "CdmBizResource_78", "tmc-cdm-common", new Object[]{}));
                }
            }

            // 背书、贴现、质押时不可拆分票据，校验转让金额
            if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) || DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                checkNoSplitBillAmt(entrys, data);
            }

        }
    }

    /**
     * 按交易类型校验转让金额不超过票据可用金额
     *
     * @param tradeType
     * @param entrys
     * @param tradeBillId
     * @param data
     */
    private void checkBillAmt(String tradeType,DynamicObjectCollection entrys,Long tradeBillId, ExtendedDataEntity data){
        // 查询数据库
        Set<Long> draftBillIds = entrys.stream().map(s -> s.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        Map<Long, BigDecimal> amountMap = TradeBillAmountHelper.getTradeAmountByTradeType(tradeType,draftBillIds,tradeBillId);

        // 遍历校验
        for (DynamicObject entry : entrys) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            long draftBillId = draftBill.getLong("id");
            BigDecimal draftBillAmount = draftBill.getBigDecimal("amount");
            BigDecimal billAmt = entry.getBigDecimal("billamt");
            // Drafts absent from the map count as zero. A row fails when billamt plus the stored
            // amount exceeds the draft's amount; e.g. amount 100, stored 60, billamt 50 gives 110
            // > 100, and the message reports the row's seq and 100 − 60 = 40 available.
            BigDecimal dataBaseBillAmt = amountMap.getOrDefault(draftBillId, BigDecimal.ZERO);
            if(billAmt.add(dataBaseBillAmt).compareTo(draftBillAmount) > 0){
                // 序号取自表体
                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType))
                    this.addErrorMessage(data, ResManager.loadKDString("序号%1$s票据的买方付息可用金额为“%2$s”，转让金额须在可用金额范围内。",
                            "CDM-E-477368", "tmc-cdm-business",
                            new Object[]{entry.get("seq"),draftBillAmount.subtract(dataBaseBillAmt)}));
                else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType))
                    this.addErrorMessage(data, ResManager.loadKDString("序号%1$s票据的票据兑付可用金额为“%2$s”，“转让金额”须在可用金额范围内。",
                            "CDM-E-477369", "tmc-cdm-business",
                            new Object[]{entry.get("seq"), draftBillAmount.subtract(dataBaseBillAmt)}));
            }
        }
    }

    /**
     * 校验不可拆分票据转让金额是否与票面金额相同
     * @param entrys
     * @param data
     */
    private void checkNoSplitBillAmt(DynamicObjectCollection entrys, ExtendedDataEntity data) {
        // The helper returns the offending bill numbers as one string; an empty result means every
        // row passed and nothing is added.
        String errorBillNos = TradeBillHelper.getNoSplitAmtErrorBillNos(entrys);
        if (!EmptyUtil.isNoEmpty(errorBillNos)) {
            return ;
        }
        // The collected bill numbers fill the %1$s slot of this message template.
        String tipNoSplit = "票据号“%1$s”为不可拆分票据，转让金额必须与子票包金额（票面金额）保持一致。";
        this.addErrorMessage(data, ResManager.loadKDString(tipNoSplit, "CDM-E-851704", "tmc-cdm-business", new Object[]{errorBillNos}));
    }
}
