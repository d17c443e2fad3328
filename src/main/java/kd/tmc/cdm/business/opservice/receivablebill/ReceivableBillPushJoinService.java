/*
 * Runs the pushjoin operation of receivable bills: puts each bill into the pool whose id the option
 * variable billpool carries and stamps the time it joined (the fields that leaving a pool clears).
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReceivableBillPushJoinService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        DynamicObject pool = BusinessDataServiceHelper.loadSingle(Long.valueOf(getOperationVariable().get("billpool")), "cdm_billpool");
        Date now = new Date();
        for (DynamicObject bill : dataEntities) {
            bill.set("billpool", pool);
            bill.set("intopooltime", now);
        }
        SaveServiceHelper.save(dataEntities);
    }
}
