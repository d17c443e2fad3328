/*
 * After BOTP field mapping from a discount application, finishes each generated trade bill. It
 * copies the bank charge, fixes the trade type, bill type and source id, and moves the header rate
 * and day basis onto each discount entry. It drops rows whose source draft is flagged invalid and
 * marks rows that need splitting. When the source has inquiry rows, it applies the selected
 * quote's adjust days, recomputes each entry's interest with getDisRoughlyInterest and rolls the
 * results up into header totals with calcEntryInterestBySelf.
 */
package kd.tmc.cdm.business.convert;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DiscountApplyBill2TradeBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Turns percentage values into fractions, e.g. 3.6 becomes 0.036.
     */
    private static final BigDecimal PERCENT = new BigDecimal("0.01");
    private static final int PRESION = 10;

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity entity : billDataEntities) {
            DynamicObject targetBill = entity.getDataEntity();
            List<DynamicObject> srcRows = (List<DynamicObject>) entity.getValue("ConvertSource");
            // The source id is read from the first source row through the mapped id property. The
            // full source bill is then loaded because bank charge, entries and inquiry rows are
            // not carried by the mapping.
            Object pkValue =((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRows.get(0));
            DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(pkValue, getSrcMainType());
            targetBill.set("poundage", sourceBill.get("bankcharge"));
            targetBill.set("tradetype", "discount");

            DynamicObject billType = TmcDataServiceHelper.loadSingle(DraftTradeTypeEnum.getType("discount"), "bos_billtype");
            targetBill.set("billtype", billType);
            targetBill.set("sourcebillid", pkValue);
            targetBill.set("iseditdiscountentry", "1");

            DynamicObjectCollection discountApplyEntry = sourceBill.getDynamicObjectCollection("entrys");
            // Ids of drafts flagged invalid in the source; they are used below to remove rows from
            // both target collections.
            Set<Long> invalidDraftIdSet = discountApplyEntry.stream().filter(row -> row.getBoolean("isinvalid")).map(row -> row.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection entrys = targetBill.getDynamicObjectCollection("entrys");
            DynamicObjectCollection discountEntry = targetBill.getDynamicObjectCollection("discountentry");
            // The header rate and interest day basis are copied to every discount entry, then
            // cleared on the header, so later interest math reads only the per-entry values.
            if (EmptyUtil.isNoEmpty(discountEntry)){
                BigDecimal rate = targetBill.getBigDecimal("rate");
                int interestday = targetBill.getInt("interestday");
                for (DynamicObject disEntry : discountEntry) {
                    disEntry.set("dis_rate", rate);
                    disEntry.set("dis_interestday", interestday);
                }
                targetBill.set("rate", 0);
                targetBill.set("interestday", null);
            }

            // 根据无效的汇票id删除分录
            entrys.removeIf(row -> invalidDraftIdSet.contains(row.getDynamicObject("draftbill").getLong("id")));
            // Set after the invalid rows are removed, so the count covers only valid drafts.
            targetBill.set("draftcount", entrys.size());
            discountEntry.removeIf(row -> invalidDraftIdSet.contains(row.getDynamicObject("dis_selectbillid").getLong("id")));
            // 是否拆分
            for (DynamicObject entry : entrys) {
                BigDecimal amount = entry.getDynamicObject("draftbill").getBigDecimal("amount");
                BigDecimal billAmount = entry.getBigDecimal("billamt");
                // A row needs splitting when the draft's face amount exceeds the amount being
                // discounted, e.g. 100000 against 60000.
                if (amount.compareTo(billAmount) > 0) {
                    entry.set("isneedsplit", true);
                }

            }


            DynamicObjectCollection inquiryEntry = sourceBill.getDynamicObjectCollection("inquiryentrys");
            // Only the first selected quote's adjustdays is used. It is written to every discount
            // entry before the interest is recomputed, because the day count depends on it.
            if(inquiryEntry.size() > 0){
                List<DynamicObject> inquiryEntryList = inquiryEntry.stream().filter(o -> o.getBoolean("isselect")).collect(Collectors.toList());
                int adjustDays = 0;
                for (DynamicObject entry : discountEntry) {
                    adjustDays = inquiryEntryList.get(0).getInt("adjustdays");
                    entry.set("dis_days", adjustDays);
                    getDisRoughlyInterest(targetBill, entry);
                }

                // Header totals are rebuilt only when the adjust days are positive. The header
                // discount_days is reset because the days now live on each entry.
                if(adjustDays > 0){
                    targetBill.set("discount_days", 0);
                    calcEntryInterestBySelf(targetBill, discountEntry);
                }
            }
        }
    }

    /**
     * Sums each entry's rough interest, own interest, agreed-share interest and actual amount into
     * the header. alldiscountinterest is own plus agreed share, which equals the rough total.
     * Example: own 540 and agreed 360 give 900.
     */
    private void calcEntryInterestBySelf(DynamicObject targetBill, DynamicObjectCollection disEntry) {
        if(EmptyUtil.isEmpty(disEntry)) {
            return;
        }
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal discAmt = new BigDecimal(BigInteger.ZERO);

        for (DynamicObject entry : disEntry) {
            BigDecimal dis_roughlyAmount = entry.getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyAmount);
            BigDecimal dis_interestAmount = entry.getBigDecimal("dis_interest");
            BigDecimal dis_payAmount = entry.getBigDecimal("dis_payinterestamount");
            BigDecimal disDiscAmt = entry.getBigDecimal("dis_discamt");
            allInterest = allInterest.add(dis_interestAmount);
            payInterest = payInterest.add(dis_payAmount);
            discAmt = discAmt.add(disDiscAmt);
        }

        targetBill.set("roughly_interest", allRoughlyInterest);
        targetBill.set("payinterestamount", payInterest);
        targetBill.set("alldiscountinterest", allInterest.add(payInterest));
        targetBill.set("discount_interest", allInterest);
        targetBill.set("discamt", discAmt);

    }

    private BigDecimal getDisRoughlyInterest(DynamicObject targetBill, DynamicObject disEntry) {
        DynamicObject billDy = disEntry.getDynamicObject("dis_selectbillid");
        BigDecimal dis_billAmount = disEntry.getBigDecimal("dis_subamount");
        Date dis_expireDate = billDy.getDate("draftbillexpiredate");
        int dis_days = disEntry.getInt("dis_days");

        Date bizDate = targetBill.getDate("bizdate");
        BigDecimal rate = disEntry.getBigDecimal("dis_rate");
        int interestday = disEntry.getInt("dis_interestday");
        // The day count is the DateUtils difference between bizdate and the draft expiry, minus
        // one, plus the adjust days. Example: a difference of 91 with 2 adjust days gives 92.
        int days = DateUtils.getDiffDays(bizDate, dis_expireDate) - 1 + dis_days;
        int amtprecision = targetBill.getDynamicObject("currency").getInt("amtprecision");

        // 预估利息
        BigDecimal disRoughlyInterest = dis_billAmount.multiply(rate).multiply(PERCENT).multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision, 4);
        BigDecimal dis_ownInterestAmount = disRoughlyInterest;
        // 贴现利息是否协议分担
        boolean ispaybyagree = targetBill.getBoolean("ispaybyagree");
        BigDecimal dis_payinterestamount = BigDecimal.ZERO;
        // Under an agreed split, agreerate percent of the interest is borne by the other party and
        // the rest is kept as own interest. Example: 900 at 40 gives 360 shared and 540 own.
        if (ispaybyagree) {
            // 协议分担
            BigDecimal agreeRate = targetBill.getBigDecimal("agreerate").multiply(PERCENT);
            // 保存票据协议分担利息
            dis_payinterestamount = disRoughlyInterest.multiply(agreeRate).setScale(amtprecision, 4);
            // 保存票据自行承担利息
            dis_ownInterestAmount = disRoughlyInterest.subtract(dis_payinterestamount);
        }

        disEntry.set("dis_roughlyinterest",  disRoughlyInterest);
        disEntry.set("dis_interest",  dis_ownInterestAmount);
        disEntry.set("dis_payinterestamount", dis_payinterestamount);

        // 设置实付金额
        BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(dis_ownInterestAmount);
        disEntry.set("dis_discamt", dis_disCamt);

        return disRoughlyInterest;
    }
}
