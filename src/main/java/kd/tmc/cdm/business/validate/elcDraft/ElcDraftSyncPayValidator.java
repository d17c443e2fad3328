/*
 * Checks each selected electronic draft before its bank operation status is synchronised, and
 * reports each problem as an error message instead of throwing. validate first runs one query for
 * all submitted cdm_ebstatuschange bills whose entry rows point at any selected id, then groups
 * them by that source id, so the per-draft loop does map lookups instead of one query per draft.
 * In the loop a voided draft is rejected first, then a draft whose ebstatus is outside the
 * syncable set. Only drafts that pass both are checked for the return flag and for pending change
 * bills.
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
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

public class ElcDraftSyncPayValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> sic = new ArrayList<>();
		sic.add("ebstatus");
		sic.add("ticketstatus");//票据状态

		sic.add("backflag");
		sic.add("notestatus");
		sic.add("cirstatus");
		sic.add("subrange");
		return sic;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// Collecting the ids into a set means a draft selected twice appears only once in the
		// in-filter below.
		Set<Long> ids = Arrays.stream(extendedDataEntities).map(s -> s.getDataEntity().getLong("id")).collect(Collectors.toSet());
        //先取出相关所有提交的单据
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        filter.and("entryentity.billsourceid", "in", ids);
        DynamicObjectCollection ebStatusChange = QueryServiceHelper.query("cdm_ebstatuschange", "billno,entryentity.billsourceid billsourceid", new QFilter[] { filter });
        // groupingBy keeps every matching row, so a change bill with several entries for the same
        // draft appears more than once in that draft's list.
        Map<Long, List<DynamicObject>> eleBillIdMap = ebStatusChange.stream().collect(Collectors.groupingBy(s -> s.getLong("billsourceid")));//按来源单据分组已提交的操作状态变更单

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String ebStatus = dataEntity.getString("ebstatus");
            // Five statuses count as syncable here, including BANK_FAIL and the literal
            // "BANK_UNKNOWN" compared as a raw string; a null ebstatus matches none of them and
            // the draft is rejected.
            boolean canSyncStatus = EbStatus.EB_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_EXCEPTION.getName().equals(ebStatus) || EbStatus.BANK_FAIL.getName().equals(ebStatus)
                    || "BANK_UNKNOWN".equals(ebStatus);
					String noteStatus = dataEntity.getString("notestatus");
					String cirStatus = dataEntity.getString("cirstatus");
					// The voided check runs first, so a voided draft gets only this message
					// whatever its ebstatus is.
					if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)
							&& EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
						addMessage(extendedDataEntity,
								ResManager.loadKDString("票据已作废不能进行业务操作",
										"ElcDraftBusinessPayValidator_10", "tmc-cdm-business"),
								ErrorLevel.Error);
					} else if (!canSyncStatus) {
						addMessage(extendedDataEntity, ResManager.loadKDString("只有银企处理中、银行处理中、交易未确认的单据才能同步电票操作状态。",
								"ElcDraftBusinessPayValidator_11", "tmc-cdm-business"), ErrorLevel.Error);
					} else {
						String isBack = dataEntity.getString("backflag");
						// Reporting a returned draft does not skip the pending-bill check below,
						// so one draft can receive both errors.
						if ("1".equals(isBack)) {
							addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作",
									"ElcDraftBusinessPayValidator_9", "tmc-cdm-business"), ErrorLevel.Error);
						}
						long id = dataEntity.getLong("id");
						if (eleBillIdMap.containsKey(id)) {
							// Only the bill number of the first submitted change bill found for
							// the draft goes into the message, even when several exist.
							this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
									"选择记录包含已提交状态的操作状态变更单“%s”，请先处理完成后再进行操作。", "ElcDraftBusinessPayValidator_8",
									"tmc-cdm-business", eleBillIdMap.get(id).get(0).getString("billno")));
						}
					}
		}
	}
}
