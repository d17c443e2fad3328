/*
 * Checks ticket-change records before save. validate maps each record's tradebillno to its loaded
 * cdm_drafttradebill and then runs two checks. The first rejects drafts that the trade bill marks
 * as repaid or reject-refunded. It also rejects many-to-one or one-to-many changes on endorse
 * records whose trade bill source is "cdm-draftallocate". The second requires the changed and
 * being-changed totals to be equal. Both checks always run, so one record can collect messages
 * from both.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillChangeSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Starts from a new list instead of the parent's selector, so only these fields are guaranteed
     * on the entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("havechangeamount");
        sic.add("bechangeamount");
        sic.add("tradetype");
        sic.add("tradebillno");
        sic.add("bechange_entry");
        sic.add("b_draftbill");
        sic.add("havechange_entry");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Object[] tradeNos = Arrays.stream(dataEntities).map((changeBill) -> {
            return changeBill.getDataEntity().getString("tradebillno");
        }).toArray();
        // Only ids are fetched here. The second load, driven by the entity metadata, brings the
        // full trade bills including the entrys collection read later.
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id", new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Collectors.toMap throws if two loaded trade bills share a billno, so bill numbers are
        // expected to be unique.
        Map<String, DynamicObject> tradeNoToTradeBillMap = Arrays.stream(draftTradeBillList).collect(Collectors.toMap((tradeBill) -> {
            return tradeBill.getString("billno");
        }, Function.identity()));
        this.validateRepayOrRejectRefund(dataEntities, tradeNoToTradeBillMap);
        this.validateChangeTotalAmount(dataEntities);
    }

    private void validateRepayOrRejectRefund(ExtendedDataEntity[] dataEntities, Map<String, DynamicObject> tradeNoToTradeBillMap) {
        Arrays.stream(dataEntities).forEach((dataEntity) -> {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObjectCollection beChangeEntries = data.getDynamicObjectCollection("bechange_entry");
            // Holds the draft ids on the being-changed side; it is matched against the trade
            // bill's entry drafts below.
            Set<Long> beChangeBillIds = (Set) beChangeEntries.stream().map((beChangeEntry) -> {
                return beChangeEntry.getDynamicObject("b_draftbill").getLong("id");
            }).collect(Collectors.toSet());
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(data.getString("tradebillno"));
            // With no trade bill found for the number, the record skips both rules in this method,
            // though the amount check still applies.
            if (EmptyUtil.isNoEmpty(tradeBill)) {
                DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");

                for (DynamicObject e : entries) {
                    // One message is added for each flagged entry whose draft is being changed, so
                    // duplicates are possible.
                    if (beChangeBillIds.contains(e.getDynamicObject("draftbill").getLong("id")) && (e.getBoolean("entryisrepay") || e.getBoolean("entryisrejectrefund"))) {
                        this.addMessage(dataEntity, ResManager.loadKDString("已经失败重付或拒收退票的票据不支持换票操作。", "TradeBillChangeSaveValidator_1", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                    }
                }

                DynamicObjectCollection changedDraftColl = data.getDynamicObjectCollection("havechange_entry");
                // The && binds before the ||, so this reads as (more than one changed entry) or
                // (more than one being-changed entry). For example, 1 changed and 2 being changed
                // is true, and 1 and 1 is false.
                if (EmptyUtil.isNoEmpty(changedDraftColl) && changedDraftColl.size() > 1 || beChangeEntries.size() > 1) {
                    String tradeTypeStr = data.getString("tradetype");
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
                        String source = tradeBill.getString("source");
                        // The source is read from the trade bill, not from the change record.
                        if ("cdm-draftallocate".equals(source)) {
                            this.addMessage(dataEntity, ResManager.loadKDString("来源系统为“票据调度”的业务处理单只允许一对一换票。", "TradeBillChangeSaveValidator_2", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
                        }
                    }
                }

            }
        });
    }

    private void validateChangeTotalAmount(ExtendedDataEntity[] dataEntities) {
        Arrays.stream(dataEntities).forEach((dataEntity) -> {
            DynamicObject data = dataEntity.getDataEntity();
            BigDecimal haveChangeAmount = data.getBigDecimal("havechangeamount");
            BigDecimal beChangeAmount = data.getBigDecimal("bechangeamount");
            // A missing amount counts as zero, so two empty amounts pass, while empty against 100
            // fails.
            haveChangeAmount = EmptyUtil.isEmpty(haveChangeAmount) ? BigDecimal.ZERO : haveChangeAmount;
            beChangeAmount = EmptyUtil.isEmpty(beChangeAmount) ? BigDecimal.ZERO : beChangeAmount;
            // compareTo ignores scale, so 100.0 and 100.00 are treated as equal.
            if (haveChangeAmount.compareTo(beChangeAmount) != 0) {
                this.addMessage(dataEntity, ResManager.loadKDString("已换票据金额必须与被换票据金额相同。", "TradeBillChangeSaveValidator_0", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
            }

        });
    }
}
