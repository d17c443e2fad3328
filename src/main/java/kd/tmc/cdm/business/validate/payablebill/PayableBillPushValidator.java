/*
 * Checks, before a push, that each selected payable bill has billstatus "C" and that no other
 * cdm_payablebill record already names it as its source bill, adding an error to each bill that
 * fails. Both checks report the same message, so a bill failing both gets it twice.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 	生单操作校验
 */

public class PayableBillPushValidator extends AbstractTmcBizOppValidator{

	/**
	 * Only billstatus is requested, because the source-bill check queries the database by primary
	 * key instead of reading loaded fields.
	 */
	@Override
	public List<String> getSelector() {
		List<String> sic = new ArrayList<String>();
		sic.add("billstatus");
		return sic;
	}
	
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			String status = data.getString("billstatus");
			if (!"C".equals(status)) {
				addMessage(dataEntity, ResManager.loadKDString("只有单据状态为“已审核”且未提交开票登记的非作废数据才能提交开票登记。", "PayableBillPushValidator_0", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			}
			// 已存在由本单生成的非作废应付票据时不允许再次提交
			DynamicObject[] payBills = TmcDataServiceHelper.load("cdm_payablebill", "id", new QFilter[]{new QFilter("sourceBillId", "=", data.getPkValue()).and("billstatus", "<>", "H")});
			if (payBills != null && payBills.length > 0) {
				addMessage(dataEntity, ResManager.loadKDString("只有单据状态为“已审核”且未提交开票登记的非作废数据才能提交开票登记。", "PayableBillPushValidator_0", "tmc-cdm-business", new Object[0]), ErrorLevel.Error);
			}
		}
	}
}
