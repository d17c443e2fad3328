/*
 * Runs as the audit operation on trade bills. The selector adds the fields that later steps read.
 * process stamps each bill with a new global long id in batchseqid. After the base class's own
 * afterProcess, afterProcess recomputes the all-bills amount through TradeBillAmountHelper for
 * every bill whose source is not cdm-draftallocate.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

public class TradeBillAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillAuditService.class);

    @Override
    public List<String> getSelector() {
        // Starts from the base class list and appends to it, so that process and afterProcess can
        // read and set fields such as batchseqid, source and the amount fields on the entities.
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetype");
        selector.add("beendorsor");
        selector.add("description");
        selector.add("oldstatus");
        selector.add("company");
        selector.add("drafttype");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("currency");
        selector.add("bizdate");
        selector.add("amount");
        selector.add("exchangerate");
        selector.add("locamt");
        selector.add("billno");
        selector.add("createtime");
        selector.add("allocbillentryid");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("deposit");
        selector.add("isgenbysplit");
        selector.add("allbillsamount");
        selector.add("batchseqid");
        selector.add("billamt");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        logger.info("process is start");
        for (DynamicObject dataEntity : dataEntities) {
            // 为每张单据生成批次序号
            Long serialNumber = DBServiceHelper.genGlobalLongId();
            dataEntity.set("batchseqid", serialNumber);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        logger.info("afterProcess is start");
        for (DynamicObject dataEntity : dataEntities) {
            String src = dataEntity.getString("source");
            // The comparison is made on the literal, so a null source counts as not from
            // allocation and the amount is recomputed; any letter case of cdm-draftallocate skips
            // the recompute.
            boolean isFromAlloc = "cdm-draftallocate"
                    .equalsIgnoreCase(src);
            if (!isFromAlloc) {
                TradeBillAmountHelper.setAllBillAmount(dataEntity);
            }
        }
    }
}
