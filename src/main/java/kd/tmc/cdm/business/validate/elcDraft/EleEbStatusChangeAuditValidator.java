/*
 * Audit check for electronic-draft trade-status change bills, applied row by row to the entry
 * collection. A row must currently be in BANK_EXCEPTION or BANK_UNKNOWN, and its target status
 * must be success or fail. Each failing condition adds its own error, so a bill with two bad rows
 * can collect four messages.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;

/**
 *描述：电票交易状态变更审核校验器
 **/
public class EleEbStatusChangeAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Adds the two entry fields to the parent's selector instead of starting a new list, so
        // the parent's fields stay requested.
        List<String> selector = super.getSelector();
        selector.add("entryentity.ebstatus");
        selector.add("entryentity.afterebstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entry) {
                String ebStatus = row.getString("ebstatus");
                // The current status is compared with string literals, while the target status is
                // compared with BankReturnStatusEnum values. A null or empty current status fails
                // this check.
                if (!"BANK_EXCEPTION".equals(ebStatus) && ! "BANK_UNKNOWN".equals(ebStatus)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对“电票交易状态”为“交易未确认”的记录进行变更。", "ElcDraftModifyEbStatusValidator_1", "tmc-cdm-business",  new Object[0]));
                }

                String afterEbStatus = row.getString("afterebstatus");
                // An empty target status is neither success nor fail, so it also raises this
                // error.
                if (!BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(afterEbStatus) && ! BankReturnStatusEnum.BANK_FAIL.getValue().equals(afterEbStatus)){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅支持操作“修改后电票交易状态”为“交易成功”或“交易失败”的记录。", "EleEbStatusChangeAuditValidator_1", "tmc-cdm-business",  new Object[0]));
                }
            }
        }
    }
}
