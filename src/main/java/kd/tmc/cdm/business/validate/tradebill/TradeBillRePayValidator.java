/*
 * Validates trade-processing bills before a failed-payment repay. Each bill is checked on its own:
 * it is rejected if it was already confirmed as failed or sent back after a failed discount, and
 * otherwise at least one entry must pass TradeBillHelper.canRepayDraftEntry. Problems are recorded
 * with addErrorMessage, and validation never stops at the first error.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 业务处理单失败重付校验器
 *
 */
public class TradeBillRePayValidator extends AbstractTmcBizOppValidator {
	@Override
	public List<String> getSelector() {
		// Adds the header flags and the entry fields that the entry check reads, such as
		// entrys.transtatus, entrys.entryisrepay and entrys.entryisrejectrefund.
		List<String> selector = super.getSelector();
		selector.add("tradetype");
		selector.add("isrepay");
		selector.add("billstatus");
		selector.add("isdrawfail");
		selector.add("isrejectrefund");
		selector.add("isfaildiscount");
		selector.add("entrys.entryisrejectrefund");
		selector.add("entrys.transtatus");
		selector.add("entrys.entryisrepay");
		selector.add("entrys.changeflag");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity data : dataEntity) {
			DynamicObject tradeBill = data.getDataEntity();
			boolean isdrawfail = tradeBill.getBoolean("isdrawfail");
			if (isdrawfail){
				addErrorMessage(data, ResManager.loadKDString("已发起过确认失败，不能进行失败重付。", "TradeBillRePayValidator_2", "tmc-cdm-business"));
			}
			// The isfaildiscount check and the entry check are exclusive, so a bill that was sent
			// back gets no entry message.
			boolean isfromequalspilt = tradeBill.getBoolean("isfaildiscount");
			if(isfromequalspilt){
				addErrorMessage(data, ResManager.loadKDString("已经进行贴现失败打回的单据不能进行失败重付。", "TradeBillRePayValidator_3", "tmc-cdm-business"));
			}
			else
			{
				DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
				// anyMatch short-circuits on the first repayable entry, and a bill with no entries
				// is rejected.
				boolean validateEntryTranStatus = entries.stream().anyMatch(TradeBillHelper::canRepayDraftEntry);
				if (!validateEntryTranStatus) {
					addErrorMessage(data, ResManager.loadKDString("仅允许操作已选票据的“票据交易状态”是“交易失败”或者换票后“票据交易状态”为空，且没有发生拒收退票或失败重付的数据。","TradeBillRePayValidator_1", "tmc-cdm-business"));
				}
			}
		}
	}

}
