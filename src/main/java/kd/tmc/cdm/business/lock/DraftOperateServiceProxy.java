/*
 * Wraps the draft-bill operation service so that confirming or cancelling a trade bill first makes
 * sure each draft entry is tied to an occupancy log in cdm_draftbill_log. getNoBillLogDraftData
 * fills in log ids for entries that lack them and reports whether a new lock is still needed. If
 * one is, getLockInfos builds a single lock request, a lock service writes the log, and
 * fillTradeBillBillLog copies log ids and amounts back onto the entries. Only then do the calls go
 * to DraftOperateService, inside one required transaction that is marked for rollback on any
 * exception. Every step mutates the entries of the same DraftOperateInfo in place.
 */
package kd.tmc.cdm.business.lock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftOperateServiceProxy implements IDraftOperateService{

	/**
	 * Delegate that performs the actual confirm and cancel once the entries carry log ids.
	 */
	private IDraftOperateService service;
	/**
	 * Compatibility lock service that confirm uses to create missing occupancy logs; cancel goes
	 * through LockDraftHelper instead.
	 */
	private IDraftLockService oldLockService;
	private static Log LOGGER = LogFactory.getLog(DraftOperateServiceProxy.class);

	public DraftOperateServiceProxy() {
		service = new DraftOperateService();
		oldLockService = DraftLockServiceFactory.getCompatService();
	}

	@Override
	public List<DraftOperateResultInfo> confirm(DraftOperateInfo info) {
		// TX.required joins or opens a transaction, so the log writes, the draft field reset and
		// the delegated confirm commit or roll back together.
		try(TXHandle tx = TX.required()) {
			try {
				DraftLockInfo draftLockInfo = new DraftLockInfo();
				// True only when some entry still lacks a log id after filling and the drafts are
				// on the way, so a lock must create the log.
				boolean isOnway = getNoBillLogDraftData(info, false);
				LOGGER.info("confirm isOnway is:" + isOnway);
				if(isOnway) {
					List<DraftLockInfo> draftLockInfosList = getLockInfos(info, draftLockInfo);
					List<LockResult> resultList = oldLockService.lock(draftLockInfosList, false);
					// Only one lock request is sent, so only the first result is read.
					LockResult lockResult = resultList.get(0);
					boolean success = lockResult.isSuccess();
					if(!success) {
						throw new KDBizException(ResManager.loadKDString("票据占用日志操作失败。", "DraftOperateServiceProxy_0", "tmc-cdm-business", new Object[0]));
					}
					// Must run before service.confirm so the delegate sees the new log ids and
					// amounts.
					fillTradeBillBillLog(info, lockResult);
				}
				List<DraftOperateSubInfo> draftOperateSubInfoList = info.getDraftOperateSubInfoList();
				if(EmptyUtil.isNoEmpty(draftOperateSubInfoList)){
					// The set drops duplicate draft ids when several entries point at the same
					// draft.
					Set<Long> longSet = draftOperateSubInfoList.stream().map(sub -> sub.getDraftbillId()).collect(Collectors.toSet());
					/* 补充背书信息更新 */
					updateAmountAndOldLock(longSet);
				}
				return service.confirm(info);
			} catch (Exception e) {
				// Marking rollback before rethrowing undoes any log written by the lock step in
				// this transaction.
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 * 填充单据的billlog
	 */
	private void fillTradeBillBillLog(DraftOperateInfo info, LockResult lockResult){
		List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
		Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
		Set<Long> billlogIdSet = new HashSet<>(billIdLogIdMap.values());
		DynamicObjectCollection draftLogIdArr = QueryServiceHelper.query("cdm_draftbill_log",
				"id,dealamount,draftid",
				new QFilter[]{new QFilter("id", "in", billlogIdSet)});
		// Maps log id to its dealamount, so entries without an amount can take the amount the log
		// recorded.
		Map<Long,BigDecimal> draftLogIdAndDyMap = draftLogIdArr.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getBigDecimal("dealamount")));
		for (DraftOperateSubInfo entry : entrys) {
			Long draftId = entry.getDraftbillId();
			// Lock results are keyed by draft id, and entries whose draft got no log are left
			// unchanged.
			Long billLogId = billIdLogIdMap.get(draftId);
			if (EmptyUtil.isNoEmpty(billLogId)) {
				// 填充billlog
				long billlog = entry.getBilllog();
				// An existing log id is kept; only an empty one is filled.
				if (EmptyUtil.isEmpty(billlog)) {
					entry.setBilllog(billLogId);
				}

				BigDecimal billAmount = entry.getBillamt();
				// Both an empty and a zero amount count as missing: an entry with billamt 0 whose
				// new log recorded 500 ends with billamt 500.
				if(EmptyUtil.isEmpty(billAmount) || BigDecimal.ZERO.compareTo(billAmount) == 0){
					BigDecimal transAmount = draftLogIdAndDyMap.get(billLogId);
					entry.setBillamt(transAmount);
				}
			}
		}
	}

	/**
	 * 补充背书信息更新
	 */
	private void updateAmountAndOldLock(Set<Long> draftBillIdSet){
		LOGGER.info("updateAmountAndOldLock when confrm");
		// Loads only the needed fields, then clears the endorse-pay flag and the lock source bill
		// id and type on every found draft and saves them all in one update.
		DynamicObject[] draftArr = BusinessDataServiceHelper.load("cdm_draftbillf7",
				"id,amount,isendorsepay,locksourcebillid,locksourcebilltype,availableamount,lockedamount,usedamount",
				new QFilter[]{new QFilter("id","in",draftBillIdSet)});
		// Nothing is saved when none of the ids match a draft.
		if (EmptyUtil.isNoEmpty(draftArr)) {
			for(DynamicObject draft : draftArr){
				draft.set("isendorsepay",0);
				draft.set("locksourcebillid",0);
				draft.set("locksourcebilltype",null);
			}
			SaveServiceHelper.update(draftArr);
		}
	}

	/**
	 * Fills the caller's DraftLockInfo as a PROCESS-status header for the trade bill, adds one sub
	 * entry per draft line, and returns it as a single-element list.
	 */
	private List<DraftLockInfo> getLockInfos(DraftOperateInfo info, DraftLockInfo draftLockInfo) {
		String sourceName = info.getDyTypename();
		long sourceId = info.getTradeBillId();
		List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
		draftLockInfo.setSourceBillId(sourceId);
		draftLockInfo.setSourceBillType(sourceName);
		draftLockInfo.setBizBillNo(info.getNumber());
		draftLockInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
		draftLockInfo.setBillTrade(info.getTradetype());
		List<DraftAmountLockSubInfo> draftAmountLockSubInfoList = new ArrayList<>(8);
		for (DraftOperateSubInfo entry : entrys) {
			DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
			BigDecimal bigDecimal = entry.getBillamt();
			long entryDraftBillId = entry.getDraftbillId();
			draftAmountLockSubInfo.setBillId(entryDraftBillId);
			// The amount may still be empty or zero here; fillTradeBillBillLog later replaces it
			// with the dealamount of the resulting log.
			draftAmountLockSubInfo.setDealAmount(bigDecimal);
			draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
			draftAmountLockSubInfoList.add(draftAmountLockSubInfo);
		}
		draftLockInfo.getLockSubInfoList().addAll(draftAmountLockSubInfoList);
		List<DraftLockInfo> draftLockInfosList = new ArrayList<>();
		draftLockInfosList.add(draftLockInfo);
		return draftLockInfosList;
	}

	@Override
	public List<DraftOperateResultInfo> cancel(DraftOperateInfo info) {
		List<DraftOperateResultInfo> cancelResultMap = new ArrayList<>(8);
		try(TXHandle tx = TX.required()) {
			try {
				DraftLockInfo draftLockInfo = new DraftLockInfo();
				// For cancel the on-way check is skipped, so any entry whose log cannot be found
				// triggers a new lock.
				boolean isOnway = getNoBillLogDraftData(info, true);
				LOGGER.info("cancel isOnway:" + isOnway);
				if(isOnway) {
					List<DraftLockInfo> draftLockInfosList = getLockInfos(info, draftLockInfo);
					List<LockResult> resultList = LockDraftHelper.lockBills(draftLockInfosList, false);
					// An empty result list is rejected before get(0) is read.
					if(!EmptyUtil.isNoEmpty(resultList)){
						throw new KDBizException(ResManager.loadKDString("票据占用日志操作失败。", "DraftOperateServiceProxy_0", "tmc-cdm-business", new Object[0]));
					}
					LockResult lockResult = resultList.get(0);
					boolean success = lockResult.isSuccess();
					if(!success) {
						throw new KDBizException(ResManager.loadKDString("票据占用日志操作失败。", "DraftOperateServiceProxy_0", "tmc-cdm-business", new Object[0]));
					}
					fillTradeBillBillLog(info, lockResult);
					// The delegate confirm runs with the new log ids before cancel in the same
					// transaction, so a failing cancel also rolls back this confirm.
					service.confirm(info);
				}
				cancelResultMap = service.cancel(info);
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			}
		}
		return cancelResultMap;
	}

	@Override
	public List<DraftOperateResultInfo> split(DraftOperateInfo infoList) {
		return null;
	}

	/**
	 * 查询查日志后没有日志id的数据
	 */
	private boolean getNoBillLogDraftData(DraftOperateInfo info, boolean isCancel) {
		// Example: with entries for drafts 1 and 2 where only draft 1 lacks a log id, only draft 1
		// enters this set; if every entry has a log id, the method returns false without querying.
		Set<Long> noBillLogDraftIdSet = new HashSet<>(8);
		Set<OnWayDraftInfo> lockAndHasLogIdDraftSet = new HashSet<>(8);
		List<DraftOperateSubInfo> entrys = info.getDraftOperateSubInfoList();
		for (DraftOperateSubInfo entry : entrys) {
			long billLog = entry.getBilllog();
			if (EmptyUtil.isEmpty(billLog)) {
				long draftbillId = entry.getDraftbillId();
				noBillLogDraftIdSet.add(draftbillId);
			}
		}
		if(EmptyUtil.isNoEmpty(noBillLogDraftIdSet)) {
			QFilter draftidQf = new QFilter("draftid", "in", noBillLogDraftIdSet);
			QFilter typeQf = new QFilter("sourcebilltype", "=", info.getDyTypename());
			QFilter sourceIdQf = new QFilter("sourcebillid", "=", info.getTradeBillId());
			QFilter deleteflagQf = new QFilter("deleteflag", "=", "0");
			// Only logs whose deleteflag is "0" and that were written for this same source bill
			// type and id are considered.
			DynamicObjectCollection draftLogArr = QueryServiceHelper.query("cdm_draftbill_log",
					"id,sourcebillid,sourcebilltype,draftid,dealamount",
					new QFilter[]{typeQf,draftidQf, sourceIdQf, deleteflagQf});
			if(!isCancel){
				// During confirm a missing log only matters when DraftLockCompatQuery reports at
				// least one of these drafts as on the way; otherwise no lock is created.
				lockAndHasLogIdDraftSet = DraftLockCompatQuery.queryOnWayDraftIdSet(noBillLogDraftIdSet);
				if(EmptyUtil.isNoEmpty(lockAndHasLogIdDraftSet)){
					if(EmptyUtil.isNoEmpty(draftLogArr)) {
						Map<Long, Long> dratBillIdAndLogIdMap = new HashMap<>(8);
						for (DynamicObject draftLog : draftLogArr) {
							long draftid = draftLog.getLong("draftid");
							long logId = draftLog.getLong("id");
							// When a draft has several matching logs, the last one read wins.
							dratBillIdAndLogIdMap.put(draftid, logId);
						}
						for (DraftOperateSubInfo entry : entrys) {
							long billLog = entry.getBilllog();
							if (EmptyUtil.isEmpty(billLog)) {
								long draftbillId = entry.getDraftbillId();
								Long logId = dratBillIdAndLogIdMap.get(draftbillId);
								// Drafts without a matching log keep their empty log id, yet the
								// method still returns false whenever at least one log was found.
								if(EmptyUtil.isNoEmpty(logId)){
									entry.setBilllog(logId);
								}
							}
						}
						// 在途且已有占用日志，回填日志id后返回false
						return false;
					}else {
						// 在途但没有占用日志，返回true
						return true;
					}
				}else{
					// 说明不是在途
					return false;
				}
			}else{
				// Same filling as for confirm, without the on-way check.
				if(EmptyUtil.isNoEmpty(draftLogArr)) {
					Map<Long, Long> dratBillIdAndLogIdMap = new HashMap<>(8);
					for (DynamicObject draftLog : draftLogArr) {
						long draftid = draftLog.getLong("draftid");
						long logId = draftLog.getLong("id");
						dratBillIdAndLogIdMap.put(draftid, logId);
					}
					for (DraftOperateSubInfo entry : entrys) {
						long billLog = entry.getBilllog();
						if (EmptyUtil.isEmpty(billLog)) {
							long draftbillId = entry.getDraftbillId();
							Long logId = dratBillIdAndLogIdMap.get(draftbillId);
							if(EmptyUtil.isNoEmpty(logId)){
								entry.setBilllog(logId);
							}
						}
					}
					// 已有占用日志，回填日志id后返回false
					return false;
				}else {
					// 没有占用日志，返回true
					return true;
				}
			}
		}
		// Reached when every entry already carries a log id.
		return false;
	}
}
