/*
 * During audit, process copies amount into supperbillamount for every bill whose supperbillamount
 * is empty, leaving filled values unchanged.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PayableBillAuditService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(PayableBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // These are the fields loaded for the bills being audited.
        List<String> sic = new ArrayList<>();
        sic.add("creditlimit");
        sic.add("draftbilltranstatus");
        sic.add("draftbilltype");
        sic.add("drawercompany");
        sic.add("amount");
        sic.add("supperbillamount");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        long time1 = System.currentTimeMillis();
        logger.info("PayableBillAuditrService size:{},cost:{}", dataEntities.length, System.currentTimeMillis() - time1 );

        for (DynamicObject dataEntity : dataEntities) {
            BigDecimal billamount = dataEntity.getBigDecimal("supperbillamount");
            BigDecimal amount = dataEntity.getBigDecimal("amount");
            // Only empty values are replaced, so a supperbillamount that is already set is kept;
            // if amount is also empty, the field stays empty.
            if (EmptyUtil.isEmpty(billamount)) {
                dataEntity.set("supperbillamount", amount);
            }
        }

        logger.info("PayableBillAuditService process is end");

    }



}
