/*
 * Supplies source-bill data and save/submit validation when payment processing bills (cas_paybill)
 * write back to draft trade bills (cdm_drafttradebill), for the flow inherited from
 * AbstractPayBillWriteBackService. It loads the trade bill, its currency, the amount the pay bill
 * may settle by trade type, and the amount already locked by other live pay bills. For PAYOFF
 * bills with a deposit, the pay bill's settleTag separates the final deposit payment (tag equals
 * the trade bill id) from the ordinary payments, and both the amount and lock calculations follow
 * that split. Validation runs only for the trade types in typeList, and for endorsements whose
 * source is cdm-draftallocate. It checks that the payer equals the trade bill's company and that
 * the draft ids on the trade bill, the pay bill header and the pay bill entries all match.
 */
package kd.tmc.cdm.business.service.paywriteback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/**
 * @table cdm_drafttradebill
 * @desc 票据交易 -> 付款处理单
 */
public class DraftTrade2PayWriteBackService extends AbstractPayBillWriteBackService {

    /**
     * Only these fields are loaded for the source bill, so any field read by the amount, lock or
     * validation code must appear here; entrys.draftbill feeds the draft id comparison.
     */
    private static final String selectProps = "id,billno,currency,amount,company,entrys,entrys.draftbill," +
            "tradetype,discount_interest,deposit,depositamount,source,deductamount,writeoffstatus";

    private static final Log logger = LogFactory.getLog(DraftTrade2PayWriteBackService.class);

    /*
     * 这种场景下能回写付款申请单的单据类型范围
     */
    private static final List<String> typeList = Arrays.asList(
            DraftTradeTypeEnum.PAYOFF.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.REDEEM.getValue(),
            DraftTradeTypeEnum.PAYINTEREST.getValue());

