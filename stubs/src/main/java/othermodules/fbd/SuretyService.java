// Stand-in for another module (fbd, guarantee/surety data): the dispatched suretyService that sets the status of the debt entries naming a bill.
package othermodules.fbd;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;

public class SuretyService {
    /** Every fbd_suretybill entry with debtbillid = info id and debttype = info entity gets debtstatus = info bizStatus. */
    public void updateDebtStatus(SuretyDebtEntryStatusInfo info) {
        DynamicObject[] suretyBills = BusinessDataServiceHelper.load("fbd_suretybill", "entry", new QFilter[]{
                new QFilter("entry.debtbillid", "=", info.getId()), new QFilter("entry.debttype", "=", info.getEntityName())});
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject suretyBill : suretyBills) {
            for (DynamicObject entry : suretyBill.getDynamicObjectCollection("entry")) {
                if (entry.getLong("debtbillid") == info.getId() && info.getEntityName().equals(entry.getString("debttype"))) {
                    entry.set("debtstatus", info.getBizStatus());
                    if (!changed.contains(suretyBill)) {
                        changed.add(suretyBill);
                    }
                }
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }
}
