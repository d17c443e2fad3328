/*
 * Validates the deposit figures of payoff trade bills, skipping other trade types and operations
 * run with the option variable isdrawfail set to "y". When deposit deduction is on, each deposit
 * row is checked against its deposit bill's status and remaining amount. That remaining amount
 * must also cover what submitted release bills and other submitted trade bills already claim on
 * the same deposit bill, and both of those are read in two grouped queries before the row loop.
 * Last, the deduct amount plus the deposit amount, when deposit is set, must not exceed the payoff
 * amount. Errors are added to the entity, not thrown.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 解付业务的保证金抵扣校验
 */
public class TradeBillSuretyDeductionValidator  extends AbstractTmcBizOppValidator {
    /**
     * Lists the header and deposit entry fields that the checks read.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("depositdeduct");
        selector.add("deposit");
        selector.add("depositentry");
        selector.add("dpbillno");
        selector.add("dpdeductamount");
        selector.add("dpremainamount");
        selector.add("deductamount");
        selector.add("tradetype");
        selector.add("amount");
        selector.add("dinterestamount");
        selector.add("depositamount");
        return selector;
    }


    @Override
    public void validate(ExtendedDataEntity[] tradeBills) throws KDBizException {

        // Each bill is checked on its own; nothing carries over between bills.
        for (ExtendedDataEntity dataEntity : tradeBills) {

            DynamicObject tradeBill = dataEntity.getDataEntity();
            checkSuretyDeduction(dataEntity, tradeBill);
        }
    }

    /**
     * 保证金校验
     */
    private void checkSuretyDeduction(ExtendedDataEntity dataEntity, DynamicObject tradeBill) {
        //校验保证金
        if (!"payoff".equalsIgnoreCase(tradeBill.getString("tradetype"))) {
            return;
        }
        // The variables come from the operation option, so the same validator skips the checks
        // when run as the draw-fail operation.
        Map<String, String> variables = this.getOption().getVariables();
        String isdrawfail = variables.get("isdrawfail");
        boolean isDrawFail = "y".equals(isdrawfail);
        // 确认失败操作时不需要校验
        if (isDrawFail) {
            return;
        }
        boolean depositdeduct = tradeBill.getBoolean("depositdeduct");

        DynamicObjectCollection sureties = tradeBill.getDynamicObjectCollection("depositentry");
        // With deduction off or no deposit rows, the method goes straight to the total-amount
        // check at the end.
        if (depositdeduct && EmptyUtil.isNoEmpty(sureties)) {
            // Rows without a deposit bill are dropped here, so the queries see only real ids; the
            // row loop still reports such rows as errors.
            List<Long> suretyIdList = sureties.stream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("dpbillno")))
                    .map(o -> o.getLong("dpbillno.id"))
                    .collect(Collectors.toList());