    /*
     * 获取上游单据
     */
    protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
        // Finds the trade bill by the pay bill's source bill id, loading only selectProps.
        return TmcDataServiceHelper.loadSingle("cdm_drafttradebill",
                selectProps,
                new QFilter[]{new QFilter("id", "=", payBillInfo.getSourceBillId())});
    }

    /*
     * 上游单据币种
     */
    protected Long getSourceBillCurrencyId(DynamicObject sourceBill) {
        // Returns 0 rather than null when the bill or its currency is missing.
        return Optional.ofNullable(sourceBill)
                .map(r -> r.getDynamicObject("currency"))
                .map(r -> r.getLong("id"))
                .orElse(0L);
    }

    /*
     * 上游单据的付款金额
     */
    protected BigDecimal getSourceBillPayAmount(DynamicObject sourceBill) {
        return null;
    }

    protected BigDecimal getSourceBillPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // Chooses the payable amount by trade type: interest for PAYINTEREST and DISCOUNT, the net
        // or deposit-split amount for PAYOFF, and the full amount for any other type.
        String tradeType = sourceBill.getString("tradetype");
        DraftTradeTypeEnum typeEnum = DraftTradeTypeEnum.getByValue(tradeType);
        BigDecimal defVal;
        switch (typeEnum) {
            case PAYINTEREST:
            case DISCOUNT:
                defVal = sourceBill.getBigDecimal("discount_interest");
                break;
            case PAYOFF:
                boolean isDeposit = sourceBill.getBoolean("deposit");
                if (!isDeposit) {
                    // Example: amount 1000 and deductamount 50 give 950.
                    defVal = sourceBill.getBigDecimal("amount").subtract(sourceBill.getBigDecimal("deductamount"));
                } else {
                    /*
                     * 保证金类型的，最后一次付款申请单结算号settleTag写为上游业务单据Id
                     */
                    String settTag = Optional.ofNullable(param.getPayBill().getSettleTag())
                            .filter(EmptyUtil::isNoEmpty)
                            .orElse("0");
                    // A missing or empty tag becomes "0", and a tag that is not numeric makes
                    // parseLong throw. Example: amount 1000, deductamount 50 and depositamount 200
                    // allow 200 for the tagged final payment and 750 for the other payments.
                    if (Long.parseLong(settTag) == sourceBill.getLong("id")) {
                        defVal = sourceBill.getBigDecimal("depositamount");
                    } else {
                        defVal = sourceBill.getBigDecimal("amount").subtract(sourceBill.getBigDecimal("deductamount")).subtract(sourceBill.getBigDecimal("depositamount"));
                    }
                    logger.info("The 'settleTag' value is {}", settTag);
                }
                break;
            default:
                // REDEEM and every type not named above use the full amount.
                defVal = sourceBill.getBigDecimal("amount");
        }
        logger.info("The sourceBill Amount is {}", defVal);
        return defVal;
    }

    /*
     * 上游单据的锁定金额
     */
    protected BigDecimal getSourceBillLockPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill) {
        // Other pay bills for the same source count as locking unless their billstatus is G or F.
        // The current pay bill is excluded so that its own amount is not counted.
        QFilter filter = new QFilter("billstatus", "not in", Arrays.asList("G", "F"));
        filter.and(new QFilter("id", "!=", param.getPayBill().getPayBillId()));

        QFilter sourceFilter = new QFilter("sourcebillid", "=", sourceBill.get("id"));

        String tradeType = sourceBill.getString("tradetype");
        DraftTradeTypeEnum typeEnum = DraftTradeTypeEnum.getByValue(tradeType);
        // For deposit payoffs, the tagged final payment counts only bills tagged with the source
        // id, and ordinary payments count only bills whose tag is blank or a single space. Each
        // portion is therefore locked separately, matching the split in getSourceBillPayAmount.
        if (typeEnum == DraftTradeTypeEnum.PAYOFF && sourceBill.getBoolean("deposit")) {
            /*
             * 保证金类型的，最后一次付款申请单结算号settleTag写为上游业务单据Id
             */
            String settTag = Optional.ofNullable(param.getPayBill().getSettleTag())
                    .filter(EmptyUtil::isNoEmpty)
                    .orElse("0");
            QFilter tagFilter;
            if (Long.parseLong(settTag) == sourceBill.getLong("id")) {
                tagFilter = new QFilter("settletag", "=", sourceBill.getString("id"));
            } else {
                tagFilter = new QFilter("settletag", "=", " ").or(new QFilter("settletag", "=", ""));
            }
            sourceFilter.and(tagFilter);
        }

        DynamicObjectCollection paybills = QueryServiceHelper.query("cas_paybill",
                "id,billno,actpayamt,entry.e_sourcebillid,entry.e_actamt",
                new QFilter[]{filter, sourceFilter},
                "createtime desc");
        // Adds e_actamt from every returned row; the result is ZERO when no pay bill matches.
        BigDecimal lockAmt = paybills.stream()
                .map(p -> p.getBigDecimal("entry.e_actamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        logger.info("The sourceBill lockAmt is {}", lockAmt);
        return lockAmt;
    }

    @Override
    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        //不符合类型的不进行回写，也不进行校验
        if (isNeedValidate(sourceBill)) {
            super.doSaveValidateExecute(param, sourceBill);
            // Runs after the base checks, so base-class errors are reported first.
            validateForSaveSubmit(param, sourceBill);
        }
    }

    @Override
    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        //不符合类型的不进行回写，也不进行校验
        if (isNeedValidate(sourceBill)) {
            super.doSubmitValidateExecute(param, sourceBill);
            validateForSaveSubmit(param, sourceBill);
        }
    }

    private void validateForSaveSubmit(PayBillWriteBackParam param, DynamicObject sourceBill) {
        //校验主要的业务数据
        checkBizCoreValidation(param, sourceBill);
    }

    /*
     * 校验付款处理单的付款标识是否为被动付款
     */
    private void checkPayTypePassive(PayBillWriteBackParam param) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        DynamicObject identifyDyn = QueryServiceHelper.queryOne("cas_paymentidentify", "type",
                new QFilter[]{new QFilter("id", "=", payBillInfo.getPaymentidentify())});

        if (!EmptyUtil.isEmpty(identifyDyn) && "1".equals(identifyDyn.getString("type"))) {
            return;
        } else {
            throw new KDBizException(ResManager.loadKDString("付款处理单的“付款标识”需为“被动付款”，请检查。", "DraftTrade2PayWriteBackService_2", "tmc-cdm-business"));
        }
    }

    /*
     * 校验付款处理单的付款标识是否为主动付款
     */
    private void checkPayTypeActive(PayBillWriteBackParam param) {
        PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
        DynamicObject identifyDyn = QueryServiceHelper.queryOne("cas_paymentidentify", "type",
                new QFilter[]{new QFilter("id", "=", payBillInfo.getPaymentidentify())});

        if (!EmptyUtil.isEmpty(identifyDyn) && "0".equals(identifyDyn.getString("type"))) {
            return;
        } else {
            throw new KDBizException(ResManager.loadKDString("付款处理单的“付款标识”需为“主动付款”，请检查。", "DraftTrade2PayWriteBackService_1", "tmc-cdm-business"));
        }
    }

    /*
     * 校验主要的业务数据，给保存和提交用
     */
    private void checkBizCoreValidation(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        // The trade bill's company must equal the pay bill's payer id; otherwise saving or
        // submitting fails.
        long orgId = sourceBill.getLong("company.id");
        if (orgId != payBill.getPayerId()) {
            throw new KDBizException(ResManager.loadKDString("付款处理单的“付款人”与上游业务单据的“资金组织”不一致，请检查。", "DraftTrade2PayWriteBackService_3", "tmc-cdm-business"));
        }

        String tradeType = sourceBill.getString("tradetype");
        DraftTradeTypeEnum typeEnum = DraftTradeTypeEnum.getByValue(tradeType);
        // Interest and discount bills stop after the payer check, so draft ids are compared only
        // for the other accepted types.
        if (typeEnum == DraftTradeTypeEnum.PAYINTEREST || typeEnum == DraftTradeTypeEnum.DISCOUNT) {
            return;
        }

        /*
        判断TradeBillConvertPlugin转换插件是否被禁用，据此决定不一致时的提示信息
         */
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules(sourceBill.getDynamicObjectType().getName(), "cas_paybill");
        boolean isPluginEnabled = true;
        for (ConvertRuleElement convertRuleElement : rules) {
            if (!convertRuleElement.isEnabled())
                continue;
            List<CRPlugin> plugins = convertRuleElement.getPlugInPolicy().getPlugins();
            for (CRPlugin crPlugin : plugins) {
                if ("kd.tmc.cdm.opplugin.tradebill.TradeBillConvertPlugin".equals(crPlugin.getClassName())) {
                    if (!crPlugin.isEnabled()) {
                        isPluginEnabled = false;
                        break;
                    }

                }
            }
        }

        DynamicObjectCollection srcBillEntry = sourceBill.getDynamicObjectCollection("entrys");
        // Collecting into a set makes repeated drafts on source entries count once.
        Set<Long> srcDfaftIdSet = srcBillEntry
                .stream()
                .map(r -> r.getLong("draftbill.id"))
                .collect(Collectors.toSet());
        // A null id set on the pay bill is treated as empty, so a source bill with drafts then
        // fails the comparison.
        Set<Long> tarHeadIdSet = Optional.ofNullable(payBill.getDraftIdSet())
                .orElseGet(() -> new HashSet<>(8));
        // Equal size plus containsAll amounts to set equality. Example: source {1,2} against
        // header {1,2} passes, while header {1} or {1,3} throws.
        if (srcDfaftIdSet.size() != tarHeadIdSet.size()
                || !srcDfaftIdSet.containsAll(tarHeadIdSet)) {
            if (isPluginEnabled) {
                throw new KDBizException(ResManager.loadKDString("付款处理单的“结算号”与上游业务单据的“已选票据”不一致，请检查。", "DraftTrade2PayWriteBackService_4", "tmc-cdm-business"));
            } else {
                throw new KDBizException(ResManager.loadKDString("付款处理单的”结算号“与上游业务单据的”已选票据“不一致，请检查TradeBillConvertPlugin转换插件是否被禁用。", "DraftTrade2PayWriteBackService_6", "tmc-cdm-business"));
            }
        }

        Set<Long> tarEntryIdSet = Optional.ofNullable(payBill.getEntryDraftIdSet())
                .orElseGet(() -> new HashSet<>(8));
        // The entry draft ids must equal the header set, which was already checked against the
        // source, so all three sets end up equal.
        if (tarEntryIdSet.size() != tarHeadIdSet.size()
                || !tarEntryIdSet.containsAll(tarHeadIdSet)) {
            if (isPluginEnabled) {
                throw new KDBizException(ResManager.loadKDString("付款处理单的“票面信息分录”数据与上游业务单据的“已选票据”不一致，请检查。", "DraftTrade2PayWriteBackService_5", "tmc-cdm-business"));
            } else {
                throw new KDBizException(ResManager.loadKDString("付款处理单的”结算号“与上游业务单据的”已选票据“不一致，请检查TradeBillConvertPlugin转换插件是否被禁用。", "DraftTrade2PayWriteBackService_6", "tmc-cdm-business"));
            }
        }
    }

    private boolean isNeedValidate(DynamicObject sourceBill) {
        // A missing source bill skips validation instead of failing.
        if (EmptyUtil.isEmpty(sourceBill)) {
            return false;
        }
        String tradeType = sourceBill.getString("tradetype");
        //背书-待分配源头创建的背书单据也需要回写
        boolean isSchedule = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)
                && "cdm-draftallocate".equals(sourceBill.getString("source"));

        boolean result = isSchedule || typeList.contains(tradeType);
        logger.info("isNeedValidate value is {}", result);
        return result;
    }
}
