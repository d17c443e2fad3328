// Stand-in for another module (cas, cash management): which pay/receipt bill statuses an operation accepts, and that booked journal lines are not yet reconciled.
package othermodules.cas;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Status codes: A saved, B submitted, C audited, D paid/received, J in draft processing. */
public class CasStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        List<String> allowed = allowed(getOperateKey());
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            String status = bill.getString("billstatus");
            if (!allowed.contains(status)) {
                addErrorMessage(entity, String.format("单据%s的状态（%s）不允许执行该操作，需为%s。", bill.getString("billno"), status, allowed));
            } else if ("manualcancelbook".equals(getOperateKey()) && QueryServiceHelper.exists("cas_bankjournal", new QFilter[]{
                    new QFilter("sourcebillid", "=", bill.getLong("id")), new QFilter("ischeck", "=", true)})) {
                addErrorMessage(entity, String.format("付款单%s的日记账已勾对，不能取消记账。", bill.getString("billno")));
            }
        }
    }

    private static List<String> allowed(String operateKey) {
        switch (operateKey) {
            case "pay":
            case "pay_validate":
                return Arrays.asList("C", "J");
            case "cancelpay":
            case "manualcancelbook":
                return Arrays.asList("D");
            case "receivingrec":
                return Arrays.asList("C");
            default:
                return Arrays.asList("A");
        }
    }
}
