/*
 * Post-processes each trade bill generated from selected draft bills, after field mapping. For
 * each target bill it sets the trade type and bill type from the "tradeType" option, defaults the
 * payee type and clears the endorser. initFeilds then reloads each entry's draft bill to fill
 * entry amounts, currency and flags, and the totals are computed. When "isPledged" is "true",
 * entry log ids and amounts come from an existing trade bill. Redeem bills take their company from
 * the acceptor company, and automated payoff runs with deposit deduction get deposit entries and a
 * total deduction amount.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftBillToTradeBillConvertPlugin extends AbstractConvertPlugIn {
    private static Log logger = LogFactory.getLog(DraftBillToTradeBillConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        // isFromAuto depends only on whether the variable is present, not on its value.
        String tradeType = this.getOption().getVariableValue("tradeType");
        boolean isFromAuto = this.getOption().containsVariable("isfromauto");
        logger.info("tradeType is:" + tradeType + ",isFromAuto:" + isFromAuto);
        String targetEntityNumber = this.getTgtMainType().getName();
        // Only data entities of the target main entity are processed, one target bill per extended
        // entity.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            targetBill.set("tradetype", tradeType);
            // 单据设置单据类型
            DynamicObject billType = TmcDataServiceHelper.loadSingle(DraftTradeTypeEnum.getType(tradeType), "bos_billtype");
            targetBill.set("billtype", billType);
            // 收款人类型默认供应商
            targetBill.set("payeetypetext", "bd_supplier");
            targetBill.set("payeetype", "bd_supplier");
            // 重置背书人
            targetBill.set("beendorsor", null);
            // 初始化字段
            initFeilds(targetBill);
            // 计算票据汇票明细金额合计值
            TradeBillAmountHelper.calcTradeBillAmount(targetBill);

            // The option defaults to "false", and only the exact string "true" turns this branch
            // on.
            String isPledged = this.getOption().getVariableValue("isPledged", "false");
            if ("true".equals(isPledged)) {
                // A missing tradeBillId becomes 0, and a non-numeric value makes Long.parseLong
                // throw NumberFormatException.
                long tradeBillId = Long.parseLong(this.getOption().getVariableValue("tradeBillId", "0"));
                DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(tradeBillId, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
                DynamicObjectCollection entry = tradeBill.getDynamicObjectCollection("entrys");
                // Maps draft id to its log id on the existing trade bill; if one draft appears
                // twice, the first entry's log id is kept.
                Map<Long, Long> draftIdToBillLogIdMap = entry.stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getLong("billlogid"), (a, b) -> a));
                DynamicObjectCollection sourceEntry = targetBill.getDynamicObjectCollection("entrys");
                BigDecimal amount = BigDecimal.ZERO;
                for (DynamicObject dynamicObject : sourceEntry) {
                    // A draft that is not on the existing trade bill gets a null billlogid,
                    // because the map lookup finds nothing.
                    dynamicObject.set("billlogid", draftIdToBillLogIdMap.get(dynamicObject.getDynamicObject("draftbill").getLong("id")));
                    dynamicObject.set("billamt", dynamicObject.getDynamicObject("draftbill").getBigDecimal("amount"));
                    // The bill amount is replaced by the sum of face amounts, e.g. drafts of 100
                    // and 250 give 350, overriding the value set by the earlier total calculation.
                    amount = amount.add(dynamicObject.getBigDecimal("billamt"));
                }
                targetBill.set("source", "fromcollect");
                targetBill.set("sourcebillid", tradeBillId);
                targetBill.set("amount", amount);
            }

            // Runs after the pledged branch, so for redeem bills its company value replaces the
            // one initFeilds set.
            setTargetBillCompany(targetBill);

            // 如果为定时任务调用，付票背书时，如果选择了保证金抵扣，则自动将保证金条目带入
            fillDepositEntryWhenAutoCall(tradeType, isFromAuto, targetBill);
        }
    }

    private void calcDeInterestAmountAllEntry(DynamicObject targetBill) {
    }

    /**
     * 如果为定时任务调用，付票背书时，如果选择了保证金抵扣，则自动将保证金条目带入
     *
     * @param tradeType
     * @param isFromAuto
     */
    public void fillDepositEntryWhenAutoCall(String tradeType, boolean isFromAuto, DynamicObject targetBill) {
        // The all-discount flag is set on every bill, before the auto and trade type checks.
        DraftHelper.setIsAllDiscountValue(targetBill);
        // Deposit entries are added only for automated payoff (endorsement) runs.
        if (isFromAuto && "payoff".equals(tradeType)) {
            boolean depositDeduct = targetBill.getBoolean("depositdeduct");
            if (depositDeduct) {
                DynamicObjectCollection selectEntrys = targetBill.getDynamicObjectCollection("entrys");
                if (EmptyUtil.isNoEmpty(selectEntrys)) {
                    /**
                     * 1.根据选择单据对应的保证金信息，添加到保证金条目中
                     * 根据票据id获取票据本身
                     */
                    List<Long> draftListIds = new ArrayList<>();
                    draftListIds = selectEntrys.stream()
                            .filter(Objects::nonNull)
                            .map(o -> o.getDynamicObject("draftbill").getLong("id"))
                            .collect(Collectors.toList());
                    // The draft ids are used as payable bill ids, loading only the fields needed
                    // to look up and label deposits.
                    DynamicObject[] billsList = TmcDataServiceHelper.load(
                            "cdm_payablebill",
                            "id,draftbillno,sourcebillid,source",
                            new QFilter[]{new QFilter("id", "in", draftListIds)});
                    logger.info("draftListIds is that is:" + SerializationUtils.toJsonString(draftListIds));
                    Map<Long, DynamicObject> billIdAndBillMap = Arrays.stream(billsList).collect(
                            Collectors.toMap(e -> e.getLong("id"), e -> e)
                    );
                    // billIdAndSuretyIdMap key:票据id value 保证金数据列表
                    Map<Long, List<DynamicObject>> billIdAndSuretyIdMap = TradeBillHelper.loadSurety(billsList);
                    // dpBillMap collects, per deposit id, the draft bill numbers that occupy that
                    // deposit; dpBillDyMap keeps the first deposit record seen for each id.
                    Map<Long, Set<String>> dpBillMap = new HashMap<>();
                    Map<Long, DynamicObject> dpBillDyMap = new HashMap<>();
                    for (Map.Entry<Long, List<DynamicObject>> entry : billIdAndSuretyIdMap.entrySet()) {
                        Long key = entry.getKey();
                        logger.info("key is that:" + key);
                        DynamicObject draft = billIdAndBillMap.get(key);
                        // Deposits whose draft bill was not loaded are skipped, so they never get
                        // an entry.
                        if (null == draft) {
                            logger.info("draft is null:" + key);
                            continue;
                        }
                        String billno = draft.getString("draftbillno");
                        List<DynamicObject> dpEntrys = entry.getValue();
                        for (DynamicObject depositDyj : dpEntrys) {
                            long dpId = depositDyj.getLong("id");
                            if (dpBillMap.containsKey(dpId)) {
                                dpBillMap.get(dpId).add(billno);
                            } else {
                                Set<String> set = new HashSet<>();
                                set.add(billno);
                                dpBillMap.put(dpId, set);
                            }
                            if (!dpBillDyMap.containsKey(dpId)) {
                                dpBillDyMap.put(dpId, depositDyj);
                            }
                        }
                    }
                    Set<Long> longSet = dpBillMap.keySet();
                    // Entries follow HashMap key order, so the order of deposit rows is not fixed.
                    ArrayList<Long> dpIdList = new ArrayList<>(longSet);
                    DynamicObjectCollection depositentrys = targetBill.getDynamicObjectCollection("depositentry");
                    for (int i = 0; i < dpIdList.size(); i++) {
                        Long dpId = dpIdList.get(i);
                        Set<String> billNos = dpBillMap.get(dpId);
                        StringJoiner billnoStr = new StringJoiner(";");
                        for (String billNo : billNos) {
                            billnoStr.add(billNo);
                        }
                        // Numbers are joined with ";" and a trailing ";" is added, e.g. {A, B}
                        // gives "A;B;" (set order not fixed).
                        String billnosString = billnoStr.toString() + ";";
                        DynamicObject depositentry = depositentrys.addNew();
                        // The tag field keeps the full number list, while dpbillnos gets the
                        // shortened form.
                        depositentry.set("dpbillnos_tag", billnosString);

                        String substr = billnosString;
                        // Strings over 255 characters are cut to 245 plus "...", so a
                        // 300-character list is stored as 248 characters.
                        if (billnosString.length() > 255) {
                            substr = billnosString.substring(0, 245) + "...";
                        }
                        depositentry.set("dpbillnos", substr);

                        // The single-deposit rule applies only when exactly one distinct deposit
                        // was found across all selected drafts.
                        createDpDataRow(billNos, dpBillDyMap.get(dpId), depositentry, dpIdList.size() == 1);
                    }
                    // The header deduction total is recomputed from all deposit rows, including
                    // any that existed before this run.
                    calcDepositData(targetBill);
                }
            }
        }
    }

    /**
     * Sets deductamount to the sum, over deposit rows, of deduction amount plus interest, with
     * nulls counted as zero, e.g. rows (500, 20) and (300, null) give 820.
     */
    private void calcDepositData(DynamicObject targetBill) {
        DynamicObjectCollection dpEntrys = targetBill.getDynamicObjectCollection("depositentry");
        BigDecimal deductamount = BigDecimal.ZERO;
        for (DynamicObject dpEntry : dpEntrys) {
            BigDecimal dpdeductamount = dpEntry.getBigDecimal("dpdeductamount");
            BigDecimal dinterestamount = dpEntry.getBigDecimal("dinterestamount");
            if (EmptyUtil.isEmpty(dpdeductamount)) {
                dpdeductamount = BigDecimal.ZERO;
            }
            if (EmptyUtil.isEmpty(dinterestamount)) {
                dinterestamount = BigDecimal.ZERO;
            }
            deductamount = deductamount.add(dpdeductamount).add(dinterestamount);
        }
        targetBill.set("deductamount", deductamount);
    }

    /**
     * Fills one deposit row: it sums the surety money of the payable bills with these numbers and
     * picks the default deduction amount from it.
     */
    private void createDpDataRow(Set<String> billNos, DynamicObject depositDyj, DynamicObject depositentry, boolean isOnlyOneSuretyEntry) {
        // 查询出付票单中保证金相关金额
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", billNos);
        QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", "registered");
        // Only paybill-type bills with bill status "C" and draft status "registered" count toward
        // the surety total; other bills with the same numbers are left out.
        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,suretymoney", new QFilter[]
                {draftBillNoFilter, rpTypeFilter, billStatusFilter, draftBillStatusFilter});
        BigDecimal suretyMoneyTotal = BigDecimal.ZERO;
        for (DynamicObject payableBill : payableBills) {
            suretyMoneyTotal = suretyMoneyTotal.add(payableBill.getBigDecimal("suretymoney"));
        }
        /** 本次抵扣金额，计算规则（仅有一条保证金条目时）：
         * 1、若保证金条目-剩余金额 大于等于 该保证金占用的票据 的 保证金合计；则本次抵扣金额=该保证金占用的票据 的 保证金合计
         * 2、若保证金条目-剩余金额 小于 该保证金占用的票据 的 保证金合计；则本次抵扣金额=保证金条目-剩余金额
         * 多条保证金条目时，本次抵扣金额=保证金条目-剩余金额
         */
        BigDecimal surplusAmount = EmptyUtil.isEmpty(depositDyj.getBigDecimal("surplusamount")) ? BigDecimal.ZERO : depositDyj.getBigDecimal("surplusamount");
        BigDecimal defaultSuretyAmount;
        // With one deposit, surplus 1000 and surety total 600 give 600, and surplus 400 gives 400;
        // with several deposits the surplus is used whatever the total.
        if (isOnlyOneSuretyEntry) {
            defaultSuretyAmount = surplusAmount.compareTo(suretyMoneyTotal) >= 0 ? suretyMoneyTotal : surplusAmount;
        } else {
            defaultSuretyAmount = surplusAmount;
        }

        depositentry.set("guarantway", "deposit");
        depositentry.set("dpbillno", depositDyj);
        // The remaining amount stores the raw surplus value, while the deduction above treats a
        // null surplus as zero.
        depositentry.set("dpremainamount", depositDyj.getBigDecimal("surplusamount"));
        depositentry.set("dpsource", "gm");
        depositentry.set("dpdeductamount", defaultSuretyAmount);
    }

    /**
     * 根据所选单据票据状态对应的数值，初始化字段
     *
     * @param targetBill
     */
    private void initFeilds(DynamicObject targetBill) {
        // These sets gather distinct currencies and acceptor names across entries to tell whether
        // all drafts agree.
        Set<Object> currencyIds = new HashSet<>();
        Set<Object> recBodyNames = new HashSet<>();
        DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
        String tradeType = targetBill.getString("tradetype");
        if (!EmptyUtil.isEmpty(entrys)) {
            Set<Long> draftbillId = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            // Stays empty unless the trade type is payinterest or redeem, so lookups fall back to
            // zero.
            Map<Long, BigDecimal> amountMap = new HashMap<>(16);
            //付息和赎回情况下查询票据历史累计交易金额
            if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) ||
                    DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                amountMap = TradeBillAmountHelper.getTradeAmountByTradeType(tradeType, draftbillId, null);
            }

            // Reloads the drafts through the draft F7 entity to get currency, acceptor, available
            // and face amount fields.
            DynamicObject[] draftBills = TmcDataServiceHelper.load(draftbillId.toArray(),
                    EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
            Map<Long, DynamicObject> draftIdAndDyMap = Arrays.stream(draftBills).collect(
                    Collectors.toMap(e -> e.getLong("id"), e -> e)
            );
            for (DynamicObject entry : entrys) {
                DynamicObject selectDraftBill = entry.getDynamicObject("draftbill");
                if (EmptyUtil.isNoEmpty(selectDraftBill)) {
                    DynamicObject draftBill = draftIdAndDyMap.get(selectDraftBill.getLong("id"));
                    // The entry's draft reference is replaced by the reloaded record so later
                    // reads see the full fields.
                    entry.set("draftbill", draftBill);
                    //获取原因：为了获取币种
                    selectDraftBill = entry.getDynamicObject("draftbill");
                    Object curreyId = selectDraftBill.getDynamicObject("currency").getPkValue();
                    currencyIds.add(curreyId);
                    recBodyNames.add(selectDraftBill.getString("acceptername"));

                    /**
                     * 需要判断是哪种类型，根据类型判断票据上哪个字段默认值赋值给业务的交易金额
                     * 付息：票面金额-累计交易金额
                     * 赎回：票面金额-累计交易金额
                     * 其他类型：可用金额
                     */
                    if (!DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) &&
                            !DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                        // For trade types other than payinterest and redeem, the default trade
                        // amount is the draft's available amount.
                        entry.set("billamt", selectDraftBill.getBigDecimal("availableamount"));
                    } else {
                        BigDecimal amount = selectDraftBill.getBigDecimal("amount");
                        BigDecimal dataBaseBillAmt = amountMap.getOrDefault(draftBill.getLong("id"), BigDecimal.ZERO);
                        // Face amount minus the earlier accumulated trade amount, e.g. 10000 face
                        // with 3000 already traded gives 7000.
                        entry.set("billamt", amount.subtract(dataBaseBillAmt));
                    }
                }
            }
            if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                // For redeem, the company is the acceptor company of the first loaded draft.
                targetBill.set("company", draftBills[0].getDynamicObject("acceptercompany").getPkValue());
            }

        }
        logger.info("currencyIds.size():" + currencyIds.size());
        // A currency is set only when exactly one distinct currency exists; empty entries (size 0)
        // or mixed currencies clear it, which also keeps entrys.get(0) from running on an empty
        // list.
        if (currencyIds.size() != 1) {
            targetBill.set("currency", null);
        } else {
            // Any entry would do here, since all entries share the single currency.
            DynamicObject currency = entrys.get(0).getDynamicObject("draftbill").
                    getDynamicObject("currency");
            targetBill.set("currency", currency);
        }


        DynamicObject draftType = targetBill.getDynamicObject("drafttype");

        if (null != draftType) {
            String setTlementType = draftType.getString("settlementtype");
            // For collect or discount of business-settlement drafts, the receiving body name is
            // cleared when acceptor names differ or are absent.
            if ((tradeType.equals(DraftTradeTypeEnum.COLLECT.getValue()) || tradeType.equals(DraftTradeTypeEnum.DISCOUNT.getValue())) &&
                    SettleMentTypeEnum.BUSINESS.getValue().equals(setTlementType)) {
                if (recBodyNames.size() != 1) {
                    targetBill.set("recbodyname", null);
                }
            }

            String billMedium = draftType.getString("billmedium");
            // Billmedium "2" turns the attachment flag on; other values leave the field untouched.
            if ("2".equals(billMedium)) {
                targetBill.set("needelecattachment", true);
            }
        }
    }

    private void setTargetBillCompany(DynamicObject targetBill) {
        // For redeem, the company is the acceptor company of the first non-null entry's draft,
        // replacing the primary key value initFeilds set.
        if (DraftTradeTypeEnum.REDEEM.getValue().equals(targetBill.getString("tradetype"))) {
            DynamicObjectCollection selectEntrys = targetBill.getDynamicObjectCollection("entrys");
            if (!EmptyUtil.isEmpty(selectEntrys)) {
                Optional<DynamicObject> acctOrgOp = selectEntrys.stream().filter(Objects::nonNull)
                        .map(o -> o.getDynamicObject("draftbill"))
                        .map(r -> r.getDynamicObject("acceptercompany"))
                        .findFirst();
                if (acctOrgOp.isPresent()) {
                    targetBill.set("company", acctOrgOp.get());
                }
            }
        }
    }
}