            // 查出所有处于提交状态的此次保证金相关的保证金释放单，key:保证金id      value:释放金额合计
            Map<Long, BigDecimal> releaseAmtMap = new HashMap<>(16);
            // Only release bills in submit status are counted, as amounts still being processed.
            QFilter ingReleaseFilter = new QFilter("suretybill.id", "in", suretyIdList)
                    .and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()));
            DynamicObjectCollection releaseBills = QueryServiceHelper.query("fbd_suretyreleasebill",
                    "id,amount,suretybill.id", ingReleaseFilter.toArray());
            if (EmptyUtil.isNoEmpty(releaseBills)) {
                //保证金存入单与释放单通过suretybill.id建立一对多关系，所以此处使用分组的方式处理
                releaseAmtMap = releaseBills.stream().collect(Collectors.groupingBy(o ->
                                o.getLong("suretybill.id"),
                        Collectors.reducing(BigDecimal.ZERO, o -> o.getBigDecimal("amount"), BigDecimal::add)));
            }
            // 查出使用相同保证金的其他提交状态的票据交易单，key:保证金id      value:分录抵扣保证金金额合计
            QFilter ingRepayFilter = new QFilter("depositentry.dpbillno", "in", suretyIdList)
                    .and(new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue()))
                    .and(new QFilter("depositdeduct", "=", true))
                    .and(new QFilter("id", "!=", tradeBill.getLong("id")));
            // The query excludes the current bill's id, so its own deductions are not counted
            // twice. It returns one row per matching deposit entry, which is why the amounts are
            // summed per deposit bill below.
            DynamicObjectCollection ingRepayBills = QueryServiceHelper.query("cdm_drafttradebill",
                    "id,depositentry.dpbillno,depositentry.dpdeductamount", ingRepayFilter.toArray());
            Map<Long, BigDecimal> otherRepayAmtMap = new HashMap<>(16);
            if (EmptyUtil.isNoEmpty(ingRepayBills)) {
                // 同一保证金可能对应多条分录，所以此处使用分组汇总的方法
                otherRepayAmtMap = ingRepayBills.stream().collect(Collectors.groupingBy(o ->
                                o.getLong("depositentry.dpbillno"),
                        Collectors.reducing(BigDecimal.ZERO, o ->
                                o.getBigDecimal("depositentry.dpdeductamount"), BigDecimal::add)));
            }

            BigDecimal totalSuretyRepayAmt = BigDecimal.ZERO;
            Map<Long, BigDecimal> thisRepayAmtMap = new HashMap<>(16);
            // The checks form an else-if chain, so each row reports at most its first failure; i +
            // 1 gives a 1-based row number in the message.
            for (int i = 0; i < sureties.size(); i++) {
                DynamicObject suretyEntry = sureties.get(i);
                BigDecimal suretyRepayAmt = suretyEntry.getBigDecimal("dpdeductamount");
                BigDecimal dinterestAmount = suretyEntry.getBigDecimal("dinterestamount");

                totalSuretyRepayAmt = totalSuretyRepayAmt.add(suretyRepayAmt);
                DynamicObject suretyBillF7 = suretyEntry.getDynamicObject("dpbillno");
                if (EmptyUtil.isEmpty(suretyBillF7)) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("第%d行保证金信息单据编号不能为空。", "TradeBillSuretyRepayValidator_01",
                                    "tmc-cdm-business"), i + 1));
                } else if (suretyRepayAmt.compareTo(BigDecimal.ZERO) > 0 && !Arrays.asList("surety_done",
                        "surety_part").contains(suretyBillF7.getString("bizstatus"))) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("第%d行保证金存入单非“已存入”、“部分存出”状态，不能进行此操作。",
                                    "TradeBillSuretyRepayValidator_07",
                                    "tmc-cfm-business"), i + 1));
                } else if (BigDecimal.ZERO.compareTo(suretyRepayAmt) > 0) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("第%d行扣保证金金额不能小于0。", "TradeBillSuretyRepayValidator_05",
                                    "tmc-cfm-business"), i + 1));
                } else if (BigDecimal.ZERO.compareTo(dinterestAmount) > 0) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("第%d行利息金额不能小于0。", "TradeBillSuretyRepayValidator_06",
                                    "tmc-cfm-business"), i + 1));

                } else {
                    // 取保证金的剩余金额
                    BigDecimal surplusAmount = suretyBillF7.getBigDecimal("surplusamount");
                    // First the deduction alone is compared with the remaining amount; the
                    // combined check below runs only when this passes.
                    if (suretyRepayAmt.compareTo(surplusAmount) > 0) {
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("第%d行抵扣保证金金额必须小于等于保证金剩余金额。",
                                        "TradeBillSuretyRepayValidator_02",
                                        "tmc-cdm-business"), i + 1));
                    } else {
                        long suretyId = suretyBillF7.getLong("id");
                        // A deposit bill with no pending releases or other deductions counts as
                        // zero.
                        BigDecimal releaseIngAmt = releaseAmtMap.get(suretyId) == null ? BigDecimal.ZERO :
                                releaseAmtMap.get(suretyId);
                        BigDecimal otherRepayAmt = otherRepayAmtMap.get(suretyId) == null ? BigDecimal.ZERO :
                                otherRepayAmtMap.get(suretyId);
                        BigDecimal thisRepayAmt = thisRepayAmtMap.getOrDefault(suretyId, BigDecimal.ZERO).add(suretyRepayAmt);
                        thisRepayAmtMap.put(suretyId, thisRepayAmt);
                        // 本次抵扣加上处理中的释放金额和其他单据的抵扣金额不能超过保证金剩余金额
                        if (EmptyUtil.isNoEmpty(suretyRepayAmt) && thisRepayAmt.add(releaseIngAmt).add(otherRepayAmt).compareTo(surplusAmount) > 0) {
                            String billno = suretyBillF7.getString("number");
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当开启保证金抵扣时，保证金存入单%s本次可抵扣金额不足，请检查。",
                                    "TradeBillSuretyRepayValidator_09",
                                    "tmc-cfm-business", billno));
                        }
                    }
                }
            }

            // 如果开启保证金抵扣则必须有大于0的保证金抵扣金额
            boolean isAllZoreAmt = sureties.stream().allMatch(o -> EmptyUtil.isEmpty(o.getBigDecimal("dpdeductamount")));
            // This check returns early, so a bill with no positive deduction row never reaches the
            // total-amount check below.
            if (isAllZoreAmt) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("保证金信息的抵扣保证金金额必须有一行大于0。",
                        "TradeBillSuretyRepayValidator_03",
                        "tmc-cdm-business"));
                return;
            }
        }
        // 划扣保证金金额与抵扣保证金金额之和不能大于解付金额
        boolean deposit = tradeBill.getBoolean("deposit");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal deductamount = tradeBill.getBigDecimal("deductamount");
        totalAmount = totalAmount.add(deductamount);

        // The deposit amount counts toward the total only when the deposit flag is set; the deduct
        // amount always counts.
        if(deposit) {
            BigDecimal depositamount = tradeBill.getBigDecimal("depositamount");
            totalAmount = totalAmount.add(depositamount);
        }
        BigDecimal amount = tradeBill.getBigDecimal("amount");
        // Example: deduct 300 and deposit 200 give 500, which exceeds a payoff amount of 450 and
        // fails; a total equal to the amount passes.
        if(totalAmount.compareTo(amount)>0){
            this.addErrorMessage(dataEntity, ResManager.loadKDString("解付业务的合计金额不能小于划扣保证金金额与抵扣保证金金额之和。",
                    "TradeBillSuretyRepayValidator_04",
                    "tmc-cdm-business"));
        }
    }
}
