// Stand-in for the base library (kd.tmc.fbp): surety (guarantee/deposit) links of debt bills, held as entry rows of fbd_suretybill.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SuretyHelper {
    /** Removes the surety entry rows whose debt is one of these bills (debtbillid, debttype = the bill's entity). */
    public static void cancelSuretiesLink(DynamicObject[] debtBills) {
        if (debtBills.length == 0) {
            return;
        }
        String debtType = debtBills[0].getDataEntityType().getName();
        Set<Long> ids = new HashSet<>();
        for (DynamicObject bill : debtBills) {
            ids.add(bill.getLong("id"));
        }
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load("fbd_suretybill", "entry", new QFilter[]{new QFilter("entry.debtbillid", "in", ids)});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject suretyBill : suretyBills) {
            boolean removed = suretyBill.getDynamicObjectCollection("entry").removeIf(e -> ids.contains(e.getLong("debtbillid"))
                    && (e.getString("debttype") == null || e.getString("debttype").isEmpty() || debtType.equals(e.getString("debttype"))));
            if (removed) {
                changed.add(suretyBill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
