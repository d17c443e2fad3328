/*
 * Writes the draft side's state back to the cash module. writePayStatus sets the status of one
 * cash pay bill (cas_paybill), e.g. drafting while a draft pays it or back to audited when the
 * draft is withdrawn, and saves it; an unknown or empty id changes nothing.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CasWriteBackHelper {

    public static void writePayStatus(String payBillId, String billStatus) {
        if (EmptyUtil.isEmpty(payBillId)) {
            return;
        }
        Long id = Long.valueOf(payBillId);
        if (QueryServiceHelper.exists("cas_paybill", id)) {
            DynamicObject payBill = TmcDataServiceHelper.loadSingle(id, "cas_paybill");
            payBill.set("billstatus", billStatus);
            SaveServiceHelper.save(new DynamicObject[]{payBill});
        }
    }
}
