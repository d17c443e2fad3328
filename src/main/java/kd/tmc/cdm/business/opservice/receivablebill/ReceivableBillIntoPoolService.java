/*
 * Runs the intopool operation of receivable bills: hands the bills to IntoPoolHelper, which pushes
 * each one into a pool by the enabled into-pool rules. With the option variable isMustInto "true" a
 * bill that its inner-pool rule does not take goes into any enabled pool of its company instead.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cdm.business.service.IntoPoolHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class ReceivableBillIntoPoolService extends AbstractTmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
            ids.add(bill.getLong("id"));
        }
        IntoPoolHelper.autoIntoPool(ids, Boolean.valueOf(getOperationVariable().get("isMustInto")));
    }
}
