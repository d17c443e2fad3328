/*
 * Decides, record by record, whether a bill's guarantee deposit may be released in a batch. The
 * guarantee type is read from paybilltype for cdm_payablebill and from billingtype otherwise.
 * fbd_suretybill is then queried for rows whose entry.debtbillid is this bill's primary key. For a
 * payable bill with no direct match, the lookup retries through the cdm_payablebill_ap_manual bill
 * that owns the source entry. Exactly one surety bill must be found, and it must be audited and in
 * the surety_done or surety_part business status.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 *描述：批量存出保证金校验.
 **/
public class PayableBillBatchSuretyReleaseValidator extends AbstractTmcBizOppValidator {
	@Override
	public List<String> getSelector() {
		List<String> selector = new ArrayList<>();
		selector.add("billstatus");
		selector.add("entry_surety");
		selector.add("sourcebillid");
		selector.add("paybilltype");
		selector.add("billingtype");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject payDy = dataEntity.getDataEntity();
			// The entity type name decides which field holds the bill type.
			boolean isPayablebill = "cdm_payablebill".equals(payDy.getDataEntityType().getName());
			String paybillTypeStr = "";
			if (isPayablebill) {
				paybillTypeStr = payDy.getString("paybilltype");
			} else {
				paybillTypeStr = payDy.getString("billingtype");
			}
			//判断是否有保证金。是否有关联的保证金存入单
			if (!EmptyUtil.isEmpty(paybillTypeStr) && paybillTypeStr.contains("guarantee")) {//有保证金
				QFilter idFilter = new QFilter("entry.debtbillid", "=", dataEntity.getBillPkId());
				DynamicObjectCollection suretyBills = QueryServiceHelper.query("fbd_suretybill", "id,billstatus,bizstatus", new QFilter[]{idFilter});
				// More than one linked surety bill ends the checks for this record with the
				// multi-bill error. Zero or one match continues.
				if (EmptyUtil.isNoEmpty(suretyBills) && suretyBills.size() > 1) {
					addErrorMessage(dataEntity, ResManager.loadKDString("当前业务单据关联了多笔保证金存入单，不支持批量存出，请到担保管理应用下进行对应的业务操作。", "PayableBillBatchSuretyReleaseValidator_3",
							"tmc-fbd-mservice", new Object[0]));
				} else {
					//来源于单据的数据，单据中也需要有保证金
					boolean containsSourcebillid = payDy.getDataEntityType().getProperties().containsKey("sourcebillid");//部分单据中没有此字段
					Long sourceBillId = containsSourcebillid ? payDy.getLong("sourcebillid") : 0L;
					// The fallback lookup runs only for cdm_payablebill records with no direct
					// surety bill and a non-empty source id. sourcebillid is matched against
					// entryentity.id, so it holds an entry id of the manual payable bill.
					if (EmptyUtil.isEmpty(suretyBills) && isPayablebill && EmptyUtil.isNoEmpty(sourceBillId)) {
						boolean suretyBillExists = false;
						DynamicObject payablebillApManual = QueryServiceHelper.queryOne("cdm_payablebill_ap_manual", "id", new QFilter[]{new QFilter("entryentity.id", "=", sourceBillId)});
						if (EmptyUtil.isNoEmpty(payablebillApManual)) {//查询来源单据关联的保证金存入单
							// This reassigns suretyBills, so the status checks further down use
							// the surety bills of the source bill.
							suretyBills = QueryServiceHelper.query("fbd_suretybill", "billstatus,bizstatus,id", new QFilter[]{new QFilter("entry.debtbillid", "=", payablebillApManual.getPkValue())});
							if (EmptyUtil.isNoEmpty(suretyBills) && suretyBills.size() > 1) {
								addErrorMessage(dataEntity, ResManager.loadKDString("当前业务单据关联了多笔保证金存入单，不支持批量存出，请到担保管理应用下进行对应的业务操作。", "PayableBillBatchSuretyReleaseValidator_3",
										"tmc-fbd-mservice", new Object[0]));
								continue;
							}
							if (EmptyUtil.isNoEmpty(suretyBills)) {//有保证金，可以进行保证金存出
								suretyBillExists = true;
							}
						}
						// If the fallback finds nothing, the record gets the no-guarantee error
						// and skips the remaining checks.
						if (!suretyBillExists) {
							addErrorMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作存出保证金。", "PayableBillBatchSuretyReleaseValidator_0",
									"tmc-cdm-business", new Object[0]));
							continue;
						}
					}
					// Reached with an empty result for records that did not use the fallback, such
					// as other entity types or records with no source id.
					if (EmptyUtil.isEmpty(suretyBills)) {
						addErrorMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作存出保证金。", "PayableBillBatchSuretyReleaseValidator_0",
								"tmc-cdm-business", new Object[0]));
					} else {
						// At most one row is present here, because multiple matches were rejected
						// earlier. The billstatus and bizstatus checks are independent, so both
						// errors can be added.
						DynamicObject suretyBill = suretyBills.get(0);
						if (!BillStatusEnum.AUDIT.getValue().equals(suretyBill.getString("billstatus"))) {
							addErrorMessage(dataEntity, ResManager.loadKDString("存出保证金失败，仅支持存出已审核的保证金单据。", "PayableBillBatchSuretyReleaseValidator_1",
									"tmc-cdm-business", new Object[0]));
						}
						if (!Arrays.asList("surety_done", "surety_part").contains(suretyBill.getString("bizstatus"))) {
							addErrorMessage(dataEntity, ResManager.loadKDString("保证金存入单非“已存入”、“部分存出”状态，不允许存出保证金。", "PayableBillBatchSuretyReleaseValidator_2",
									"tmc-cdm-business", new Object[0]));
						}
					}
				}
			} else {//没有保证金
				// A record without a guarantee type is rejected without any query.
				addErrorMessage(dataEntity, ResManager.loadKDString("所选数据无保证金信息，不能操作存出保证金。", "PayableBillBatchSuretyReleaseValidator_0",
						"tmc-cdm-business", new Object[0]));
			}
		}
	}
}
