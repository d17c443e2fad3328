/*
 * Amount fields of draft trade bills (cdm_drafttradebill).
 * - calcTradeBillAmount totals the entries: amount is the sum of the transfer amounts (billamt),
 *   draftcount the number of entries, then setAllBillAmount runs.
 * - setAllBillAmount sets allbillsamount to the sum of the face amounts of the entries' drafts,
 *   and for a buyer-pays-interest bill the actual discount interest (discount_interest) to the
 *   bank's interest (payinteramount_bank) less the interest the company bears itself
 *   (owndiscountinterest), when the bank's interest is given.
 * - getTradeAmountByTradeType adds up, per draft, what other trade bills of one trade type have
 *   already transferred of it (entries not failed), leaving out one trade bill (the one being
 *   checked) when its id is given.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TradeBillAmountHelper {

    public static void calcTradeBillAmount(DynamicObject tradeBill) {
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            amount = amount.add(entry.getBigDecimal("billamt"));
        }
        tradeBill.set("amount", amount);
        tradeBill.set("draftcount", entrys.size());
        setAllBillAmount(tradeBill);
    }

    public static void setAllBillAmount(DynamicObject tradeBill) {
        BigDecimal allBillsAmount = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft != null) {
                allBillsAmount = allBillsAmount.add(draft.getBigDecimal("amount"));
            }
        }
        tradeBill.set("allbillsamount", allBillsAmount);
        BigDecimal bankInterest = tradeBill.getBigDecimal("payinteramount_bank");
        if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeBill.getString("tradetype")) && EmptyUtil.isNoEmpty(bankInterest)) {
            tradeBill.set("discount_interest", bankInterest.subtract(tradeBill.getBigDecimal("owndiscountinterest")));
        }
    }

    public static Map<Long, BigDecimal> getTradeAmountByTradeType(String tradeType, Set<Long> draftIds, Long excludeTradeBillId) {
        Map<Long, BigDecimal> amounts = new HashMap<>();
        if (EmptyUtil.isEmpty(draftIds)) {
            return amounts;
        }
        QFilter filter = new QFilter("tradetype", "=", tradeType)
                .and(new QFilter("entrys.draftbill.id", "in", draftIds))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.DISCARD.getValue()));
        if (excludeTradeBillId != null && excludeTradeBillId != 0L) {
            filter.and(new QFilter("id", "!=", excludeTradeBillId));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_drafttradebill",
                "id,entrys.draftbill.id,entrys.billamt,entrys.transtatus", new QFilter[]{filter});
        for (DynamicObject row : rows) {
            long draftId = row.getLong("entrys.draftbill.id");
            if (draftIds.contains(draftId) && !DraftTranStatusEnum.FAILING.getValue().equals(row.getString("entrys.transtatus"))) {
                amounts.merge(draftId, row.getBigDecimal("entrys.billamt"), BigDecimal::add);
            }
        }
        return amounts;
    }
}
