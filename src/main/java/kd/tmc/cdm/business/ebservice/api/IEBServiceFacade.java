/*
 * Declares the facade for electronic draft bill work with the bank-enterprise service. It covers
 * querying bills by accounts, dates and drawer org or by IDs, and running named operations on
 * bills and pay bills. It also covers syncing their status manually or automatically, updating
 * claim status, working out split interest details, and allocating bank trade or imported data
 * into bill lists. Most calls hand back a list of NoteResult.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The allocation call returns a Pair that carries a Boolean alongside the result list. The import
 * query takes its start bound as a Date but its end bound as a String, so the two bounds arrive in
 * different forms.
 */
public interface IEBServiceFacade {
	/**
	 * 查询电票
	 *
	 * @param draftBillAccountIds
	 * @param bankTradeAccountIds
	 * @param orgBankIds
	 * @param beginDate
	 * @param endDate
	 * @param drawerOrgId
	 * @param draftType
	 */
	List<NoteResult> queryDraftBill(List<String> draftBillAccountIds, Map<String, List<String>> bankTradeAccountIds, List<Long> orgBankIds, Date beginDate, Date endDate, String drawerOrgId, Long draftType);

	/**
	 * 电票操作
	 *
	 * @param operation
	 * @param draftBills
	 */
	List<NoteResult> draftBillOp(String operation, List<DynamicObject> draftBills);

	/**
	 * 票据状态同步
	 *
	 * @param draftBills
	 * @param isManual
	 */
	List<NoteResult> draftBillSync(List<Long> draftBills, boolean isManual);

	/**
	 * 电票付款操作
	 *
	 * @param operation
	 * @param payBills
	 */
	List<NoteResult> draftPayBillOp(String operation, List<DynamicObject> payBills);

	/**
	 * 电票付款状态同步
	 *
	 * @param payBills
	 * @param isManual
	 */
	List<NoteResult> draftPayBillSync(List<Long> payBills, boolean isManual);

	/**
	 * 电票认领状态更新
	 *
	 * @param bankBills
	 * @param hitBillIds
	 * @param hitBillMap
	 */
	List<NoteResult> draftBillUpdateStatus(DynamicObject[] bankBills, List<Long> hitBillIds, Map<Long, String> hitBillMap);

	/**
	 * 根据id查询
	 *
	 * @param draftBillIds
	 */
	List<NoteResult> queryDraftBillByIds(List<Long> draftBillIds);

	/**
	 * 电票拆分生成子票各利息测算
	 *
	 * @param draftBills
	 */
	List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> draftBills);

	/**
	 * 根据传入银行电票交易信息分配并转换为电票列表
	 *
	 * @param billNo
	 */
	Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject billNo);

	/**
	 * 银企模块-根据导入的电票交易信息查询并转换为电票列表
	 *
	 * @param draftBillAccountIds
	 * @param bankTradeAccountIds
	 * @param orgBankIds
	 * @param hasDivExist
	 * @param startDate
	 * @param endDate
	 * @param drawerOrgId
	 */
	List<NoteResult> queryDraftBillByImportBankData(List<String> draftBillAccountIds,
													Map<String, List<String>> bankTradeAccountIds, List<Long> orgBankIds,
													boolean hasDivExist, Date startDate, String endDate, long drawerOrgId);


}
