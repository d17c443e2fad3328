/*
 * Cancels the claim notices raised from receivable bills. Each selected receivable's notice number
 * is collected, and the matching claim-center bills are checked: they must be unmerged, not posted
 * as unclaimed, without a claim bill and in waiting status. Bills that pass are deleted in a
 * separate transaction. After the delete, the notice links are cleared on electronic sign records
 * and on every receivable sharing the same notice, and cancel messages are sent to the recipients
 * gathered during validation. Errors are reported per receivable through operationResult.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper;
import kd.tmc.cdm.common.enums.ClaimAuthorityEnum;
import kd.tmc.cdm.common.enums.ClaimStatusEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.cdm.common.helper.RecClaimHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Description:应收取消通知认领服务类
 */
public class ReceivableCancelNoticeClaimService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(ReceivableCancelNoticeClaimService.class);
	/**
	 * Receivables of the current operation, set by process and read by both validation methods, so
	 * those methods must run after it.
	 */
	private List<DynamicObject> recBillEntities;

	/**
	 * Fields loaded on each receivable handed to process; this class itself reads only the key,
	 * billno and claimnoticebillno.
	 */
	@Override
	public List<String> getSelector() {
        ArrayList<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("company");
        selector.add("billstatus");
        selector.add("draftbillstatus");
        selector.add("claimnoticebillno");
        selector.add("allocbillentryid");
        selector.add("electag");
		selector.add("draftbilltranstatus");
		selector.add("source");
		selector.add("rectype");
		return selector;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		// The bill count is the number of selected receivables, including those rejected later.
		operationResult.setBillCount(dataEntities.length);
		if (EmptyUtil.isEmpty(dataEntities)) {
			return;
		}
		recBillEntities = Arrays.asList(dataEntities);
		// Maps a notice number to the numbers of every receivable carrying it, so one verdict on a
		// claim-center bill can be reported on all of its receivables.
		Map<String,Set<String>> billNoMap = new HashMap<>(dataEntities.length);
		
		//校验每条数据，返回待取消的单据编号集合
		List<String> noticeNos = this.validRecBills(billNoMap);
		// Nothing to cancel when no receivable had a notice number; their errors are already
		// recorded.
		if (noticeNos.isEmpty()) {
			return;
		}
		Set<Object> claimIds = new HashSet<>(noticeNos.size());
		Set<Object> cancelSuccessIds = new HashSet<>(noticeNos.size());
		Set<String> detailIds = new HashSet<>(noticeNos.size());
		Set<String> eleSignIds = new HashSet<>(noticeNos.size());
		// Claim-center key to message data (four recipient id lists plus title and content),
		// filled only for bills that need a cancel message.
		Map<Object,Map<String,List<Object>>> claimType = new HashMap<>(noticeNos.size());
		DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill", 
				"id,billno,claimstatus,sourceid,sourcetype,currency,mergestatus,isunclaim,reamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid",
				new QFilter[] {
				new QFilter("billno", "in", noticeNos) });
		if (EmptyUtil.isNoEmpty(noticeBills)) {
			// Returns the keys of bills that pass every check; detailIds, eleSignIds and claimType
			// are filled as side effects for the delete and write-back.
			Set<Object> claimCenterIds = this.validClaimCenterBills(noticeBills,billNoMap,claimIds,cancelSuccessIds,detailIds,eleSignIds,claimType);
			if (!claimCenterIds.isEmpty()) {
				execCancelOp(claimCenterIds,detailIds,eleSignIds,claimType);
			}
		}

		
	}
	
	//校验每条数据，返回待取消的单据编号集合
	private List<String> validRecBills(Map<String,Set<String>> billNoMap) {
		// The list may repeat a number when receivables share a notice: R1 and R2 with N1 and R3
		// blank give [N1, N1], map N1 to {R1, R2}, and an error only for R3.
		List<String> noticeNos = new ArrayList<>(recBillEntities.size());
		for (DynamicObject recvingBill : recBillEntities) {
			String claimBillno = recvingBill.getString("claimnoticebillno");
			String recvingBillString = recvingBill.getString("billno");
			if (EmptyUtil.isNoEmpty(claimBillno)) {
				String billno = recvingBill.getString("claimnoticebillno");
				noticeNos.add(billno);
				if(billNoMap.containsKey(billno)){
					billNoMap.get(billno).add(recvingBillString);
				}else{
					Set<String> billnoSet = new HashSet<>(16);
					billnoSet.add(recvingBillString);
					billNoMap.put(billno,billnoSet);
				}
				continue;
			}
			// Receivables without a notice number are rejected here and never reach the
			// claim-center checks.
			operationResult.addErrorInfo(CasHelper.getOperateErrorInfo(recvingBill.getPkValue(),String.format(
					ResManager.loadKDString(
							"只有已发起收款认领通知，且处于“待认领”状态的，才能取消通知认领！应收票据（单据编号：%s）取消通知认领失败。",
							"ReceivableCancelNoticeClaimService_1", "tmc-cdm-business"),
					recvingBill.getString("billno")), ResManager.loadKDString("取消通知认领",
							"ReceivableCancelNoticeClaimService_2", "tmc-cdm-business")));
		}
		return noticeNos;
	}
	
	//校验每条数据，返回待取消的认领id
	private Set<Object> validClaimCenterBills(DynamicObject[] noticeBills,
			Map<String,Set<String>> billNoMap, Set<Object> claimIds, Set<Object> cancelSuccessIds,Set<String> detailIds,
			Set<String> eleSignIds,Map<Object,Map<String,List<Object>>> claimType) {
		// Checks run in a fixed order; the first failure reports its message on every receivable
		// mapped to the notice and skips the bill. The map lookup always finds an entry because
		// the bills were loaded by these same numbers.
		for (DynamicObject noticeBill : noticeBills) {
			String mergestatus = noticeBill.getString("mergestatus");
			if (!"0".equals(mergestatus)) {
				Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
				recBillEntities.stream().filter(data -> recBillNos.contains(data.getString("billno")))
				.forEach(data -> {
					operationResult.addErrorInfo(CasHelper.getOperateErrorInfo(data.getPkValue(),ResManager.loadKDString(
							"只有未合并状态的收款认领单，才能取消通知认领！单据编号：%s取消通知认领失败。",
							"ReceivableCancelNoticeClaimService_3", "tmc-cdm-business", new Object[] {data.getString("billno")}),
							ResManager.loadKDString("取消通知认领", "ReceivableCancelNoticeClaimService_2", "tmc-cdm-business")));
				});
				continue;
			} 
			if (noticeBill.getBoolean("isunclaim")) {
				Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
				recBillEntities.stream().filter(data -> recBillNos.contains(data.getString("billno")))
				.forEach(data -> {
					operationResult.addErrorInfo(CasHelper.getOperateErrorInfo(data.getPkValue(),ResManager.loadKDString(
							"通知单已经进行了未认领入账操作，单据编号：%s取消通知认领失败。",
							"ReceivableCancelNoticeClaimService_4", "tmc-cdm-business", new Object[] {data.getString("billno")}),
							ResManager.loadKDString("取消通知认领", "ReceivableCancelNoticeClaimService_2", "tmc-cdm-business")));
				});
				continue;
			}
			// A cas_claimbill whose claimno equals the notice number means the claim has already
			// been handled.
			QFilter qFilter = new QFilter("claimno", "=", noticeBill.getString("billno"));
			boolean exists = QueryServiceHelper.exists("cas_claimbill", new QFilter[] {qFilter});
			if (exists) {
				Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
				recBillEntities.stream().filter(data ->recBillNos.contains(data.getString("billno")))
				.forEach(data -> {
					operationResult.addErrorInfo(CasHelper.getOperateErrorInfo(data.getPkValue(),
							ResManager.loadKDString(
									"应收票据“%s”取消通知认领失败，只有已发起“认领通知”且未处理的认领单，才能“取消通知认领”。",
									"ReceivableCancelNoticeClaimService_5", "tmc-cdm-business",
									new Object[] {data.getString("billno")}),
							ResManager.loadKDString("取消通知认领", "ReceivableCancelNoticeClaimService_2", "tmc-cdm-business")));
				});
				continue;
			}
			
			if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
				Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
				recBillEntities.stream().filter(data -> recBillNos.contains(data.getString("billno")))
				.forEach(data -> {
					operationResult.addErrorInfo(CasHelper.getOperateErrorInfo(data.getPkValue(),
							ResManager.loadKDString("只有已发起收款认领通知且状态为待认领的单据，才能取消通知认领。单据编号“%s”取消通知认领失败。",
								"ReceivableCancelNoticeClaimService_6", "tmc-cdm-business", new Object[] {data.getString("billno")}),
							ResManager.loadKDString("取消通知认领", "ReceivableCancelNoticeClaimService_2", "tmc-cdm-business")));
				});
				continue;
			}
			// Passed all checks: the bill is queued for deletion.
			claimIds.add(noticeBill.getPkValue());
			Set<String> recBillNos = billNoMap.get(noticeBill.getString("billno"));
			cancelSuccessIds.addAll(recBillEntities.stream().filter(data -> recBillNos.contains(data.getString("billno"))).map(DataEntityBase::getPkValue).collect(Collectors.toSet()));
			 // The source type decides which set gets the source id: receivable ids for direct
			 // notices, sign record ids for electronic sign notices; other types feed neither.
			 if ("cdm_receivablebill".equals(noticeBill.get("sourcetype"))) {
				detailIds.add(noticeBill.getString("sourceid"));
			} else if ("cdm_electronic_sign_deal".equals(noticeBill.get("sourcetype"))) {
				eleSignIds.add(noticeBill.getString("sourceid"));
			}
			// Default recipients come from entryentity1, grouped by claim type into four lists;
			// rows of any other type are dropped.
			DynamicObjectCollection dycoll = noticeBill.getDynamicObjectCollection("entryentity1");
			Map<String,List<Object>> typeValue = new HashMap<>(16);
			typeValue.put("userids",
					dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype")))
							.map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
			typeValue.put("usergroupids",
					dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(), dy.getString("claimtype")))
							.map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
			typeValue.put("orgids",
					dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid"))
							.collect(Collectors.toList()));
			typeValue.put("roleids",
					dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid"))
							.collect(Collectors.toList()));
			List<Object> noticeMes = new ArrayList<>(16);
			// Title amount is the currency sign followed by reamount formatted with two decimals.
			noticeMes.add(String.format(ResManager.loadKDString("1笔收款（金额：%1$s%2$s）已取消通知认领", "ReceivableCancelNoticeClaimService_7", "tmc-cdm-business"), 
					noticeBill.getDynamicObject("currency").getString("sign"), TmcBusinessBaseHelper.formatDecimal(noticeBill.getBigDecimal("reamount"),2)));
			typeValue.put("title", noticeMes);
			noticeMes = new ArrayList<>(16);
			// With a trade time the content includes it as yyyy-MM-dd; without one a shorter
			// template is used, so the bill number moves to the fifth placeholder.
			if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
				noticeMes.add(String.format(ResManager.loadKDString("以下收款已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n交易时间：%5$s\r\n应收票据单据编号 ：%6$s", "ReceivableCancelNoticeClaimService_8", "tmc-cdm-business"), 
						noticeBill.getDynamicObject("currency").getString("sign"), TmcBusinessBaseHelper.formatDecimal(noticeBill.getBigDecimal("reamount"),2),
						noticeBill.getString("oppunit"), noticeBill.getString("description"), DateUtils.formatString(noticeBill.getDate("tradetime"), "yyyy-MM-dd"),
						noticeBill.getString("tradedetailno")));
			} else {
				noticeMes.add(String.format(ResManager.loadKDString("以下单据已取消通知认领。\r\n收款金额：%1$s%2$s\r\n对方户名：%3$s\r\n摘要：%4$s\r\n应收票据单据编号 ：%5$s", "ReceivableCancelNoticeClaimService_9", "tmc-cdm-business"),
						 noticeBill.getDynamicObject("currency").getString("sign"), TmcBusinessBaseHelper.formatDecimal(noticeBill.getBigDecimal("reamount"),2),
						 noticeBill.getString("oppunit"), noticeBill.getString("description"), noticeBill.getString("tradedetailno")));
			}
			typeValue.put("content", noticeMes);
			boolean isneedclaim = true;
			Map<String, Object> data = new HashMap<>(16);
			data.put("billid", noticeBill.getLong("sourceid"));
			data.put("ruleentryid", 0L);
			// Asks the helper for cancel-claim notice settings of the source bill, using rule
			// entry 0.
			data = RecBillAutoClaimNoticeHelper.getNoticeObjectExt(data, "cancelclaim");
			Object needclaim = data.get("isneednotice");
			// When isneednotice is empty or false no claimType entry is added, so the bill is
			// still deleted but no cancel message is sent for it.
			if (EmptyUtil.isNoEmpty(needclaim)) {
				isneedclaim = (boolean)needclaim;
				logger.info("isneedclaim:" + isneedclaim);
				if (isneedclaim) {
					Object usergroupids = data.get("usergroupids");
					Object orgids = data.get("orgids");
					Object roleids = data.get("roleids");
					Object userids = data.get("userids");
					// If the helper returned no recipients at all the entry-derived lists stay;
					// otherwise each of the four lists is replaced by the helper's, and an empty
					// one clears that default.
					if (EmptyUtil.isEmpty(usergroupids) && EmptyUtil.isEmpty(orgids) && EmptyUtil.isEmpty(roleids) && EmptyUtil.isEmpty(userids)) {
						claimType.put(noticeBill.getPkValue(), typeValue);
					} else {
						fillInfo(typeValue, usergroupids, "usergroupids");
						fillInfo(typeValue, orgids, "orgids");
						fillInfo(typeValue, roleids, "roleids");
						fillInfo(typeValue, userids, "userids");
						claimType.put(noticeBill.getPkValue(), typeValue);
					}
				}
			}
		}
		return claimIds;
	}
	
	private void execCancelOp(Set<Object> claimCenterIds,Set<String> detailIds,
			Set<String> eleSignIds, Map<Object, Map<String, List<Object>>> claimType) {
		// Computed before cancelWriteClaimNo blanks claimnoticebillno, which both lookups rely on.
		Set<Object> recIdSet = getRecIds(detailIds,false);
		Set<Object> souRecIdSet = getRecIds(eleSignIds,true);
		logger.info("execCancelOp open new tx");
		// The delete runs in its own new transaction, closed in finally before the write-back, so
		// the delete is committed separately and a later write-back failure does not undo it.
		TXHandle tx = TX.requiresNew();
		Throwable e = null;
		OperationResult execOperate;
		try {
			try {
				execOperate = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cas_claimcenterbill",
						claimCenterIds.toArray(), OperateOption.create());
				// Only the first error of the delete is reported, and it is not tied to a
				// particular receivable.
				if (!execOperate.isSuccess() && !execOperate.getAllErrorInfo().isEmpty()) {
					operationResult.addErrorInfo((OperateErrorInfo) execOperate.getAllErrorInfo().get(0));
				}
			}catch(Exception e1){
				// On an exception the transaction is marked for rollback and the method returns,
				// so neither write-back nor messages happen.
				logger.error("execCancelOp tx exception :", e1);
				//回滚事务
				tx.markRollback();
				return;
			}
		} catch(Throwable e1){
			e = e1;
			throw e1;
		} finally {
			// The handle is always closed; if a throwable is escaping, a failure while closing is
			// attached to it as suppressed.
			if (tx != null) {
				if (e != null) {
					try {
						tx.close();
					} catch(Throwable e1){
						e.addSuppressed(e1);
					}
				} else {
					tx.close();
				}
			}
		}

		// Bills still present after the delete keep their links, so their sources are left out of
		// the write-back.
		DynamicObjectCollection keptBills = QueryServiceHelper.query("cas_claimcenterbill", "sourceid,sourcetype",
				new QFilter[] { new QFilter("id", "in", claimCenterIds) });
		if (!keptBills.isEmpty()) {
			Set<String> keptDetailIds = new HashSet<>(keptBills.size());
			Set<String> keptEleSignIds = new HashSet<>(keptBills.size());
			for (DynamicObject keptBill : keptBills) {
				if ("cdm_receivablebill".equals(keptBill.getString("sourcetype"))) {
					keptDetailIds.add(keptBill.getString("sourceid"));
				} else if ("cdm_electronic_sign_deal".equals(keptBill.getString("sourcetype"))) {
					keptEleSignIds.add(keptBill.getString("sourceid"));
				}
			}
			detailIds.removeAll(keptDetailIds);
			eleSignIds.removeAll(keptEleSignIds);
			recIdSet.removeAll(getRecIds(keptDetailIds,false));
			souRecIdSet.removeAll(getRecIds(keptEleSignIds,true));
		}

		try {
			// A write-back failure is logged and reported on the affected receivables, not
			// rethrown; clearing the success ids keeps the message step below from notifying anyone.
			cancelWriteClaimNo(detailIds.toArray(), eleSignIds.toArray(), recIdSet, souRecIdSet);
		} catch (Exception e1) {
			logger.error("cancelWriteClaimNo exception :", e1);
			execOperate.getSuccessPkIds().clear();
			for (DynamicObject recBill : recBillEntities) {
				if (recIdSet.contains(recBill.getPkValue()) || souRecIdSet.contains(recBill.getPkValue())) {
					operationResult.addErrorInfo(CasHelper.getOperateErrorInfo(recBill.getPkValue(),
							ResManager.loadKDString("收款认领单更新失败。", "ReceivableCancelNoticeClaimService_10", "tmc-cdm-business"),
							ResManager.loadKDString("取消通知认领", "ReceivableCancelNoticeClaimService_2", "tmc-cdm-business")));
				}
			}
		}
		//删除成功，发送通知
		Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<>(claimCenterIds.size());
		// Messages go only to bills that the delete reports as succeeded and that have a claimType
		// entry.
		List<Object> successPkid = execOperate.getSuccessPkIds();
		for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
			if (successPkid.contains(claim.getKey())) {
				claimTypeTemp.put(claim.getKey(),claim.getValue());
			}
		}
		if (!claimTypeTemp.isEmpty()) {
			RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp, "cancel");
		}
	}

	/**
	 * 取消时清空应收认领接口时回写的认领通知编号
	 */
	private void cancelWriteClaimNo(Object[] recvingIds, Object[] eleSignIds, Set<Object> recIdSet,Set<Object> souRecIdSet) {
		//收款认领单关联电子签收通知单照样走
		if (eleSignIds.length != 0) {
			//更新收款认领单中认领通知单编号
			DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal");
			// Ids may arrive as String or Long; blank strings and other types are skipped, and a
			// non-numeric string makes Long.valueOf throw.
			List<Long> longEleSignIds = new ArrayList<>(eleSignIds.length);
			for (Object eleSignId : eleSignIds) {
				if (eleSignId instanceof String && !StringUtils.isBlank(eleSignId)) {
					longEleSignIds.add(Long.valueOf(eleSignId.toString()));
				} else if (eleSignId instanceof Long) {
					longEleSignIds.add((Long) eleSignId);
				}
			}
			DynamicObject[] eleSignDys = BusinessDataServiceHelper.load(longEleSignIds.toArray(), type);
			for (DynamicObject eleSignDy : eleSignDys) {
				// Removes the sign notice link from each sign record.
				eleSignDy.set("signnoticebill", "");
			}
			Object[] objects = SaveServiceHelper.save(eleSignDys);
			// A null or empty save result aborts with a business exception before receivables are
			// touched; execCancelOp catches it.
			if (objects == null || objects.length == 0) {
				throw new KDBizException(
						ResManager.loadKDString("收款认领单更新失败。", "ReceivableCancelNoticeClaimService_10", "tmc-cdm-business"));
			}
		}
		//修改应收票据   通过通知认领单号外加刚刚找到的应收id进行查询赋值
		logger.info("eleSignIds update start souClaimnoticebillnoSet set is:" + SerializationUtils.toJsonString(souRecIdSet));
		//recvingIds就是sourceBillIds  通知单的sourceBillId就是detailIds
		if (recvingIds.length != 0) {
			logger.info("recvingIds update start recClaimnoticebillnoSet set is:" + SerializationUtils.toJsonString(recIdSet));
			// souRecIdSet is extended in place, so the combined set covers receivables reached
			// through sign records and directly.
			souRecIdSet.addAll(recIdSet);
		}
		// Blanks the notice number, claim status and receive type on every receivable in the
		// combined set.
		DynamicObject[] allRecvings = BusinessDataServiceHelper.load("cdm_receivablebill", "id,claimnoticebillno,claimbllstatus,rectype",
				new QFilter[] { new QFilter("id", "in", souRecIdSet) });
		if(EmptyUtil.isNoEmpty(allRecvings)){
			for (DynamicObject recving : allRecvings) {
				recving.set("claimnoticebillno", "");
				recving.set("claimbllstatus", "");
				recving.set("rectype", "");
			}
			Object[] recObjects = SaveServiceHelper.save(allRecvings);
			if (recObjects == null || recObjects.length == 0) {
				throw new KDBizException(
						ResManager.loadKDString("收款认领单更新失败。", "ReceivableCancelNoticeClaimService_10", "tmc-cdm-business"));
			}
		}
	}
	
	/**
	 * Resolves source ids to every receivable sharing their notice numbers, in two queries;
	 * isSource matches sourcebillid instead of id. Example: id 101 carries N1, and receivables 101
	 * and 102 both carry N1, giving {101, 102}.
	 */
	private Set<Object> getRecIds(Set<String> detailIds,boolean isSource) {
		List<Long> longRecBillIds = new ArrayList<>(8);
		for (String recvingId : detailIds) {
			if (recvingId != null && !StringUtils.isBlank(recvingId)) {
				// Blank ids are skipped; a non-numeric one throws NumberFormatException.
				longRecBillIds.add(Long.parseLong(recvingId));
			}
		}
		QFilter qFilter;
		if (isSource) {
			qFilter = new QFilter("sourcebillid", "in", longRecBillIds);  
		} else {
			qFilter = new QFilter("id", "in", longRecBillIds);
		}
		DynamicObjectCollection recvings = QueryServiceHelper.query("cdm_receivablebill", "id,claimnoticebillno",
				new QFilter[] { qFilter });
		Set<String> claimnoticebillnoSet = new HashSet<>(recvings.size());
		for (DynamicObject recving : recvings) {
			String claimnoticebillno = recving.getString("claimnoticebillno");
			if (EmptyUtil.isNoEmpty(claimnoticebillno)) {
				claimnoticebillnoSet.add(claimnoticebillno);
			}
		}
		QFilter claminNoticeQfilter = new QFilter("claimnoticebillno", "in", claimnoticebillnoSet);
		recvings = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[] {claminNoticeQfilter});
		Set<Object> allRecIds = new HashSet<>(recvings.size());
		for (DynamicObject recving : recvings) {
			long recPk = recving.getLong("id");
			// A zero id is never returned.
			if (recPk != 0) {
				allRecIds.add(recPk);
			}
		}
		return allRecIds;
	}
	
    /**
     * Sets prop to an empty list, then to the helper's value when it is non-empty; that value must
     * be a List or the cast fails.
     */
    private void fillInfo(Map<String,List<Object>> typeValue, Object usergroupids, String prop) {
    	typeValue.put(prop,new ArrayList<>());
        if (EmptyUtil.isNoEmpty(usergroupids)){
            List<Object> userGroupIdList = (List<Object>)usergroupids;
            typeValue.put(prop,userGroupIdList);
        }
    }

}
