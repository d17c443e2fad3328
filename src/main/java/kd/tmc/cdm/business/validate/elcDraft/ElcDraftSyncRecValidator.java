/*
 * Checks each selected draft before its bank operation status is synchronised, and reports
 * problems as error messages. Like the pay-side check, validate prefetches submitted
 * cdm_ebstatuschange bills for all selected ids in one query and groups them by source id. Which
 * statuses are accepted depends on tradetype: for the NOTECANCLE type BANK_FAIL also counts as
 * syncable, while other types accept only the processing, exception and unknown statuses. Drafts
 * that pass reach the return-flag check, and only drafts that are not returned are then checked
 * for pending change bills.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class ElcDraftSyncRecValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> sic = new ArrayList<>();
		sic.add("ebstatus");
		sic.add("backflag");

		sic.add("notestatus");
		sic.add("cirstatus");

		sic.add("grdbag");
		sic.add("tradetype");
		return sic;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		Set<Long> ids = Arrays.stream(extendedDataEntities).map(s -> s.getDataEntity().getLong("id")).collect(Collectors.toSet());
        //先取出相关所有提交的单据
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        filter.and("entryentity.billsourceid", "in", ids);
        DynamicObjectCollection ebStatusChange = QueryServiceHelper.query("cdm_ebstatuschange", "billno,entryentity.billsourceid billsourceid", new QFilter[] { filter });
        Map<Long, List<DynamicObject>> eleBillIdMap = ebStatusChange.stream().collect(Collectors.groupingBy(s -> s.getLong("billsourceid")));//按来源单据分组已提交的操作状态变更单

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();

			String ebStatus = dataEntity.getString("ebstatus");
            // BANK_FAIL is absent from this set, so a draft of any non-cancel type whose
            // transaction failed cannot be synchronised.
            boolean canSyncStatus = EbStatus.EB_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_EXCEPTION.getName().equals(ebStatus)
                    || "BANK_UNKNOWN".equals(ebStatus);
            String tradeType = dataEntity.getString("tradetype");
            // Example: a tradetype other than NOTECANCLE with ebstatus BANK_FAIL fails
            // canSyncStatus and stops here, while the same status with NOTECANCLE falls through to
            // the else branch.
            if (!ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !canSyncStatus) {
				addMessage(extendedDataEntity, ResManager.loadKDString("只有银企处理中、银行处理中、交易未确认的单据才能同步电票操作状态。",
						"ElcDraftBusinessPayValidator_11", "tmc-cdm-business"), ErrorLevel.Error);
			} else {
				// This wider set adds BANK_FAIL. It only changes the outcome for NOTECANCLE
				// drafts, because any other draft reaching this point has already passed
				// canSyncStatus, whose statuses are all included here.
				boolean canNoteCancelSyncStatus = EbStatus.EB_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_PROCESSING.getName().equals(ebStatus)
						|| EbStatus.BANK_EXCEPTION.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus) || EbStatus.BANK_FAIL.getName().equals(ebStatus);
				if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !canNoteCancelSyncStatus) {
					addMessage(extendedDataEntity, ResManager.loadKDString("只有银企处理中、银行处理中、交易未确认、交易失败的撤销单据才能同步电票操作状态。",
							"ElcDraftBusinessPayValidator_21", "tmc-cdm-business"), ErrorLevel.Error);
				} else {
					String isBack = dataEntity.getString("backflag");
					if ("1".equals(isBack)) {
						addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作",
								"ElcDraftBusinessPayValidator_9", "tmc-cdm-business"), ErrorLevel.Error);
					} else {  // 操作状态为空的时候不能同步
						if (StringUtils.isEmpty(ebStatus)) {
							addMessage(extendedDataEntity, ResManager.loadKDString("请先进行操作后再同步电票操作状态。",
									"ElcDraftSyncRecValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
						}
						// This check runs in the same branch as the empty-status check, so a draft
						// can collect both messages; only the first change bill's number is named.
						long id = dataEntity.getLong("id");
						if (eleBillIdMap.containsKey(id)) {
							this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
									"选择记录包含已提交状态的操作状态变更单“%s”，请先处理完成后再进行操作。", "ElcDraftBusinessPayValidator_8",
									"tmc-cdm-business", eleBillIdMap.get(id).get(0).getString("billno")));
						}
					}
				}
			}
		}
	}
}
