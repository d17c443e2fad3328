/*
 * Defines how a stored draft bill is refreshed from bank-enterprise replies after a query, an
 * operation or a status sync, with one method per reply kind. A shared default method copies the
 * newer interface fields and picks its branch by type: a DraftBillInfo query result first, then a
 * pay-bill sync detail, then a bill sync detail. For bill syncs it also decides whether the reply
 * reports a split. If it does, it narrows the bill to its remaining sub-ticket range and
 * recomputes the amount.
 */
package kd.tmc.cdm.business.ebservice.draftbill;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Q, O and S are the reply types of query, operation and sync. The default method tests them with
 * instanceof, so any other type leaves the bill untouched.
 */
public interface IEleDraftBillUpdater<Q, O, S> {
	/**
	 * As an interface field it is implicitly static and final, so one logger is shared by every
	 * implementation.
	 */
	Log logger = LogFactory.getLog(IEleDraftBillUpdater.class);
	/**
	 * 票据查询后更新票据信息
	 * @param draftBill 票据
	 * @param noteResult 票据查询结果 作为数据来源
	 * @param returnCode 接口返回编码
	 * @param returnMsg	 接口返回描述
	 */
	void queryUpdate(DynamicObject draftBill, Q noteResult, String returnCode, String returnMsg);

	/**
	 * 票据操作后更新票据信息
	 */
	void operateUpdate(DynamicObject draftBill, O result);

	/**
	 * 票据状态同步后更新票据信息
	 */
	void syncUpdate(DynamicObject draftBill, S result);

