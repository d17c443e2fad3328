// Stand-in for another module (cas, cash management): the receipt bill operation receivingrec (the status is checked by CasStatusValidator).
package othermodules.cas;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/** receivingrec: the bills as given (with their other changes) get billstatus D (received) and recdate today, then the received amount is written back to the source bill. */
public class RecBillOpService extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", "D");
            bill.set("recdate", DateUtils.getCurrentDate());
        }
        SaveServiceHelper.save(bills);
        for (DynamicObject bill : bills) {
            CasWriteBack.writeBack(getEntityKey(), bill, false);
        }
    }
}
