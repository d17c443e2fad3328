// Stand-in for the base library (kd.tmc.fbp): credit-limit occupation; a use record (cfm_credituse) per bill and the used amount of its limit (cfm_creditlimit) change together.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitInfo;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

public class CreditLimitServiceHelper {
    private static final String LIMIT = "cfm_creditlimit";
    private static final String USE = "cfm_credituse";
    private static final String STATUS_PREOCCUPY = "preoccupy";
    private static final String STATUS_CONFIRM = "confirm";

    private static DynamicObject findUse(String entityName, Object billId) {
        return BusinessDataServiceHelper.loadSingle(USE, "id",
                new QFilter[]{new QFilter("sourcetype", "=", entityName), new QFilter("sourcebillid", "=", billId)});
    }

    /**
     * Occupies bizAmt of the limit for the bill: the limit's usedamt grows by it and a use record
     * (pre-occupied or confirmed) names the bill. A former use of the same bill is given back first.
     * Throws when the limit is missing or its free amount (totalamt - usedamt) is too small.
     */
    public static void autoUseCreditLimit(CreditLimitUseBean bean) {
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(bean.getCreditLimitId(), LIMIT);
        if (limit == null) {
            throw new KDBizException("授信额度" + bean.getCreditLimitNo() + "不存在。");
        }
        Long billId = bean.getSourceBillId() != null ? bean.getSourceBillId() : bean.getPkId();
        BigDecimal amount = bean.getBizAmt() == null ? BigDecimal.ZERO : bean.getBizAmt();
        DynamicObject use = findUse(bean.getEntityName(), billId);
        BigDecimal used = limit.getBigDecimal("usedamt");
        if (use != null && use.getLong("creditlimit_id") == limit.getLong("id")) {
            used = used.subtract(use.getBigDecimal("amount"));
        } else if (use != null) {
            DynamicObject former = BusinessDataServiceHelper.loadSingle(use.getLong("creditlimit_id"), LIMIT);
            if (former != null) {
                former.set("usedamt", former.getBigDecimal("usedamt").subtract(use.getBigDecimal("amount")));
                SaveServiceHelper.save(new DynamicObject[]{former});
            }
        }
        BigDecimal free = limit.getBigDecimal("totalamt").subtract(used);
        if (free.compareTo(amount) < 0) {
            throw new KDBizException(String.format("授信额度%s可用余额%s不足，需占用%s。", limit.getString("number"), free.toPlainString(), amount.toPlainString()));
        }
        limit.set("usedamt", used.add(amount));
        if (use == null) {
            use = BusinessDataServiceHelper.newDynamicObject(USE);
        }
        use.set("creditlimit", limit);
        use.set("sourcetype", bean.getEntityName());
        use.set("sourcebillid", billId);
        use.set("amount", amount);
        use.set("status", bean.isPreOccupy() ? STATUS_PREOCCUPY : STATUS_CONFIRM);
        use.set("startdate", bean.getStartDate());
        use.set("enddate", bean.getEndDate());
        SaveServiceHelper.save(new DynamicObject[]{limit});
        SaveServiceHelper.save(new DynamicObject[]{use});
    }

    /**
     * Confirms the bill's pre-occupied use (status confirm, confirmdate = bizDate; with confirm false
     * it stays pre-occupied). Fails when the bill has no use record.
     */
    public static CreditLimitInfo confirmCreditLimit(DynamicObject bill, Object extParam, boolean confirm, Date bizDate) {
        DynamicObject use = findUse(bill.getDataEntityType().getName(), bill.getPkValue());
        if (use == null) {
            return new CreditLimitInfo(false, String.format("单据%s没有可确认的授信占用。", bill.getString("billno")));
        }
        if (confirm) {
            use.set("status", STATUS_CONFIRM);
            use.set("confirmdate", bizDate);
            SaveServiceHelper.save(new DynamicObject[]{use});
        }
        return new CreditLimitInfo(true, null);
    }
}
