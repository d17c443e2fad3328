/*
 * Refuses to disable a bill pool while any cdm_draftbillf7 record still refers to it through its
 * billpool field. One error is added per such pool, so the other pools in the batch are still
 * checked.
 */
package kd.tmc.cdm.business.validate.billpool;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 禁用票据池的校验器
 */
public class BillPoolDisableValidator extends AbstractTmcBizOppValidator {


    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject billPool = extendedDataEntity.getDataEntity();
            // Only tells whether a match exists, so the message does not say how many bills
            // remain.
            boolean exists = QueryServiceHelper.exists("cdm_draftbillf7",
                    new QFilter("billpool", "=", billPool.getPkValue()).toArray());
            if (exists) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("票据池内存在已入池票据，请出池操作后，再禁用。", "BillPoolDisableValidator_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }
}
