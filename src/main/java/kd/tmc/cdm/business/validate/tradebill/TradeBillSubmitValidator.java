/*
 * Checks draft trade bills at submit time and records each broken rule with addErrorMessage, so
 * one submission reports all its problems together. getSelector lists the properties the framework
 * loads for the bill, and validate reads those properties. validate first runs shared checks: the
 * confirmed-failure flag, electronic draft status, a single draft type, bill log state, and one
 * company and one currency. It then branches on tradetype for endorse, payoff, refund, split,
 * redeem, pledge, discount and collect rules. Refund uses validateOtherBill, pay-interest and
 * redeem use checkBillAmt, and endorse, discount and pledge use checkNoSplitBillAmt. Only a
 * missing draft selection throws, which ends the whole batch.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.errorcode.DraftBillErrorCode;
import kd.tmc.cdm.common.exception.CdmException;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Errors are attached to the ExtendedDataEntity they belong to and are not thrown, so the other
 * bills in the same call are still checked.
 */
public class TradeBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's selector list with every header, entry and nested property read
        // below, such as the depositentry paths and entrys.electag, so that these values are
        // loaded on the data entity before validate runs.
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("source");
        selector.add("tradetype");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsor");
        selector.add("tradetype");
        selector.add("bankacct");
        selector.add("deposit");
        selector.add("depositaccount");
        selector.add("depositamount");
        selector.add("pledgeenddate");
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("subentrys");
        selector.add("e_subbillamount");
        selector.add("amount");
        selector.add("amount");
        selector.add("refunddesc");
        selector.add("pledgeebase");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("beendorsortext");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("discount_interest");
        selector.add("payinteramount_bank");
        selector.add("owndiscountinterest");
        selector.add("payinterestamount");
        selector.add("ispaybyagree");
        selector.add("rptype");
        selector.add("poundage");
        selector.add("discamt");
        selector.add("bankacct");
        selector.add("isequalsplit");
        selector.add("billamt");
        selector.add("billlogid");
        selector.add("invctype");
        selector.add("invcno");
        selector.add("invccode");
        selector.add("invcchkno");
        selector.add("invcdate");
        selector.add("invcamt");
        selector.add("isrejectrefundgen");
        selector.add("depositentry.dpbillno");
        selector.add("depositentry.dpdeductamount");
        selector.add("depositentry.dpbillnos_tag");
        selector.add("depositentry.dpbillnos");
        selector.add("depositentry.revenueway");
        selector.add("deducttype");
        selector.add("depositentry.dinterestamount");
        selector.add("isdrawfail");
        selector.add("amount");
        selector.add("sourcebillid");
        selector.add("oppaccname");
        selector.add("isrepaygen");
        selector.add("entrys.electag");
        selector.add("entrys.eledraftstatusnew");
        return selector;
    }

    /**
     * Bills are checked one after another and independently. A failed rule adds a message and does
     * not stop later checks, except that an empty draft selection throws a CdmException and ends
     * the loop for all remaining bills.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Supplies the localized error texts used below; one instance of each is built per call
        // and reused for every bill.
        DraftBillErrorCode draftBillErrorCode = new DraftBillErrorCode();
        CdmBizResource cdmBizResource = new CdmBizResource();
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();

            // 已确认失败的业务处理单不允许提交
            boolean isDrawFail = tradeBill.getBoolean("isdrawfail") ;
            // The bill is flagged here but not skipped, so every later check still runs and can
            // add more messages.
            if(isDrawFail){
                addErrorMessage(data,ResManager.loadKDString("已经确认失败的业务处理单不允许操作“提交”。","CdmBizResource_126_1", "tmc-cdm-common"));
            }
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            String tradeType = tradeBill.getString("tradetype");
            String rpType = tradeBill.getString("rptype");

            // 当提交电票为是时，仅电票状态为“已收票”时才允许票据解付；
            if (Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue())){
                // Keeps entries whose draft is electronic (electag true) and whose
                // eledraftstatusnew differs from the CS03 value; any such entry blocks payoff.
                List<DynamicObject> dynamicObjectList = entrys.stream().filter(e -> null != e.getDynamicObject("draftbill") && e.getDynamicObject("draftbill").getBoolean("electag") && !e.getDynamicObject("draftbill").get("eledraftstatusnew").equals(EleDraftNoteStatusEnum.CS03.getValue())).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(dynamicObjectList)) {
                    // Joins the numbers of the offending drafts into one text such as "A1, A2", so
                    // a single message names them all; null numbers are dropped before joining.
                    String draftbill = dynamicObjectList.stream().map(obj -> obj.getDynamicObject("draftbill").getString("draftbillno")).filter(Objects::nonNull).collect(Collectors.joining(", "));
                    String msg = ResManager.loadKDString("票据号码 “%s” 当提交电票为“是”时，仅电票状态为“已收票”时才允许票据解付。", "CdmBizResource_83_2", "tmc-cdm-common", draftbill);
                    addErrorMessage(data, msg);
                }
            }

            // An empty entry list, or any entry whose draftbill is null, counts as no draft
            // selected and throws.
            if (EmptyUtil.isEmpty(entrys) || entrys.stream().anyMatch(e -> null == e.getDynamicObject("draftbill"))) {
                throw new CdmException(draftBillErrorCode.ERRORMISSDRAFT());
            }

            //选择的票据类型保持一致
            Set<Long> draftTypeIdSet = entrys.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill")))
                    .map(e -> e.getDynamicObject("draftbill").getDynamicObject("draftbilltype").getLong("id"))
                    .collect(Collectors.toSet());
            // The type ids come only from entries that have a draft. When the drafts have more
            // than one type, the else branch with all remaining checks is skipped, so this bill
            // reports only the type message.
            if (EmptyUtil.isNoEmpty(draftTypeIdSet) && draftTypeIdSet.size() > 1) {
                addErrorMessage(data, ResManager.loadKDString("所选票据的“票据类型”不一致，请重新选择。", "CdmBizResource_123_1", "tmc-cdm-common"));
            } else {
                //票据日志已经是确认失败的，不允许操作
                Set<Long> draftBillLogIdSet = entrys.stream().filter(e -> EmptyUtil.isNoEmpty(e.getLong("billlogid")))
                        .map(e -> e.getLong("billlogid"))
                        .collect(Collectors.toSet());
                // The entry billlogid values are collected with empty ones skipped, and
                // cdm_draftbill_log is queried only when at least one id remains.
                if (EmptyUtil.isNoEmpty(draftBillLogIdSet)) {
                    DynamicObjectCollection hasDrawFailLogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,deleteflag,specialflag",
                            new QFilter[]{new QFilter("id", "in", draftBillLogIdSet)});
                    // 确认失败的日志特殊标记（specialflag）为B，删除标记（deleteflag）为1
                    boolean hasSpecialFlagLogs = false;//是否存在特殊标记为B的业务处理日志
                    boolean hasDeleteLogs = false;//是否存在删除标记为1的业务处理日志
                    // Scans the logs once and sets each flag on its first match. It stops as soon
                    // as both flags are set. For example, logs (specialflag B, deleteflag 0)
                    // followed by (A, 1) set both flags and end the loop.
                    for (DynamicObject log : hasDrawFailLogColl) {
                        if (!hasSpecialFlagLogs && "B".equals(log.getString("specialflag"))) {
                            hasSpecialFlagLogs = true;
                        }
                        if (!hasDeleteLogs && "1".equals(log.getString("deleteflag"))) {
                            hasDeleteLogs = true;
                        }
                        if(hasSpecialFlagLogs && hasDeleteLogs){
                            break;
                        }
                    }
                    // A single failed log among the selected entries is enough to reject the whole
                    // bill.
                    if (hasSpecialFlagLogs) {
                        addErrorMessage(data, ResManager.loadKDString("票据日志已经确认失败，不允许操作。", "CdmBizResource_126_3", "tmc-cdm-common"));
                    }
                    // Only endorsements whose source is cas and which are not repayment-generated
                    // are stopped by a deleted log.
                    String source = tradeBill.getString("source");
                    boolean isrepaygen = tradeBill.getBoolean("isrepaygen");
                    //上游为资金付款单的背书，存在已删除的票据日志时不允许确认背书
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) && "cas".equalsIgnoreCase(source) &&
                            !isrepaygen && hasDeleteLogs) {
                        addErrorMessage(data, ResManager.loadKDString("不存在有效的票据日志，不能确认背书。", "TradeBillSaveValidator_0", "tmc-cdm-business"));
                    }
                }


                // Collects the distinct acceptor names of all drafts. For payoff, two drafts with
                // different acceptor names give a set of size 2 and an error, so the drafts of one
                // payoff bill share one acceptor.
                Set<String> accepterNameSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getString("acceptername")).collect(Collectors.toSet());
                if (Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue()) && accepterNameSet.size() > 1) {
                    addErrorMessage(data, cdmBizResource.getTipAccepterNameDiff());
                }


                //提交-选择保证金时，所选票据的出票人账户名称须一致
                if (tradeBill.getBoolean("deposit") && Objects.equals(tradeType, DraftTradeTypeEnum.PAYOFF.getValue())) {
                    // Runs only for a payoff that uses a deposit; every selected draft must have
                    // the same drawer account name.
                    Set<String> draweracctSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getString("draweraccountname")).collect(Collectors.toSet());
                    if (draweracctSet.size() > 1) {
                        addErrorMessage(data, cdmBizResource.getDrawerAcctDiff());
                    }
                }

                //提交-多张票据选择，公司
                Set<Object> companyIds = new HashSet<>();
                // Gathers the primary key of each draft's company and skips entries without a
                // draft. More than one key means the selection mixes companies.
                entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill")))
                        .forEach(v -> companyIds.add(v.getDynamicObject("draftbill").getDynamicObject("company").getPkValue()));
                if (companyIds.size() > 1) {
                    addErrorMessage(data, cdmBizResource.getTipCompanyDiff());
                }
                //提交-（√）背书时单据行对方单位必录
                String payeeType = tradeBill.getString("payeetypetext");
                // Only one of the following trade-type branches runs. The endorse branch compares
                // against the literal "endorse", while the other branches use DraftTradeTypeEnum
                // values.
                if ("endorse".equals(tradeType)) {
                    // An endorsement needs a counterparty: the free text beendorsortext when
                    // payeetypetext is "other", otherwise the beendorsor reference. Both checks
                    // use the same message.
                    if ("other".equals(payeeType) && StringUtils.isEmpty(tradeBill.getString("beendorsortext"))) {
                        addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
                    }
                    if (!"other".equals(payeeType) && StringUtils.isEmpty(tradeBill.getString("beendorsor"))) {
                        addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
                    }
                    //校验对方户名
                    String msgErr = TradeBillHelper.checkOppAccName(cdmBizResource, tradeBill);
                    if (EmptyUtil.isNoEmpty(msgErr)) {
                        addErrorMessage(data, msgErr);
                    }
                } else if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                    //提交-界面控制（√）当选择保证金时，保证金账户非空、保证金金额大于0、保证金金额小于合计金额；
                    if (tradeBill.getBoolean("deposit")) {
                        // Deposit rules: the account must be set, and the amount must be above
                        // zero and not above the bill total. For example, a total of 1000 with a
                        // deposit of 1000 passes, and a deposit of 1000.01 fails the last check.
                        if (Objects.isNull(tradeBill.get("depositaccount"))) {
                            addErrorMessage(data, cdmBizResource.getDepositAccountNonNull());
                        }
                        BigDecimal depositAmount = tradeBill.getBigDecimal("depositamount");
                        if (depositAmount.compareTo(BigDecimal.ZERO) <= 0) {
                            addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanZero());
                        }

                        if (depositAmount.compareTo(tradeBill.getBigDecimal("amount")) > 0) {
                            addErrorMessage(data, cdmBizResource.getDepositAmountGreaterThanAmount());
                        }
                    }

                    // 当选择票据抵扣时，抵扣金额必须大于0
                    if(tradeBill.getBoolean("depositdeduct")){
                        // The deduction amount must be strictly positive, so a zero value fails as
                        // well.
                        BigDecimal deductamount = tradeBill.getBigDecimal("deductamount");
                        if (deductamount.compareTo(BigDecimal.ZERO) <= 0) {
                            addErrorMessage(data, cdmBizResource.getDeductAmountThanZero());
                        }
                    }

                } else if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)) {
                    // A refund must carry a reason text. An empty value is reported, and the later
                    // refund checks still run.
                    String refunddesc = tradeBill.getString("refunddesc");
                    if (EmptyUtil.isEmpty(refunddesc)) {
                        addErrorMessage(data, ResManager.loadKDString("请填写退票原因。", "CdmBizResource_126", "tmc-cdm-common"));
                    }
                    //退票 要求 退票的这张票据 不存在对应的应收票据
                    boolean ishaveSameBill = validateOtherBill(tradeBill);
                    if (ishaveSameBill) {
                        addErrorMessage(data, ResManager.loadKDString("退票的票据存在对应的应收票据，不能退票。", "CdmBizResource_169", "tmc-cdm-common"));
                    }

                    //退票时校验票据关联的资金付款单
                    Set<Long> paybillIds = new HashSet<>(0);
                    // Draft ids of all entries. They are used to load each payable draft's related
                    // cas entries; only drafts whose rptype is paybill come back.
                    Set<Long> draftIdSet = entrys.stream().
                            map(item -> item.getDynamicObject("draftbill").getLong("id"))
                            .collect(Collectors.toSet());
                    // Querying entry fields flattens the result to one row per related cas entry,
                    // so a draft with three related entries returns three rows with the same id.
                    DynamicObjectCollection draftBillArr = QueryServiceHelper.query("cdm_payablebill","id,releatedcasbillentrys,releatedcasbillentrys.rel_billtype,releatedcasbillentrys.rel_billno,"
                            + "releatedcasbillentrys.rel_billid,releatedcasbillentrys.rel_bizdate,releatedcasbillentrys.rel_billamount,"
                            + "releatedcasbillentrys.rel_isrefuse,releatedcasbillentrys.rel_modifytime,releatedcasbillentrys.rel_createtime",
                            new QFilter[]{new QFilter("id", "in", draftIdSet),new QFilter("rptype", "=", "paybill")});
                    // Groups the flattened rows by draft id so that the loop below can find each
                    // draft's related rows.
                    Map<Long, List<DynamicObject>> idAndDyMap = draftBillArr.stream().collect(Collectors.groupingBy(e -> e.getLong("id")));
                    // For each draft, collects the linked cas_paybill ids into paybillIds for the
                    // batch check. For payable bills it also requires that a payment bill is
                    // linked and that an unrefused related entry exists.
                    entrys.stream().map(item -> item.getDynamicObject("draftbill").getLong("id")).forEach(draftBillId -> {
                        List<Long> tBillIds = DraftHelper.getBillIds(draftBillId, true, "cas_paybill");
                        if (EmptyUtil.isNoEmpty(rpType) && rpType.equals("paybill")) {
                            List<DynamicObject> casReleatedList = idAndDyMap.get(draftBillId);
                            Set<Long> notRefuseCasIdSet = new HashSet<>(16);
                            // The related-entry id is read from the first row of the draft. When
                            // it is empty, the refused filter is skipped and only the linked-bill
                            // count decides.
                            long releatedcasbillentrys = casReleatedList.get(0).getLong("releatedcasbillentrys");
                            if (EmptyUtil.isNoEmpty(releatedcasbillentrys)) {
                                // Keeps the bill ids of related entries that point to cas_paybill
                                // and are not marked refused.
                                notRefuseCasIdSet = casReleatedList.stream().filter(e -> !e.getBoolean("releatedcasbillentrys.rel_isrefuse") && "cas_paybill".equals(e.getString("releatedcasbillentrys.rel_billtype"))).map(e -> e.getLong("releatedcasbillentrys.rel_billid")).collect(Collectors.toSet());
                            }
                            // Rejects the refund when no payment bill is linked to the draft, or
                            // when related entries exist but none is both unrefused and of type
                            // cas_paybill. For example, two related entries that are both refused
                            // leave the set empty and raise the error.
                            if(tBillIds.size() < 1 || (EmptyUtil.isNoEmpty(releatedcasbillentrys) && EmptyUtil.isEmpty(notRefuseCasIdSet))){
                                addErrorMessage(data, cdmBizResource.getNoReFund());
                            }
                        }
                        paybillIds.addAll(tBillIds);
                    });

                    // 批量退票时，要求所有退票票据必须由同一张付款单下推生成
                    if (entrys.size() > 1 && paybillIds.size() > 1) {
                        addErrorMessage(data, cdmBizResource.getSamePayBill());
                    }
                    // A batch refund is never allowed for receivable drafts, whatever their
                    // origin.
                    if (entrys.size() > 1 && "receivebill".equals(rpType)) {
                        addErrorMessage(data, cdmBizResource.getNobatchReFund());
                    }

                } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {

                    // Splitting works on the first selected entry only. Its amount is reloaded
                    // from cdm_draftbillf7 by id, so the sub-bills are compared with the stored
                    // draft amount and not with the value on the entry.
                    DynamicObjectCollection subentrys = tradeBill.getDynamicObjectCollection("subentrys");
                    DynamicObjectCollection selectEntrys = tradeBill.getDynamicObjectCollection("entrys");
                    DynamicObject draftDy = selectEntrys.get(0).getDynamicObject("draftbill");

                    long draftId = draftDy.getLong("id");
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
                            new QFilter[] {new QFilter("id", "=", draftId)});

                    // The sub-entry amounts must add up exactly to the draft amount. For example,
                    // 100 split into 60 and 40 passes, while 60 and 30 fails. compareTo ignores
                    // scale, so 100 and 100.00 count as equal.
                    BigDecimal selectSubAmount = draftBillDyDbNew.getBigDecimal("amount");
                    BigDecimal subAmountAll =  new BigDecimal(BigInteger.ZERO);
                    for(DynamicObject subEntry : subentrys){
                        subAmountAll = subAmountAll.add(subEntry.getBigDecimal("e_subbillamount"));
                    }
                    if(selectSubAmount.compareTo(subAmountAll) != 0){
                        addErrorMessage(data, cdmBizResource.getDraftBillSubAmountWrong());
                    }

                    boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
                    // An equal split needs exactly two sub-entries. The second sub-entry's amount
                    // must also equal the selected entry's billamt.
                    if(isEqualSplit){
                        if(EmptyUtil.isEmpty(subentrys) || subentrys.size() != 2) {
                            addErrorMessage(data, cdmBizResource.getEqualSplitEntrySizeWrong());
                        }
                        // 子票不足两行时无法比较拆分金额
                        if (EmptyUtil.isNoEmpty(subentrys) && subentrys.size() > 1) {
                            // Only the second sub-entry is compared. For example, a billamt of 50
                            // with sub-entries 50 and 50 passes, and 50 with 60 and 40 fails.
                            DynamicObject selectEntry = selectEntrys.get(0);
                            BigDecimal splitAmount = subentrys.get(1).getBigDecimal("e_subbillamount");
                            BigDecimal billAmount = selectEntry.getBigDecimal("billamt");

                            if(billAmount.compareTo(splitAmount) != 0){
                                addErrorMessage(data, cdmBizResource.getEqualSplitAmountWrong());
                            }
                        }
                    }



                } else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType) && !"other".equals(payeeType)) {
                    // A redeem whose payee type is not "other" needs both the endorsee reference
                    // and its bank account number. A redeem with payee type "other" skips both
                    // checks.
                    if (EmptyUtil.isEmpty(tradeBill.getDynamicObject("beendorsor"))) {
                        addErrorMessage(data, cdmBizResource.getTipPayerShortEd());
                    }
                    if (EmptyUtil.isEmpty(tradeBill.getString("bankacct"))) {
                        addErrorMessage(data, ResManager.loadKDString("请填写被背书人银行账号。", "TradeBillSubmitValidator_0", "tmc-cdm-business"));
                    }
                }


                //提交-多张票据选择，币别
                Set<Object> currencyIds = new HashSet<>();
                // Follows the same pattern as the company check: all selected drafts must share
                // one currency.
                entrys.stream().filter(o -> !EmptyUtil.isEmpty(o.getDynamicObject("draftbill")))
                        .forEach(v -> currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue()));
                if (currencyIds.size() > 1) {
                    addErrorMessage(data, cdmBizResource.getTipCurrencyDiff());
                }

                // 实付贴现利息可用金额控制
                if (tradeType.equals(DraftTradeTypeEnum.PAYINTEREST.getValue())) {
                    // For pay-interest, the actual discount interest must be above zero. After
                    // that, checkBillAmt keeps each entry's transfer amount within what is still
                    // available on its draft.
                    BigDecimal discountInterest = tradeBill.getBigDecimal("discount_interest");
                    if (discountInterest.compareTo(new BigDecimal(BigInteger.ZERO)) <= 0) {
                        addErrorMessage(data, ResManager.loadKDString("实付贴现利息金额只能大于零。", "CdmBizResource_168", "tmc-cdm-common"));
                    }
                    checkBillAmt(DraftTradeTypeEnum.PAYINTEREST.getValue(), entrys, tradeBill.getLong("id"), data);
                }
                // 票据兑付可用金额控制
                if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                    checkBillAmt(tradeType,entrys,tradeBill.getLong("id"),data);
                }
                //当类型为质押时，质押到期日必填，且票据出票日期不能晚于质押到期日
                if (tradeType.equals(DraftTradeTypeEnum.PLEDGE.getValue())) {
                    // The pledge end date is read through the data entity. When it is set, each
                    // draft whose issue date is later than the end date adds its own message, with
                    // the draft number put into the %s slot.
                    Object pledgeenddate = data.getValue("pledgeenddate");
                    if (EmptyUtil.isEmpty(pledgeenddate)) {
                        addErrorMessage(data, ResManager.loadKDString("请选择质押到期日期。", "BankAgentErrorCode_3_1", "tmc-cdm-common"));
                    } else {
                        Date pledgeend = (Date) pledgeenddate;
                        for (DynamicObject entry : entrys) {
                            String entryBillName = entry.getDynamicObject("draftbill").getString("draftbillno");
                            if (entry.getDynamicObject("draftbill").getDate("issuedate").compareTo(pledgeend) > 0) {
                                addErrorMessage(data, String.format(ResManager.loadKDString("%s票据出票日期不能晚于质押到期日期，请重新选择票据质押到期日期。", "CdmBizResource_102", "tmc-cdm-common"), entryBillName));
                            }
                        }
                    }
                    //质权人填写：质权人类型为其他时须填写质权人文本，否则须选择质权人
                    Object pledgeType = data.getValue("pledgeetype");
                    // When pledgeetype is empty, no pledgee check runs.
                    if (EmptyUtil.isNoEmpty(pledgeType)) {
                        // The type "other" requires the free-text pledgee, and every other type
                        // requires the pledgee reference. Both failures give the same message.
                        if ("other".equals(pledgeType)) {
                            Object pledgeTypeText = data.getValue("pledgeetext");
                            if (EmptyUtil.isEmpty(pledgeTypeText)) {
                                addErrorMessage(data, ResManager.loadKDString("请选择质权人。", "CdmBizResource_106", "tmc-cdm-common"));
                            }
                        } else {
                            Object pledgeTypeBase = data.getValue("pledgeebase");
                            if (EmptyUtil.isEmpty(pledgeTypeBase)) {
                                addErrorMessage(data, ResManager.loadKDString("请选择质权人。", "CdmBizResource_106", "tmc-cdm-common"));
                            }
                        }
                    }
                }

                //提交-贴现、托收、解付时手续费不能超过合计金额
                if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue()) ||
                        tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue()) ||
                        tradeType.equals(DraftTradeTypeEnum.PAYOFF.getValue())) {
                    // The fee may equal the total but must not exceed it. Both values are compared
                    // with compareTo, and the check is skipped when either value is null.
                    BigDecimal poundage = tradeBill.getBigDecimal("poundage");
                    BigDecimal amount = tradeBill.getBigDecimal("amount");
                    if(poundage != null && amount != null && poundage.compareTo(amount) > 0) {
                        addErrorMessage(data, ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-common"));
                    }
                }

                //提交-贴现、托收时银行账号、受理机构必填
                if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue()) ||
                        tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue())) {
                    // Discount and collect both need a bank account and an accepting institution.
                    // Each missing value is reported separately.
                    DynamicObject bankAccount = tradeBill.getDynamicObject("bankaccount");
                    DynamicObject recbody = tradeBill.getDynamicObject("recbody");
                    if (EmptyUtil.isEmpty(bankAccount)) {
                        addErrorMessage(data, ResManager.loadKDString("请填写银行账号！", "CdmBizResource_123", "tmc-cdm-common"));
                    }
                    if (EmptyUtil.isEmpty(recbody)) {
                        addErrorMessage(data, ResManager.loadKDString("请填写受理机构！", "CdmBizResource_124", "tmc-cdm-common"));
                    }
                    // Runs only when both references are set. The accepting institution and the
                    // bank of the account must each have a union_number in bd_finorginfo.
                    if (EmptyUtil.isNoEmpty(bankAccount) && EmptyUtil.isNoEmpty(recbody)) {
                        String recBodyUionNum = ""; // 受理机构行号
                        String bankAccUionNum = ""; // 银行账户开户行的联行号
                        DynamicObject bankAccBebank = bankAccount.getDynamicObject("bank");
                        Set<Long> pkIds = new HashSet<>();
                        pkIds.add(recbody.getLong("id"));
                        pkIds.add(bankAccBebank.getLong("id"));
                        // A single cached load fetches both records by id. When the two ids are
                        // the same, the set holds one id and both lookups return the same record.
                        // A record missing from the result leaves its number empty, which raises
                        // the error.
                        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_finorginfo", "id,union_number",
                                new QFilter[]{new QFilter("id", "in", pkIds)});
                        DynamicObject recbodyInfo = map.get(recbody.getLong("id"));
                        DynamicObject bankAccInfo = map.get(bankAccBebank.getLong("id"));
                        if (EmptyUtil.isNoEmpty(recbodyInfo)) {
                            recBodyUionNum = recbodyInfo.getString("union_number");
                        }
                        if (EmptyUtil.isNoEmpty(bankAccInfo)) {
                            bankAccUionNum = bankAccInfo.getString("union_number");
                        }
                        if (EmptyUtil.isEmpty(recBodyUionNum) || EmptyUtil.isEmpty(bankAccUionNum)) {
                            addErrorMessage(data, ResManager.loadKDString("受理机构或者银行账户开户行的联行号为空。", "CdmBizResource_105", "tmc-cdm-common"));
                        }
                    }
                }
                //提交-票据贴现时贴现收款金额必须大于0
                if (tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) {
                    // The discount proceeds must be present and greater than zero.
                    BigDecimal discamt = tradeBill.getBigDecimal("discamt");
                    if (discamt == null || discamt.floatValue() <= 0) {
                        addErrorMessage(data, ResManager.loadKDString("贴现收款金额必须大于0。", "CdmBizResource_78", "tmc-cdm-common"));
                    }
                    //如果为协议付息，承担贴现利息必须有值。
                    boolean ispayByAgree = tradeBill.getBoolean("ispaybyagree");
                    // When interest is paid by agreement, the interest borne by the payer must be
                    // non-empty and non-zero. Only zero and empty values are rejected here.
                    if (ispayByAgree) {
                        BigDecimal payInterestAmount = tradeBill.getBigDecimal("payinterestamount");
                        if (EmptyUtil.isEmpty(payInterestAmount) || payInterestAmount.compareTo(BigDecimal.ZERO) == 0) {
                            addErrorMessage(data, ResManager.loadKDString("协议付息时，请填写付息人承担贴现利息。", "CdmBizResource_78_2", "tmc-cdm-common"));
                        }
                    }
                }

                // For endorse, discount and pledge, a draft that cannot be split must be
                // transferred at its full face amount.
                if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)
                        || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
                        || DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                    checkNoSplitBillAmt(entrys, data);
                }

                // 背书业务处理单的合计金额和票据张数应与上游资金付款单保持一致
                String source = tradeBill.getString("source");
                boolean isrepaygen = tradeBill.getBoolean("isrepaygen");
                if ("endorse".equals(tradeType) && "cas".equalsIgnoreCase(source) && !isrepaygen) {
                    // 上游资金付款单的付款金额
                    long sourceBillId = tradeBill.getLong("sourcebillid");
                    // An empty sourcebillid skips both comparisons.
                    if(EmptyUtil.isNoEmpty(sourceBillId)) {
                        int billcount = 0;
                        BigDecimal billPayAmountSum = BigDecimal.ZERO;
                        // Returns one row per cas_draftinfo line, and only rows whose draft rptype
                        // is receivebill are counted. For example, rows of receivebill 300,
                        // receivebill 200 and paybill 100 give a count of 2 and a sum of 500.
                        DynamicObjectCollection casPayBillDraftinfos  = QueryServiceHelper.query("cas_paybill", "id,cas_draftinfo.draftbillinfo.rptype rptype,cas_draftinfo.transamount transamount",
                            new QFilter[]{new QFilter("id", "=", sourceBillId)});
                        if(EmptyUtil.isNoEmpty(casPayBillDraftinfos)){
                            List<DynamicObject> daftinfos = casPayBillDraftinfos.stream().filter(s->"receivebill".equalsIgnoreCase(s.getString("rptype"))).collect(Collectors.toList());
                            billcount = daftinfos.size();
                            billPayAmountSum = daftinfos.stream().map(d -> d.getBigDecimal("transamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                        }

                        // The bill total is compared with the sum and the entry count with the
                        // number of rows, and both mismatches can be reported together. When the
                        // query returns nothing, a count of 0 and a sum of 0 are used.
                        BigDecimal sumAmount = tradeBill.getBigDecimal("amount");
                        int draftCount = entrys.size();

                        if(sumAmount.compareTo(billPayAmountSum) != 0){
                            addErrorMessage(data, ResManager.loadKDString("票据背书业务处理单的“合计金额”和上游付款单的“付款金额”不一致，请检查。", "CdmBizResource_78_3", "tmc-cdm-common"));
                        }

                        if(draftCount != billcount){
                            addErrorMessage(data, ResManager.loadKDString("背书业务处理单的“票据张数”和上游付款单的应收票据张数不一致，请检查。", "CdmBizResource_78_4", "tmc-cdm-common"));
                        }
                    }
                }



            }
        }


    }

    /**
     * Builds a key for each selected draft from its draft number, sub-bill range, counterparty
     * name and company name, and returns true as soon as a matching receivable is found. The
     * candidate key puts the company name before the deliverer name, so a match means the other
     * bill's company is the draft's counterparty and its deliverer is the draft's company.
     */
    private boolean validateOtherBill(DynamicObject tradeBill) {
        // A null bill, an empty entry list or no loaded drafts all return false.
        if (EmptyUtil.isEmpty(tradeBill)) {
            return false;
        }
        Map<String, DynamicObject> orgPaybill = new HashMap<>();
        Map<String, DynamicObject> orgRecbill = new HashMap<>();
        String rptype = tradeBill.getString("rptype");
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        if (EmptyUtil.isEmpty(entrys) || entrys.size() == 0) {
            return false;
        }
        // The ids of the selected drafts are also excluded from the candidate query below, so a
        // draft never matches its own record.
        Set<Long> draftIds = entrys.stream().map(e -> (Long) e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("id", "in", draftIds.toArray(new Long[0]));
        DynamicObject[] paybills;
        // Loads the selected drafts from cdm_payablebill when rptype is the paybill value. For any
        // other rptype they are loaded from cdm_receivablebill.
        if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {
            paybills = TmcDataServiceHelper.load("cdm_payablebill", "id,payeetype,draftbillno,subbillrange,receiver,receivername,company", qFilter.toArray());
        } else {
            paybills = TmcDataServiceHelper.load("cdm_receivablebill", "id,payeetype,draftbillno,subbillrange,receiver,receivername,company", qFilter.toArray());
        }


        if (paybills == null || paybills.length < 1) {
            return false;
        }
        Set<String> draftbillnos = Arrays.stream(paybills).map(o1 -> o1.getString("draftbillno")).collect(Collectors.toSet());

        // Candidates are receivable bills that share a draft number with a selected draft, have
        // rptype receivebill and are not one of the selected ids.
        QFilter otherqFilter = new QFilter("draftbillno", "in", draftbillnos.toArray(new String[0]));
        otherqFilter.and("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());

        otherqFilter.and("id", "not in", draftIds.toArray(new Long[0]));
        DynamicObject[] otherPaybills = TmcDataServiceHelper.load("cdm_receivablebill", "id,payeetype,draftbillno,subbillrange,receiver,company,delivername", otherqFilter.toArray());

        if (ReceivePayTypeEnum.PAYBILL.getValue().equals(rptype)) {

            if (EmptyUtil.isEmpty(paybills) || paybills.length < 1) {
                return false;
            }

            for (DynamicObject paybill : paybills) {
                String payeetype = paybill.getString("payeetype");
                String draftbillno = paybill.getString("draftbillno");
                String subbillrange = paybill.getString("subbillrange");
                String receivername = paybill.getString("receivername");
                String companyname = paybill.getDynamicObject("company").getString("name");
                DynamicObject receiver = paybill.getDynamicObject("receiver");
                // Counterparty name by payee type: for an internal org it is receivername. For a
                // customer or supplier it is the name of the linked internal_company, and one
                // without an internal company is skipped and adds no key.
                if ("bos_org".equals(payeetype)) {
                    String orgkey = draftbillno + subbillrange + receivername + companyname;
                    orgPaybill.put(orgkey, paybill);
                } else if ("bd_customer".equals(payeetype) || "bd_supplier".equals(payeetype)) {
                    if (EmptyUtil.isEmpty(receiver)) {
                        continue;
                    }
                    long receiverid = receiver.getLong("id");
                    if ("bd_customer".equals(payeetype)) {
                        // One loadSingle call is made for each customer or supplier draft.
                        DynamicObject customer = BusinessDataServiceHelper.loadSingle(receiverid, "bd_customer");
                        DynamicObject innerOrg = customer.getDynamicObject("internal_company");
                        if (EmptyUtil.isEmpty(innerOrg)) {
                            continue;
                        } else {
                            String innerOrgname = innerOrg.getString("name");
                            String orgkey = draftbillno + subbillrange + innerOrgname + companyname;
                            orgPaybill.put(orgkey, paybill);
                        }
                    } else {
                        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(receiverid, "bd_supplier");
                        DynamicObject innerOrg = supplier.getDynamicObject("internal_company");
                        if (EmptyUtil.isEmpty(innerOrg)) {
                            continue;
                        } else {
                            String innerOrgname = innerOrg.getString("name");
                            String supplierKey = draftbillno + subbillrange + innerOrgname + companyname;
                            orgPaybill.put(supplierKey, paybill);
                        }
                    }
                }
            }

            if (otherPaybills == null || otherPaybills.length <= 0) {
                return false;
            }

            // For example, payable draft D1 with range R, receiver X and company Y gives the key
            // D1+R+X+Y. A receivable of D1 with range R, company X and deliverer Y builds the same
            // key, so the method returns true.
            for (int k = 0; k < otherPaybills.length; k++) {
                String otherDraftbillno = otherPaybills[k].getString("draftbillno");
                String otherSubbillrange = otherPaybills[k].getString("subbillrange");
                String otherDelivername = otherPaybills[k].getString("delivername");
                String otherCompanyname = otherPaybills[k].getDynamicObject("company").getString("name");

                String orgKey = otherDraftbillno + otherSubbillrange + otherCompanyname + otherDelivername;
                if (orgPaybill.containsKey(orgKey)) {
                    return true;
                }
            }

        } else if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rptype)) {
            // For receivable drafts, the counterparty is taken from the endorsement trade bills
            // that moved the draft, not from the draft itself.
            Map<DynamicObject, List<DynamicObject>> allDraftBills = new HashMap<>();
            Set<Long> allTradBills = new HashSet<>();
            Set<Long> sonIds = new HashSet<>();
            if (EmptyUtil.isEmpty(paybills) || paybills.length < 1) {
                return false;
            }

            // Looks for endorsement trade bills whose entries contain any selected draft. If none
            // exist, each draft's non-zero equaltradebillid is used as the candidate bill.
            QFilter tradFilter = new QFilter("entrys.draftbill", "in", draftIds.toArray(new Long[0]));
            tradFilter.and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue());
            DynamicObject[] draftBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id,beendorsor,payeetypetext,beendorsortext,entrys,entrys.draftbill", tradFilter.toArray());
            if (draftBills == null || draftBills.length < 1) {
                for (DynamicObject entry : entrys) {
                    Long dratId = entry.getDynamicObject("draftbill").getLong("equaltradebillid");
                    if (dratId != 0L) {
                        allTradBills.add(dratId);
                    }
                }
            } else {
                // Maps every draft found in those bills' entries to the list of endorsement bills
                // that contain it.
                for (DynamicObject draftBill : draftBills) {
                    DynamicObjectCollection dynamicObjectCollection = draftBill.getDynamicObjectCollection("entrys");
                    if (!EmptyUtil.isEmpty(dynamicObjectCollection)) {
                        for (DynamicObject dynamicObject : dynamicObjectCollection) {
                            DynamicObject receBill = dynamicObject.getDynamicObject("draftbill");
                            if (allDraftBills.containsKey(receBill)) {
                                List<DynamicObject> list = allDraftBills.get(receBill);
                                list.add(draftBill);
                                allDraftBills.put(receBill, list);
                            } else {
                                List<DynamicObject> list = new ArrayList<>();
                                list.add(draftBill);
                                allDraftBills.put(receBill, list);
                            }
                        }
                    }
                }
            }


            // A draft endorsed in one bill adds that bill. A draft found in several bills adds all
            // of them and is also stored in sonIds, so that its sub-drafts can be checked.
            for (Map.Entry<DynamicObject, List<DynamicObject>> entry : allDraftBills.entrySet()) {
                List<DynamicObject> list = entry.getValue();
                if (list.size() == 0) {
                    long equaltradebillid = entry.getKey().getLong("equaltradebillid");
                    allTradBills.add(equaltradebillid);
                }
                if (list.size() == 1) {
                    Long id = list.get(0).getLong("id");
                    allTradBills.add(id);
                }
                if (list.size() > 1) {
                    Long recid = entry.getKey().getLong("id");
                    sonIds.add(recid);
                    for (DynamicObject bill : list) {
                        allTradBills.add(bill.getLong("id"));
                    }
                }
            }

            // Removes from the candidates any endorsement bill id that is the non-zero
            // equaltradebillid of a receivable whose supperbillid is one of those drafts.
            if (EmptyUtil.isNoEmpty(sonIds)) {
                QFilter recFilter = new QFilter("supperbillid", "in", sonIds.toArray(new Long[0]));
                recFilter.and("equaltradebillid", "!=", 0L);
                DynamicObject[] receivableBills = TmcDataServiceHelper.load("cdm_receivablebill", "id,equaltradebillid", recFilter.toArray());
                if (EmptyUtil.isNoEmpty(receivableBills)) {
                    Set<Long> receivableIds = Arrays.stream(receivableBills).parallel()
                            .map(o1 -> o1.getLong("equaltradebillid"))
                            .collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(receivableIds)) {
                        for (Long receivableId : receivableIds) {
                            allTradBills.remove(receivableId);
                        }
                    }
                }
            }

            QFilter filter3 = new QFilter("id", "in", allTradBills.toArray(new Long[0]));
            filter3.and("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue());
            // Reloads the remaining endorsement bills by id. An empty result means no counterparty
            // can be found, and the method returns false.
            draftBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id,beendorsor,payeetypetext,beendorsortext,entrys,entrys.draftbill", filter3.toArray());

            if (EmptyUtil.isEmpty(draftBills)) {
                return false;
            }

            // Any reloaded bill without entries ends the check with false.
            for (DynamicObject draftBill : draftBills) {
                DynamicObjectCollection draftsentrys = draftBill.getDynamicObjectCollection("entrys");
                if (draftsentrys == null || draftsentrys.size() < 1) {
                    return false;
                }
            }

            // Pairs every selected draft with every remaining endorsement bill, so each endorsee
            // gives a key for each draft. The key uses beendorsortext for an internal org, and
            // otherwise the name of the endorsee's internal company.
            for (DynamicObject paybill : paybills) {
                for (DynamicObject endroseTradBill : draftBills) {
                    String payeetypetext = endroseTradBill.getString("payeetypetext");
                    String beendorsortext = endroseTradBill.getString("beendorsortext");

                    DynamicObject beendorsor = endroseTradBill.getDynamicObject("beendorsor");

                    String draftbillno = paybill.getString("draftbillno");
                    String subbillrange = paybill.getString("subbillrange");
                    String companyname = paybill.getDynamicObject("company").getString("name");
                    if ("bos_org".equals(payeetypetext)) {
                        String orgkey = draftbillno + subbillrange + beendorsortext + companyname;
                        orgRecbill.put(orgkey, paybill);
                    } else if ("bd_customer".equals(payeetypetext) || "bd_supplier".equals(payeetypetext)) {
                        if (EmptyUtil.isEmpty(beendorsor)) {
                            continue;
                        }
                        long receiverid = beendorsor.getLong("id");
                        if ("bd_customer".equals(payeetypetext)) {
                            DynamicObject customer = BusinessDataServiceHelper.loadSingle(receiverid, "bd_customer");
                            DynamicObject innerOrg = customer.getDynamicObject("internal_company");
                            if (EmptyUtil.isEmpty(innerOrg)) {
                                continue;
                            } else {
                                String innerOrgname = innerOrg.getString("name");
                                String orgkey = draftbillno + subbillrange + innerOrgname + companyname;
                                orgRecbill.put(orgkey, paybill);
                            }
                        } else {
                            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(receiverid, "bd_supplier");
                            DynamicObject innerOrg = supplier.getDynamicObject("internal_company");
                            if (EmptyUtil.isEmpty(innerOrg)) {
                                continue;
                            } else {
                                String innerOrgname = innerOrg.getString("name");
                                String supplierKey = draftbillno + subbillrange + innerOrgname + companyname;
                                orgRecbill.put(supplierKey, paybill);
                            }
                        }

                    }
                }
            }

            if (otherPaybills == null || otherPaybills.length <= 0) {
                return false;
            }

            // Builds the same candidate key as in the payable branch and looks it up in
            // orgRecbill.
            for (int k = 0; k < otherPaybills.length; k++) {
                String otherDraftbillno = otherPaybills[k].getString("draftbillno");
                String otherSubbillrange = otherPaybills[k].getString("subbillrange");
                String otherDelivername = otherPaybills[k].getString("delivername");
                String otherCompanyname = otherPaybills[k].getDynamicObject("company").getString("name");

                String orgKey = otherDraftbillno + otherSubbillrange + otherCompanyname + otherDelivername;
                if (orgRecbill.containsKey(orgKey)) {
                    return true;
                }
            }
        }


        // Any rptype other than the paybill or receivebill value always ends here with false.
        return false;

    }

    /**
     * 校验处理单票据金额
     */
    private void checkBillAmt(String tradeType, DynamicObjectCollection entrys, Long tradeBillId, ExtendedDataEntity data) {
        // Gets from TradeBillAmountHelper the amount already used on each draft for this trade
        // type, then requires that billamt plus the used amount does not exceed the draft amount.
        // For example, with a draft amount of 1000, 700 used and a billamt of 400, the message
        // reports 300 available; a billamt of 300 passes.
        Set<Long> draftBillIds = entrys.stream().map(s -> s.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
        Map<Long, BigDecimal> amountMap = TradeBillAmountHelper.getTradeAmountByTradeType(tradeType, draftBillIds, tradeBillId);
        for (DynamicObject entry : entrys) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            long draftBillId = draftBill.getLong("id");
            BigDecimal draftBillAmount = draftBill.getBigDecimal("amount");
            BigDecimal billAmt = entry.getBigDecimal("billamt");
            // A draft that is missing from the helper's map counts as having nothing used.
            BigDecimal dataBaseBillAmt = amountMap.getOrDefault(draftBillId, BigDecimal.ZERO);
            if (billAmt.add(dataBaseBillAmt).compareTo(draftBillAmount) > 0) {
                // Only pay-interest and redeem produce a message. For any other trade type an
                // overrun is not reported.
                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                    addErrorMessage(data, ResManager.loadKDString("序号%1$s票据的买方付息可用金额为“%2$s”，转让金额须在可用金额范围内。", "CDM-E-477368", "tmc-cdm-business", entry.get("seq"), draftBillAmount.subtract(dataBaseBillAmt)));
                } else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                    addErrorMessage(data, ResManager.loadKDString("序号%1$s票据的票据兑付可用金额为“%2$s”，“转让金额”须在可用金额范围内。", "CDM-E-477369", "tmc-cdm-business", entry.get("seq"), draftBillAmount.subtract(dataBaseBillAmt)));
                }
            }
        }
    }

    /**
     * 校验不可拆分票据。 根据票据，判断一张票转让的金额，必须等于票面金额。
     */
    private void checkNoSplitBillAmt(DynamicObjectCollection entrys, ExtendedDataEntity data) {
        // The helper returns the numbers of the offending drafts as one text. An empty result
        // means every non-splittable draft is transferred at its full amount; otherwise a single
        // message lists all of them.
        String errorBillNos = TradeBillHelper.getNoSplitAmtErrorBillNos(entrys);
        if(EmptyUtil.isNoEmpty(errorBillNos)) {
            addErrorMessage(data, ResManager.loadKDString("票据号“%1$s”为不可拆分票据，转让金额必须与子票包金额（票面金额）保持一致。",
                "CDM-E-851704", "tmc-cdm-business", errorBillNos));
        }
    }

}
