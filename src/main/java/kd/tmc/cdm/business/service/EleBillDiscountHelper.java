/*
 * Builds a discount trial calculation for a trade bill and sends it to the bank service. The trade
 * bill's entries lead to receivable bills, and their sourcebillid values lead to electronic bills.
 * All those bills must share one applicantacctext and the company must be inside its working
 * window. Each bill (under per-entry editing, each bill with a discount entry row) is then filled
 * with discount days, adjusted days, rate, interest type, amount and account before one call to
 * the bank facade, which gets only those bills. Every failure is reported through
 * EleBillDiscountCalResult instead of an exception.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

public class EleBillDiscountHelper {

    private static Log logger = LogFactory.getLog(EleBillDiscountHelper.class);

    /**
     * Returns a result whose successFlg and responseMsg explain why the calculation stopped.
     * Success needs a non-empty detail list from the bank service.
     */
    public static EleBillDiscountCalResult getBillDiscountByTradeBill(DynamicObject tradeBill) {

        EleBillDiscountCalResult calResult = new EleBillDiscountCalResult();

        if (tradeBill != null) {
            try {
                DynamicObjectCollection dynamicObjects = tradeBill.getDynamicObjectCollection("entrys");
                // Every entry must have a non-null draftbill, because its id is read without a
                // null check.
                Object[] recBillIds = dynamicObjects.stream().map(o -> o.getDynamicObject("draftbill").getLong("id")).toArray();
                QFilter qFilter = new QFilter("id", "in", recBillIds);
                // Only the sourcebillid column is queried; those values are the electronic bill
                // ids loaded next.
                DynamicObjectCollection recBills = QueryServiceHelper.query("cdm_receivablebill", "sourcebillid", new QFilter[]{qFilter});
                if (EmptyUtil.isEmpty(recBills)) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据不存在对应的在手票据，贴现试算失败",
                            "EleBillDiscountHelper_1", "tmc-cdm-business"));
                    return calResult;
                }

                Object[] eleBillIds = recBills.stream().map(o -> o.getLong("sourcebillid")).toArray();
                //收票据列表
                DynamicObject[] eleBills = BusinessDataServiceHelper.load(eleBillIds, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));

                if (eleBills.length <= 0) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据不存在对应的在手票据，贴现试算失败",
                            "EleBillDiscountHelper_1", "tmc-cdm-business"));
                    return calResult;
                }

                // Bills are grouped by applicantacctext, so more than one group means the selected
                // bills use different direct-connect accounts and the trial is refused.
                Map<String, List<DynamicObject>> groupByConnectNo = Arrays.stream(eleBills).collect(Collectors.groupingBy(o -> o.getString("applicantacctext")));
                if (groupByConnectNo.size() > 1) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("业务处理单选择的应收票据对应的在手票据所属的电票直连账号不一致，贴现试算失败",
                            "EleBillDiscountHelper_4", "tmc-cdm-business"));
                    return calResult;
                }

                // A single placeholder NoteResult receives the out-of-window message, which is
                // then copied into responseMsg.
                List<NoteResult> returnResult = new ArrayList<>(1);
                returnResult.add(new NoteResult());
                boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(returnResult, tradeBill.getDynamicObject("company").getLong("id"));
                if (!isCorrectTime) {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(returnResult.get(0).getErrMsg());
                    return calResult;
                }

                //组装电票业务参考用的参数
                DynamicObjectCollection entryList = tradeBill.getDynamicObjectCollection("entrys");

                // 1.汇票id ,2.拆分金额
                Map<Long, String> draftIdToSplitAmountMap = entryList.stream().collect(Collectors.toMap(
                        o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getString("billamt"), (a, b) -> a));

                DynamicObjectCollection discountEntries = tradeBill.getDynamicObjectCollection("discountentry");

                // 1.电票Id , 2.贴现分录
                Map<Object, DynamicObject> eleBillNoMap = discountEntries.stream().collect(Collectors.toMap(
                        (o) -> o.getDynamicObject("dis_selectbillid").get("id"), Function.identity(), (k1, k2) -> k1));
                // When true, the days and rate come from the matching discountentry row for each
                // bill; otherwise the header's discount_days and rate apply to every bill.
                boolean isEditDiscountEntry = tradeBill.getBoolean("iseditdiscountentry");
                List<DynamicObject> filledBills = new ArrayList<>(eleBills.length);


                for (DynamicObject eleBill : eleBills) {

                    long sourceId = eleBill.getLong("sourceid");

                    if (isEditDiscountEntry) {

                        // Lookup is by the bill's sourceid, boxed to Long, against the ids from
                        // dis_selectbillid. When several rows share an id, the toMap merge keeps
                        // the first one.
                        DynamicObject discountEntry = eleBillNoMap.get(sourceId);
                        if (discountEntry == null) {
                            // Bills without a matching row are not filled here and are not sent
                            // to the bank service below.
                            continue;
                        }
                        // 贴现天数
                        eleBill.set("discountdays", discountEntry.getInt("dis_days"));
                        // 调整日
                        eleBill.set("adddate", getDiffDays(tradeBill.getDate("bizdate"),
                                eleBill.getDate("exchangebillexpiredate"), discountEntry.getInt("dis_days")));
                        // 贴现率
                        eleBill.set("discountrate", discountEntry.getBigDecimal("dis_rate"));
                    } else {

                        // 贴现天数
                        eleBill.set("discountdays", tradeBill.getInt("discount_days"));
                        // 调整日
                        eleBill.set("adddate", getDiffDays(tradeBill.getDate("bizdate"),
                                eleBill.getDate("exchangebillexpiredate"), tradeBill.getInt("discount_days")));
                        // 贴现率
                        eleBill.set("discountrate", tradeBill.getBigDecimal("rate"));
                    }

                    //加息 （ 给定加息金额，给定加息比例，不加息）
                    setDiscountPayType(tradeBill, eleBill);

                    boolean grdBag = eleBill.getBoolean("grdbag");
                    if (grdBag) { //集团包
                        // For group-bag bills the amount is the entry's billamt string looked up
                        // by sourceid in the map keyed by draft bill id. When several entries
                        // share a draft id, the first one wins.
                        eleBill.set("locamt", draftIdToSplitAmountMap.get(sourceId));
                    } else {
                        eleBill.set("locamt", eleBill.getBigDecimal("amount"));
                    }

                    eleBill.set("promiseracc", tradeBill.getDynamicObject("bankaccount"));
                    filledBills.add(eleBill);
                }

                // 调用服务层方法，获取贴现试算结果
                IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
                // The bills passed here are the loaded objects with the fields set above; the
                // fields are only set in memory on these objects.
                List<EleBillDiscountCalDetail> result = bankService.getDraftBillDiscountCalResult(filledBills);
                if (result.size() > 0) {
                    calResult.setSuccessFlg(Boolean.TRUE);
                    calResult.setDetails(result);
                    return calResult;
                } else {
                    calResult.setSuccessFlg(Boolean.FALSE);
                    calResult.setResponseMsg(ResManager.loadKDString("银企云贴现试算接口返回内容为空，贴现试算失败",
                            "EleBillDiscountHelper_2", "tmc-cdm-business"));
                    return calResult;
                }
            } catch (Exception e) {
                calResult.setSuccessFlg(Boolean.FALSE);
                calResult.setResponseMsg(String.format(ResManager.loadKDString("银企云贴现试算接口调用异常，贴现试算失败：%1$s",
                        "EleBillDiscountHelper_3", "tmc-cdm-business"), e.getMessage()));
                // The failure text is set on calResult, which is returned to the caller.
                return calResult;
            }
        } else {
            // A null trade bill is reported as a failure result without any query.
            calResult.setSuccessFlg(Boolean.FALSE);
            calResult.setResponseMsg(ResManager.loadKDString("业务处理单不存在，贴现试算失败",
                    "EleBillDiscountHelper_0", "tmc-cdm-business"));
            return calResult;
        }

    }

    //加息 （ 给定加息金额，给定加息比例，不加息）
    private static void setDiscountPayType(DynamicObject tradeBill, DynamicObject eleBill) {

        // discountpaytype is "1" for no extra interest, "2" when agreerate is exactly 100, and "3"
        // for any other agreed proportion.
        boolean isPayByAgree = tradeBill.getBoolean("ispaybyagree");
        if (isPayByAgree) {
            // 协议利率占票据利率比例
            BigDecimal agreeRate = tradeBill.getBigDecimal("agreerate");
            // compareTo ignores scale, so 100.00 also counts as 100 and gives type "2".
            if (agreeRate.compareTo(new BigDecimal("100")) == 0) {
                eleBill.set("discountpaytype", "2");
            } else {
                eleBill.set("discountpaytype", "3");
            }
            eleBill.set("increaserate", agreeRate);

        } else {
            // 不加息时加息率给空字符串
            eleBill.set("increaserate", "");
            // Without agreed interest, increaserate is set to an empty string instead of a number.
            eleBill.set("discountpaytype", "1");
        }
    }

    /**
     * Returns the whole days from bizDate to endDate plus intDaysAdjust, and throws
     * IllegalArgumentException if either date is null. Both dates pass through
     * DateUtils.getDataFormat before subtraction.
     */
    private static int getDiffDays(Date bizDate, Date endDate, int intDaysAdjust) {
        if (bizDate == null || endDate == null) {
            throw new IllegalArgumentException("getDiffDays param is null!");
        }
        bizDate = DateUtils.getDataFormat(bizDate, true);
        endDate = DateUtils.getDataFormat(endDate, true);
        // Integer division truncates toward zero, so a partial day is dropped. Example: 30 days
        // and 5 hours apart gives 30, and with an adjustment of 3 the method returns 33.
        long diff = (endDate.getTime() - bizDate.getTime()) / (60 * 60 * 24 * 1000);

        logger.info("EleBillDiscountHelper.getBillDiscountByTradeBill getDiffDays bizDate = {},endDate = {}, diff = {}"
                , bizDate, endDate, diff);
        // An end date before bizDate gives a negative difference, to which the adjustment is still
        // added.
        return (int) diff + intDaysAdjust;
    }
}
