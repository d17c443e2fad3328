/*
 * Checks receivable draft bills before the "notice claim" operation. A batch spanning more than
 * one company is rejected as a whole, with one message per bill and an immediate return. Otherwise
 * the single company's allowed-status setting is read once and cached in a map, and two batch
 * lookups find bills that already have receipt bills and bills already referenced by receipts.
 * Each bill is then checked on its own for receipt type, initialization data, cas source,
 * allocation origin, audit status, electronic transaction status, the allowed statuses, and the
 * two batch results. Errors are added, not thrown.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 执行通知认领校验器
 */
public class ReceivableBillNoticeClaimValidator extends AbstractTmcBizOppValidator  {

	private static final Log logger = LogFactory.getLog(ReceivableBillNoticeClaimValidator.class);

	@Override
	public List<String> getSelector() {
		// Fields loaded onto each entity; validate also reads id.
		List<String> selector = new ArrayList<>(4);
		selector.add("billstatus");
		selector.add("draftbillno");
		selector.add("company");
		selector.add("draftbillstatus");
		selector.add("draftbilltranstatus");
		selector.add("rectype");
		selector.add("eassrcid");
		selector.add("source");
		selector.add("electag");
		selector.add("allocbillentryid");
		return selector;
	}

	/**
	 * The company ids are collected into a set, so two bills from one company give a set of size
	 * 1.
	 */
	public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
		// 不支持多个资金组织批量通知认领，单个资金组织时获取系统参数
		Set<Long> companyIdSet = Arrays.stream(dataEntities).map(e -> e.getDataEntity().getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
		logger.info("companyIdSet size:" + SerializationUtils.toJsonString(companyIdSet));
		// Mixed companies are rejected before any parameter or receipt lookup runs.
		if (companyIdSet.size() > 1) {
			for (ExtendedDataEntity dataEntity : dataEntities) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("不支持多个资金组织的应收票据批量通知认领。", "ReceivableBillNoticeClaimValidator_3", "tmc-cdm-business"));
			}
			return;
		}
		Map<Long,String> companyIdAndSysMap=new HashMap<>(6);
		// With an empty input the set is empty, the map stays empty and the loop below never runs;
		// with one company the map always holds that company, so the lookup in the loop finds it.
		if (companyIdSet.size() == 1) {
			String appId = AppMetadataCache.getAppInfo("cdm").getId();
			Long companyId = companyIdSet.iterator().next();
			String noticeClaimAllowStatus = (String) SystemParamServiceHelper.getAppParameter(appId, "08", companyId, "noticeclaimallowstatus");
			companyIdAndSysMap.put(companyId,noticeClaimAllowStatus);
		}
		//是否已经生成收款单
		Map<Long, Boolean> billIdAndExsitMap = DraftHelper.existsRecBillByBatch(Arrays.stream(dataEntities).map(e -> e.getDataEntity().get("id")).toArray());
		//收票是否关联了收款
		Set<Long> longSet = LockDraftHelper.draftIsQuoteRecs(Arrays.stream(dataEntities).map(e -> e.getDataEntity().getLong("id")).collect(Collectors.toSet()));

		// billIdAndExsitMap and longSet were filled once for the whole batch above, so the loop
		// makes no per-bill receipt queries.
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject receivableBillDO = dataEntity.getDataEntity();
			String draftBillNo = receivableBillDO.getString("draftbillno");
			String recType = receivableBillDO.getString("rectype");
			if (StringUtils.isNotEmpty(recType)) {
				//票据“%s”已关联收款，不能操作“通知认领”。
				this.addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已关联收款，不能操作“通知认领”。", "ReceivableBillNoticeClaimValidator_1", "tmc-cdm-business",new Object[]{draftBillNo}));
			}

			String easSrcId = receivableBillDO.getString("eassrcid");//初始化数据不允许通知认领
			if (StringUtils.isNotEmpty(easSrcId)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("票据初始化数据不允许执行“通知认领”。", "ReceivableBillNoticeClaimValidator_2", "tmc-cdm-business",new Object[]{draftBillNo}));
			}

			// 收款单下推的收票登记不能通知认领
			String source = receivableBillDO.getString("source");
			// The source comparison ignores case.
			if ("cas".equalsIgnoreCase(source)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("收款单下推的收票登记不支持发起“通知认领”。", "ReceivableBillNoticeClaimValidator_4", "tmc-cdm-business"));
			}
			// 票据调度产生的收票登记不能通知认领
			Long draftEntryId = receivableBillDO.getLong("allocbillentryid");
			// Any non-empty allocbillentryid marks the bill as created by draft allocation.
			if (EmptyUtil.isNoEmpty(draftEntryId)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("票据调度产生的收票登记不能通知认领。", "ReceivableBillNoticeClaimValidator_5", "tmc-cdm-business"));
			}
			// 未审核的数据不能再通知认领
			if (!BillStatusEnum.AUDIT.getValue().equals(receivableBillDO.getString("billstatus"))) {
				// Only bills whose billstatus equals the audited enum value pass this check.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("未审核的数据不能通知认领。", "ReceivableBillNoticeClaimValidator_6", "tmc-cdm-business"));
			}

			// 提交电票为是且电票处理状态不是交易成功的单据不能通知认领
			boolean electTag = receivableBillDO.getBoolean("electag");
			String draftTranStatus = receivableBillDO.getString("draftbilltranstatus");
			// Only applies when electag is true; bills without that flag skip this check.
			if (electTag && !"success".equals(draftTranStatus)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("提交电票为是且电票处理状态不是交易成功的单据不能通知认领。", "ReceivableBillNoticeClaimValidator_7", "tmc-cdm-business"));
			}
			String draftbillstatus=receivableBillDO.getString("draftbillstatus");
			String noticeClaimAllowStatus= companyIdAndSysMap.get(receivableBillDO.getDynamicObject("company").getLong("id"));
			// An empty system parameter blocks every bill, and the status check in the else branch
			// is then skipped.
			if (EmptyUtil.isEmpty(noticeClaimAllowStatus)){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("系统参数限定不允许发起通知认领。", "ReceivableBillNoticeClaimValidator_8", "tmc-cdm-business"));
			}else {

				// Needs both a status code found as a substring of the parameter and a transaction
				// status of "success", so a non-electronic bill without "success" still fails
				// here.
				if(!(noticeClaimAllowStatus.contains(draftbillstatus)&&"success".equals(draftTranStatus))){
					String errorTips = getErrorTips(noticeClaimAllowStatus);
					this.addErrorMessage(dataEntity, ResManager.loadKDString("票据状态为%s，且交易状态为交易成功的票据才可以通知认领。", "ReceivableBillNoticeClaimValidator_9", "tmc-cdm-business",new Object[]{errorTips}));
				}

			}
			//判断是否关联了收款单
			if (billIdAndExsitMap.containsKey(receivableBillDO.getLong("id"))){
				// Only key presence is checked; the Boolean value stored for the id is not read.
				this.addErrorMessage(dataEntity, ResManager.loadKDString("票据已生成收款单并确认收款，不能通知认领。", "ReceivableBillNoticeClaimValidator_10", "tmc-cdm-business"));
			}
			//收票是否关联了收款
			if (longSet.contains(receivableBillDO.getLong("id"))){
				this.addErrorMessage(dataEntity, ResManager.loadKDString("票据已经关联收款处理，无需通知认领。", "ReceivableBillNoticeClaimValidator_11", "tmc-cdm-business"));
			}


		}
		logger.info("ReceivableBillNoticeClaimValidator end");
	}

	/**
	 * Builds the list of allowed status names shown in the status error message from the
	 * comma-separated parameter.
	 */
	private String getErrorTips(String noticeClaimAllowStatus) {
		// Codes that match none of the six enum values listed below add nothing to the text.
		String[] allowStatusList = noticeClaimAllowStatus.split(",");
		StringBuilder errorTips= new StringBuilder();
		for (String allowStatus:allowStatusList){
			if(StringUtils.equals(allowStatus,DraftBillStatusEnum.REGISTERED.getValue())){
				errorTips.append(DraftBillStatusEnum.REGISTERED.getName()).append(ResManager.loadKDString("或", "ReceivableBillNoticeClaimValidator_12", "tmc-cdm-business"));
			}else if(kd.bos.dataentity.utils.StringUtils.equals(allowStatus,DraftBillStatusEnum.PLEDGED.getValue())){
				errorTips.append(DraftBillStatusEnum.PLEDGED.getName()).append(ResManager.loadKDString("或", "ReceivableBillNoticeClaimValidator_12", "tmc-cdm-business"));
			}else if(kd.bos.dataentity.utils.StringUtils.equals(allowStatus,DraftBillStatusEnum.COLLOCATED.getValue())){
				errorTips.append(DraftBillStatusEnum.COLLOCATED.getName()).append(ResManager.loadKDString("或", "ReceivableBillNoticeClaimValidator_12", "tmc-cdm-business"));
			}else if(kd.bos.dataentity.utils.StringUtils.equals(allowStatus,DraftBillStatusEnum.ENDORSED.getValue())){
				errorTips.append(DraftBillStatusEnum.ENDORSED.getName()).append(ResManager.loadKDString("或", "ReceivableBillNoticeClaimValidator_12", "tmc-cdm-business"));
			}else if(kd.bos.dataentity.utils.StringUtils.equals(allowStatus,DraftBillStatusEnum.DISCOUNTED.getValue())){
				errorTips.append(DraftBillStatusEnum.DISCOUNTED.getName()).append(ResManager.loadKDString("或", "ReceivableBillNoticeClaimValidator_12", "tmc-cdm-business"));
			}else if(kd.bos.dataentity.utils.StringUtils.equals(allowStatus,DraftBillStatusEnum.COLLECTED.getValue())){
				errorTips.append(DraftBillStatusEnum.COLLECTED.getName()).append(ResManager.loadKDString("或", "ReceivableBillNoticeClaimValidator_12", "tmc-cdm-business"));
			}
		}
		// Each recognized status adds its name followed by the one-character joiner, so the last
		// character is dropped; for example, two recognized codes give "name1或name2或", which
		// becomes "name1或name2".
		return errorTips.length() == 0 ? "" : errorTips.substring(0,errorTips.length() -1);
	}
}
