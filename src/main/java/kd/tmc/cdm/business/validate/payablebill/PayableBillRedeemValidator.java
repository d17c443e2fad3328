/*
 * Decides which payable bills may start a redemption. One query first totals, per bill id, the
 * amounts of successful redeem-type records in cdm_drafttradebill. The loop then checks each
 * bill's status, circulation state, settlement type and remaining amount against those totals.
 * Accepter and currency ids are gathered across the loop so that mixed selections are rejected,
 * and a bill whose accepter and drawer company coincide is pointed to another operation. Each
 * failing rule adds its own error, so one bill may collect several.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillRedeemValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the inherited field list with the fields read in validate, including the electronic
     * tag and circulation status used by the circulation rule.
     */
    @Override
    public List<String> getSelector() {

        List<String> sic = super.getSelector();
        sic.add("draftbilltype");
        sic.add("acceptercompany");
        sic.add("currency");

        sic.add("billstatus");
        sic.add("draftbilltranstatus");
        sic.add("id");
        sic.add("amount");

        sic.add("drawercompany");
        sic.add("elccirculatestatus");
        sic.add("electag");

        return sic;
    }

    /**
     * 校验所选应付票据是否允许发起票据兑付。
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Set<Long> accepterIds = new HashSet<>(16);  // 存放承兑人Id
        Set<Long> cuurrencyIds = new HashSet<>(16); // 存放币种Id
        // 获取应付票据Id集
        Set<Object> draftIds = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getPkValue()).collect(Collectors.toSet());
        // Filtering on all selected ids at once keeps the amount lookup to a single query instead
        // of one per bill.
        QFilter filter = new QFilter("entrys.draftbill.id", "in", draftIds); // 票据id
        filter.and("tradetype", "=", DraftTradeTypeEnum.REDEEM.getValue()); // 交易类型为“兑付”
        filter.and("draftbilltranstatus", "=", "success");  // 状态为“交易成功”
        Map<Long, BigDecimal> amountMap = new HashMap<>(16);
        // 从票据交易单查询应付票据已成功兑付的金额
        try (DataSet rows = QueryServiceHelper.queryDataSet("PayableBillRedeemValidator", "cdm_drafttradebill", "entrys.draftbill.id,entrys.billamt", filter.toArray(), null)) {
            // 按应付票据id累加兑付金额
            for (Row row : rows) {
                Long draftBillId = row.getLong("entrys.draftbill.id");
                // Several trade records for one bill are added together, and a bill with none
                // stays absent from the map and later reads as zero.
                BigDecimal orDefault = amountMap.getOrDefault(draftBillId, BigDecimal.ZERO);
                amountMap.put(draftBillId,orDefault.add(row.getBigDecimal("entrys.billamt")));
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long draftId = bill.getLong("id");
            BigDecimal sumBillAmt = amountMap.getOrDefault(draftId, BigDecimal.ZERO); // 本票据已兑付金额
            BigDecimal amount = bill.getBigDecimal("amount");                          // 票面金额
            // 已有兑付记录且兑付金额等于票面金额，即已全部兑付
            boolean isNoAmount = sumBillAmt.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(sumBillAmt) == 0;
            String billStatus = bill.getString("billstatus");
            String draftbillTranstatus = bill.getString("draftbilltranstatus");
            // 电票须处于可流通状态，非电票不校验流通状态
            boolean isSelectFlag = bill.getBoolean("electag");
            // Non-electronic bills always pass this rule; electronic ones pass only when their
            // circulation status equals TF0301.
            boolean isFlowFlag = (isSelectFlag && StringUtils.equals(bill.getString("elccirculatestatus"), EleDraftCirStatusEnum.TF0301.getValue())) || !isSelectFlag;
            if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)
                    || !DraftTranStatusEnum.SUCCESS.getValue().equals(draftbillTranstatus)
                    || !isFlowFlag || isNoAmount) {
                // The message that mentions circulation is used only for electronic bills, because
                // only they are held to that rule.
                String errMsg = isSelectFlag ? ResManager.loadKDString("单据状态为“已审核”且票据交易状态为“交易成功”且票据流通标识为“可流通”的未兑付票据才允许操作。", "CDM-E-670801", "tmc-cdm-business", new Object[0]) : ResManager.loadKDString("单据状态为“已审核”且票据交易状态为“交易成功”的未兑付票据才允许操作。", "CDM-E-670801_1", "tmc-cdm-business", new Object[0]);
                addErrorMessage(dataEntity, errMsg);
            }

            String settlementType = bill.getDynamicObject("draftbilltype").getString("settlementtype");
            if (!SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("仅支持“票据类型”所属类别为“商业承兑汇票”的应付票据操作票据兑付，请确认。", "CDM-E-856205", "tmc-cdm-business", new Object[0]));
            }

            // 所选票据的承兑人须一致
            DynamicObject accepterCompany = bill.getDynamicObject("acceptercompany");
            if (EmptyUtil.isNoEmpty(accepterCompany)) {
                accepterIds.add(accepterCompany.getLong("id"));
                // The set is shared across bills, so the error lands on the first bill whose
                // accepter differs from those seen before and on every later bill that has an
                // accepter; with accepters 1, 2, 1 the second and third bills are flagged. Bills
                // without an accepter are neither added nor flagged.
                if (accepterIds.size() > 1) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("请选择同一承兑人的应付票据发起票据兑付。", "CDM-E-016331", "tmc-cdm-business",new Object[0]));
                }
            }

            // 所选票据的币种须一致
            DynamicObject currency = bill.getDynamicObject("currency");
            cuurrencyIds.add(currency.getLong("id"));
            // This follows the same cumulative rule as for accepters, except that every bill's
            // currency is added.
            if (cuurrencyIds.size() > 1) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择同一币种的应付票据发起票据兑付。", "CDM-E-873215", "tmc-cdm-business",
                        new Object[0]));
            }


            // A missing accepter or drawer is replaced by 0, so the comparison below never
            // dereferences null.
            Long accepterComId = Optional.ofNullable(accepterCompany).map(r -> r.getLong("id")).orElse(0L); // 承兑人
            Long drawerComId = Optional.ofNullable(bill.getDynamicObject("drawercompany")).map(r -> r.getLong("id")).orElse(0L); // 出票公司id

            if (accepterComId.equals(drawerComId)) {
                String billNo = bill.getString("billno");
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "票据%s的“出票资金组织”与“承兑人全称”为相同组织，无需发起票据兑付，请通过操作“票据解付”处理。",
                        "PayableBillRedeemValidator_11",
                        "tmc-cdm-business", billNo));

            }
        }
    }
}
