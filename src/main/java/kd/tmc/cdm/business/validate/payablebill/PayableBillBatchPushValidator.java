/*
 * Submission check for invoice registration that rejects every record whose billstatus is not "C".
 * Each such record gets an error-level message, and the others pass.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 提交开票登记校验器
 **/
public class PayableBillBatchPushValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = new ArrayList<>();
		selector.add("billstatus");
		selector.add("entryentity");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			String status = data.getString("billstatus");
			boolean isSubmit = true;
			// The decision rests only on billstatus equal to "C". Any other value, including null,
			// adds the error.
			if (!"C".equals(status)) {
				isSubmit = false;
				addMessage(dataEntity, ResManager.loadKDString("只有单据状态为“已审核”且未提交开票登记的非作废数据才能提交开票登记。", "PayableBillPushValidator_0", "tmc-cdm-business"), ErrorLevel.Error);
			}
		}
	}


}
