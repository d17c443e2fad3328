/*
 * Checks each selected draft that has a sign-in notice before it may be rejected, and adds a
 * message for each failed rule. The two sign-notice checks run for every draft. After them come
 * the voided check, the return flag and a test for a non-empty tradetype, in that order, and each
 * later test runs only when the earlier one passed. The company's checksignnotice parameter is
 * read for each draft inside the loop.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

import org.apache.commons.lang3.StringUtils;

public class EleDraftOfflineRejectValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> sic = new ArrayList<>();
		sic.add("basedraftbillno");
		sic.add("sourcebillid");//来源单
		sic.add("ticketstatus");//票据状态
		sic.add("backflag");
		sic.add("ebstatus");
		sic.add("datasource");
		sic.add("opstatus");
		sic.add("tradetype");

		sic.add("notestatus");
		sic.add("cirstatus");
		sic.add("grdbag");

		sic.add("subrange");
		sic.add("signopinion");
		sic.add("signnoticebill");// 签收通知单
		return sic;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		// The cdm app id is looked up once, before the loop, and reused for every parameter read.
		final String appId = AppMetadataCache.getAppInfo("cdm").getId();
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String noteStatus = dataEntity.getString("notestatus");
			String cirStatus = dataEntity.getString("cirstatus");
			/* 如果有通知单号且没有收到通知结果，不允许操作 */
			boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId,
					dataEntity.getDynamicObject("company").getLong("id"),
					"checksignnotice");
			String signOpinion = dataEntity.getString("signopinion");
			String signNoticeBill = dataEntity.getString("signnoticebill");
			// A draft that has a notice bill number but no opinion has not finished claiming the
			// notice and cannot be rejected.
			if (StringUtils.isNotEmpty(signNoticeBill) && StringUtils.isEmpty(signOpinion)) {
				this.addMessage(extendedDataEntity, ResManager.loadKDString("未完成通知认领的待签收票据不能操作签收或拒收。",
						"EleDraftHandleSignInValidator_7", "tmc-cdm-business"), ErrorLevel.Error);
			}
			// When the parameter is on, any opinion other than REJECT, including an empty one,
			// adds this message, so an unclaimed draft gets both messages. This call passes no
			// ErrorLevel, unlike the other messages here.
			if (checkSignNotice && !SignOpinionEnum.REJECT.getValue().equals(signOpinion)) {
				this.addMessage(extendedDataEntity, ResManager.loadKDString("系统参数控制签收通知单“同意拒收”时才能拒收票据。",
						"EleDraftHandleSignInValidator_8", "tmc-cdm-business"));
			}
			if (EleDraftNoteStatusEnum.CS05.getValue().equals(noteStatus)
					&& EleDraftCirStatusEnum.TF0501.getValue().equals(cirStatus)) {
				this.addMessage(extendedDataEntity, ResManager.loadKDString("票据已作废不能进行业务操作",
						"EleDraftOfflineSignInValidator_1", "tmc-cdm-business"), ErrorLevel.Error);
			} else {
				String isBack = dataEntity.getString("backflag");
				if ("1".equals(isBack)) {
					this.addMessage(extendedDataEntity, ResManager.loadKDString("已打回的票据不能进行业务操作",
							"EleDraftOfflineSignInValidator_2", "tmc-cdm-business"), ErrorLevel.Error);
				} else {
					String tradeType = dataEntity.getString("tradetype");
					// Any non-empty tradetype blocks the operation, so only drafts with no trade
					// type recorded can get past this check.
					if(StringUtils.isNotEmpty(tradeType)) {
						this.addMessage(extendedDataEntity, ResManager.loadKDString("该票据不能操作签收或拒收",
								"EleDraftHandleSignInValidator_6", "tmc-cdm-business"), ErrorLevel.Error);
					}
				}
			}
		}
	}
}