	/**
	 * 新接口字段
	 */
	default void newEleInterfaceFields(DynamicObject draftBill, Q noteResult, S result) {
		// The query result is checked before the sync result, so when both qualify only the
		// DraftBillInfo fields are applied.
		if(noteResult instanceof DraftBillInfo){
			DraftBillInfo draftInfo = (DraftBillInfo) noteResult;
			// An empty grdbag is stored as "0" rather than left empty.
			draftBill.set("grdbag",StringUtils.isEmpty(draftInfo.getGrdBag())? "0" : draftInfo.getGrdBag());
			draftBill.set("cirstatus",draftInfo.getCirStatus());
			draftBill.set("subrange",EleDraftHelper.tranSubRangeStyle(draftInfo.getSubRange()));
			// With no sub-range but both start and end numbers present, the range is rebuilt from
			// those numbers. Both are parsed as longs, so non-numeric values throw
			// NumberFormatException, and only a pair of positive numbers replaces the sub-range.
			boolean isSubRangeEmpty = StringUtils.isEmpty(draftInfo.getSubRange()) &&
					StringUtils.isNotEmpty(draftInfo.getStartNo()) && StringUtils.isNotEmpty(draftInfo.getEndNo());
			if (isSubRangeEmpty && Long.parseLong(draftInfo.getStartNo()) > 0L && Long.parseLong(draftInfo.getEndNo()) > 0L) {
				draftBill.set("subrange",EleDraftHelper.tranSubRangeStyle(String.join(",", draftInfo.getStartNo(), draftInfo.getEndNo())));
			}
			// Guarantees subrange is never left empty after this branch.
			if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
				draftBill.set("subrange", "0");
			}
			draftBill.set("settleway",draftInfo.getSettleWay());
			draftBill.set("cleartype",draftInfo.getClearType());
		}else if (result instanceof DraftPayBillSyncDetail) {
			DraftPayBillSyncDetail paySyncDetail = (DraftPayBillSyncDetail) result;
			draftBill.set("grdbag",StringUtils.isEmpty(paySyncDetail.getGrdBag())? "0" : paySyncDetail.getGrdBag());
			draftBill.set("cirstatus",paySyncDetail.getCirStatus());
			draftBill.set("subrange",EleDraftHelper.tranSubRangeStyle(paySyncDetail.getSubRange()));
			boolean isSubRangeEmpty = StringUtils.isEmpty(paySyncDetail.getSubRange()) &&
					StringUtils.isNotEmpty(paySyncDetail.getStartNo()) && StringUtils.isNotEmpty(paySyncDetail.getEndNo());
			if (isSubRangeEmpty && Long.parseLong(paySyncDetail.getStartNo()) > 0L && Long.parseLong(paySyncDetail.getEndNo()) > 0L) {
				draftBill.set("subrange",EleDraftHelper.tranSubRangeStyle(String.join(",",paySyncDetail.getStartNo(),paySyncDetail.getEndNo())));
			}
			if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
				draftBill.set("subrange", "0");
			}
			draftBill.set("bankrefdate",paySyncDetail.getBankRefDate());
			draftBill.set("bankrefkey",paySyncDetail.getBankRefKey());
			// 出票日期
			String issueDateStr = paySyncDetail.getIssueDate();
			// The issue date is overwritten only when the reply carries one, so an empty value
			// keeps the stored date.
			if (EmptyUtil.isNoEmpty(issueDateStr)) {
				Date issueDate = DateFormatUtil.FormatDate(issueDateStr);
				draftBill.set("issueticketdate", issueDate);
			}
		}else if (result instanceof DraftBillSyncDetail){
			DraftBillSyncDetail syncDetail = (DraftBillSyncDetail) result;
			draftBill.set("grdbag",StringUtils.isEmpty(syncDetail.getGrdBag())? "0" : syncDetail.getGrdBag());
			draftBill.set("cirstatus",syncDetail.getCirStatus());
			// 电票金额
			BigDecimal amount = draftBill.getBigDecimal("amount");
			// 拆单金额
			String oppAmount = syncDetail.getOppAmount();
			// 电票状态
			String ebStatus = syncDetail.getEbStatus();
			// 流通情况
			String cirStatus = syncDetail.getCirStatus();
			// 操作方式
			String tradeType = draftBill.getString("tradetype");
			// 接口返回子票区间
			String recSubRange = EleDraftHelper.tranSubRangeStyle(syncDetail.getSubRange());
			// 票据子票区间
			String billSubRange = draftBill.getString("subrange");
			// 本币金额
			BigDecimal locamt = draftBill.getBigDecimal("locamt");
			// 开始、结束号
			boolean subRangeEmpty = StringUtils.isEmpty(syncDetail.getSubRange()) &&
					StringUtils.isNotEmpty(syncDetail.getStartNo()) && StringUtils.isNotEmpty(syncDetail.getEndNo());
			// Here the start/end fallback only changes the local recSubRange used by the split
			// test. The bill's subrange is written later by the split path or the success path.
			if (subRangeEmpty && Long.parseLong(syncDetail.getStartNo()) > 0L && Long.parseLong(syncDetail.getEndNo()) > 0L) {
				recSubRange = EleDraftHelper.tranSubRangeStyle(String.join(",", syncDetail.getStartNo(), syncDetail.getEndNo()));
			}
			// 接口返回存在子票信息说明是拆分
			boolean isSplitPart = (StringUtils.isNotEmpty(oppAmount) && amount.compareTo(new BigDecimal(oppAmount)) != 0 && (StringUtils.isNotEmpty(syncDetail.getSubRange()) || (StringUtils.isNotEmpty(syncDetail.getStartNo()) && StringUtils.isNotEmpty(syncDetail.getEndNo())) )
					&& !recSubRange.equals(billSubRange) && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType))
					|| (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType) && !recSubRange.equals(billSubRange) && EbStatus.BANK_SUCCESS.getName().equals(ebStatus));
			// 转让、贴现、提示付款成功且非拆分时转为历史持有
			if(!isSplitPart && EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
					&& (ElcDraftBillOpEnum.NOTEENDORSE.getValue().equals(tradeType) || ElcDraftBillOpEnum.NOTEDISCOUNT.getValue().equals(tradeType) || ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType))){
				// isSplitPart is true in two cases. The first is a non-cancel trade whose
				// oppAmount differs from the bill amount, carries range data, and reports a range
				// different from the stored one. The second is a bank-successful cancel with a
				// different range. This line is reached only for a successful endorse, discount or
				// present-payment that is not a split.
				draftBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
			}
			// Either a bank success or a bank failure lets a detected split be applied directly.
			boolean isSplitFlag = EbStatus.BANK_SUCCESS.getName().equals(ebStatus)
					|| EbStatus.BANK_FAIL.getName().equals(ebStatus);
			logger.info("IEleDraftBillUpdater.newEleInterfaceFields billNo = {},billSubRange = {},recSubRange = {},isSplitPart = {},isSplitFlag = {}",
					draftBill.getString("billno"),billSubRange,recSubRange,isSplitPart,isSplitFlag);
			// 锁定拆分流通
			boolean isSplitFlag2 = false;
			// Only a split with neither final status and a TF0302 circulation status consults the
			// configuration; otherwise isSplitFlag2 stays false.
			if (isSplitPart && !isSplitFlag && EleDraftCirStatusEnum.TF0302.getValue().equals(cirStatus)) {
				// Requires draftaccount to be set. The filter matches configuration rows whose
				// default account is the bill's draft account.
				QFilter orgFilter = new QFilter("defaultaccount.id", "in", draftBill.getDynamicObject("draftaccount").getLong("id"));
				DynamicObjectCollection eleTicIdColl = QueryServiceHelper.query("cdm_electicdirconset", "id,islockedsplit", new QFilter[]{orgFilter});
				// 是否锁定拆分流通
				boolean isLockedSplit = eleTicIdColl.size() == 0 ? false : eleTicIdColl.get(0).getBoolean("islockedsplit");
				// With no configuration row, locking counts as off. Otherwise only the first row's
				// flag is read, and it counts only while the bank status is processing or
				// BANK_UNKNOWN.
				isSplitFlag2 = (EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus)) && isLockedSplit;
			}
			if (isSplitPart && (isSplitFlag || isSplitFlag2)) {
				String subEleBill = "";
				if (StringUtils.isNotEmpty(syncDetail.getSubRange())) {
					String usedEleBill = EleDraftHelper.tranSubRangeStyle(syncDetail.getSubRange());
					// Adds one to the number after the dash of the used range. For example, a
					// converted used range of 1-5000 with initsubrange 1-10000 gives 5001-10000.
					String startFlag = String.valueOf(Long.parseLong(usedEleBill.substring(usedEleBill.indexOf("-") + 1)) + 1L);
					// The end always comes from initsubrange rather than the current subrange.
					String endFlag = draftBill.getString("initsubrange").substring(draftBill.getString("initsubrange").indexOf("-") + 1);
					subEleBill = startFlag + "-" + endFlag;
					draftBill.set("subrange", subEleBill);
					logger.info("IEleDraftBillUpdater.newEleInterfaceFields SubRange isNotEmpty billNo = {},subEleBill = {}",
							draftBill.getString("billno"),subEleBill);
				}else if (StringUtils.isNotEmpty(syncDetail.getStartNo()) && StringUtils.isNotEmpty(syncDetail.getEndNo())){
					// Without a sub-range, the used part ends at the reply's end number. For
					// example, end number 3000 with initsubrange 1-10000 gives 3001-10000.
					String startFlag = String.valueOf(Long.parseLong(syncDetail.getEndNo()) + 1L);
					String endFlag = draftBill.getString("initsubrange").substring(draftBill.getString("initsubrange").indexOf("-") + 1);
					subEleBill = startFlag + "-" + endFlag;
					draftBill.set("subrange", subEleBill);
					logger.info("IEleDraftBillUpdater.newEleInterfaceFields SubRange isEmpty billNo = {},subEleBill = {}",
							draftBill.getString("billno"),subEleBill);
				}
				// subEleBill stays empty when the reply had neither form of range, and a null pair
				// from the helper also skips the update; either way amount and usedamount are
				// unchanged.
				if(StringUtils.isNotEmpty(subEleBill)){
					Pair<Long, Long> rangeLong = EleDraftHelper.tranSubRangeToLeftRight(subEleBill);
					if(rangeLong != null){
						long subBillStartFlag =rangeLong.getLeft();
						long subBillEndFlag = rangeLong.getRight();
						// Each sub-ticket counts as 0.01, computed exactly as a count in cents.
						// For example, if the helper returns 5001 and 10000, the result is (10000
						// - 5001 + 1) * 0.01 = 50.
						BigDecimal splitAmount = BigDecimal.valueOf(subBillEndFlag - subBillStartFlag + 1L, 2);
						draftBill.set("amount", splitAmount);
						// 已使用金额
						BigDecimal usedAmount = draftBill.getBigDecimal("usedamount");
						// The reply's oppAmount is added to the running used amount. An empty
						// oppAmount adds nothing; BigDecimal throws if a non-empty one does not parse.
						draftBill.set("usedamount",usedAmount.add(StringUtils.isEmpty(oppAmount) ? BigDecimal.ZERO : new BigDecimal(oppAmount)));
						logger.info("IEleDraftBillUpdater.newEleInterfaceFields SubRange isEmpty billNo = {},splitAmount = {}",
								draftBill.getString("billno"),splitAmount);
					}
				}
			}else if(EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && !ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)){
				// A successful non-cancel trade that is not applied as a split takes the reply's
				// range outright. Here the start/end fallback applies whenever both numbers are
				// present.
				draftBill.set("subrange",EleDraftHelper.tranSubRangeStyle(syncDetail.getSubRange()));
				boolean isSubRangeEmpty = StringUtils.isEmpty(syncDetail.getSubRange()) &&
						StringUtils.isNotEmpty(syncDetail.getStartNo()) && StringUtils.isNotEmpty(syncDetail.getEndNo());
				if (isSubRangeEmpty) {
					draftBill.set("subrange",EleDraftHelper.tranSubRangeStyle(String.join(",", syncDetail.getStartNo(), syncDetail.getEndNo())));
				}
				if (StringUtils.isEmpty(draftBill.getString("subrange"))) {
					draftBill.set("subrange", "0");
				}
				logger.info("IEleDraftBillUpdater.newEleInterfaceFields BANK_SUCCESS billNo = {},SubRange = {}",
						draftBill.getString("billno"),draftBill.getString("subrange"));
			}
			// Interest is copied on every bill sync reply, whatever the split outcome.
			draftBill.set("interest",syncDetail.getInterest());
		}
	}

}
