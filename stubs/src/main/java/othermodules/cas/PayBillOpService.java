// Stand-in for another module (cas, cash management): the pay bill operations pay, cancelpay and manualcancelbook (the statuses are checked by CasStatusValidator).
package othermodules.cas;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * pay: billstatus D (paid), paydate = option bizFinishDate (yyyy-MM-dd) or today, then the paid amount is written back
 * to the source bill. cancelpay: billstatus C (audited), paydate cleared, the write-back taken off. manualcancelbook:
 * the bill's journal lines (cas_bankjournal) are removed, unless the option onlyvalidate is "true".
 */
public class PayBillOpService extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(DynamicObject[] bills) {
        String op = getOperateKey();
        if ("manualcancelbook".equals(op)) {
            if (!"true".equals(getOption().getVariableValue("onlyvalidate"))) {
                for (DynamicObject bill : bills) {
                    DeleteServiceHelper.delete("cas_bankjournal", new QFilter[]{new QFilter("sourcebillid", "=", bill.getLong("id"))});
                }
            }
            return;
        }
        boolean pay = "pay".equals(op);
        Date payDate = DateUtils.stringToDate(getOption().getVariableValue("bizFinishDate"), "yyyy-MM-dd");
        for (DynamicObject bill : bills) {
            bill.set("billstatus", pay ? "D" : "C");
            bill.set("paydate", pay ? (payDate == null ? DateUtils.getCurrentDate() : payDate) : null);
        }
        SaveServiceHelper.save(bills);
        for (DynamicObject bill : bills) {
            CasWriteBack.writeBack(getEntityKey(), bill, !pay);
        }
    }
}
