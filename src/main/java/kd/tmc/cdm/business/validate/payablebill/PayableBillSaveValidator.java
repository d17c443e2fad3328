/*
 * Checks payable bills before save and records problems as error messages on each entity instead
 * of throwing. preDealDataForDB runs first and loads, in one pass, everything the batch needs into
 * instance maps: cheque books, registered payable bills that share a draft number, drawer bank
 * accounts, per-company parameters and linked payment bills. The per-bill loop in validate then
 * only reads those maps. It checks sub-bill range arithmetic, the acceptor account, promissory
 * currency against the cheque book, and draft-number duplicates. Duplicates are matched by bank
 * category, or by bank-number prefix through isExist when no category is known. It also checks the
 * linked payment bill's status, the amount cap, the maturity date and the required bank numbers.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 应付票据保存校验器
 */
public class PayableBillSaveValidator extends AbstractTmcBizOppValidator{

	private final static Log logger = LogFactory.getLog(PayableBillSaveValidator.class);
	/**
	 * Maps a company id to its "ignorejudgere" parameter text; a value containing "pay" turns off
	 * every duplicate draft-number check for that company.
	 */
	private Map<Long,String> openParamOrgIdMap = new HashMap<>(16);
	/**
	 * Cheque book rows grouped by billno; filled only when some promissory bill in the batch has a
	 * base draft number.
	 */
	private Map<String,List<DynamicObject>> chequeIdAndDyMap = new HashMap<>(16);
	/**
	 * Maps a bank account id to its row with bank category and bebank number, covering both the
	 * batch's drawer accounts and the accounts of matching registered bills.
	 */
	private Map<Long ,DynamicObject> accountIdAndCateIdMap = new HashMap<>(16);
	/**
	 * Registered payable bills from other records, grouped by draft number, each row carrying
	 * issplit, subbillrange, account, bank category and settlement type.
	 */
	private Map<String,List<DynamicObject>> subbillrangeDyMap =  new HashMap<>(16);
	/**
	 * Maps a payment bill id to a row holding only its id and billstatus.
	 */
	private Map<Long ,DynamicObject> payIdAndDyMap = new HashMap<>(16);
//    支持拆票的商业/银行承兑票据结算方式
	private Set<String> draftTypeSet = Stream.of(SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

	@Override
	public List<String> getSelector() {
		List<String> selector = new ArrayList<>(16);
		selector.add("draweraccount");
		selector.add("draftbillno");
		selector.add("subbillrange");
		selector.add("receiver");
		selector.add("supperbillamount");
		selector.add("sourcebillid");
		selector.add("draftbilltype");
		selector.add("amount");
		selector.add("receiveraccount");
		selector.add("billno");
		selector.add("payeetype");
		selector.add("drawerbankno");
		selector.add("issplit");
		selector.add("paybilltype");
		selector.add("creditlimit");
		selector.add("guaranteeinfoentry");
		selector.add("entry_surety");
		selector.add("billpoolinfoentry");
		selector.add("subbillendflag");
		selector.add("subbillstartflag");
		selector.add("subbillquantity");
		selector.add("draweraccount");
		selector.add("billno");
		selector.add("acceptdate");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		// One resource instance supplies every error text for the whole batch.
		CdmBizResource cdmBizResource = new CdmBizResource();
		logger.info("use appid=APP_ID check limits");
		// Must run before the loop, because every lookup below reads the maps it fills.
		preDealDataForDB(dataEntitys);
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			long companyId = data.getLong("company.id");
			String ignorejudgereArr = openParamOrgIdMap.get(companyId);
			// Duplicate checks stay on when the company has no parameter or its text lacks "pay";
			// for example, "rec" keeps them on and "rec,pay" turns them off.
			boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("pay");

			DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
			long bankCate = 0L;
			if (null != drawerAccount){
				long accountId = drawerAccount.getLong("id");
				DynamicObject accountDy = accountIdAndCateIdMap.get(accountId);
				// The bank category stays 0 when there is no drawer account or the account row was
				// not loaded; 0 sends the duplicate check to isExist further down.
				bankCate = null != accountDy ? accountDy.getLong("bank.bank_cate") :0L;
			}

			// Copied into an effectively final local so the stream lambdas below can capture it.
			long bankCateId = bankCate;

			String draftBillNo = data.getString("draftbillno");
			String subBillRange = data.getString("subbillrange");
			boolean issplit = data.getBoolean("issplit");
			// Sub-bill checks run for every bill before, and independent of, the settlement-type
			// branches.
			validateSubBill(dataEntity,data);
			DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
			String settlementType = draftBillType.getString("settlementtype");
			// Only business or bank acceptance drafts get the acceptor-account check, and business
			// drafts whose type is flagged isproofofcredit are left out.
			if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())|| StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())){
				boolean isBussAndProofOfCredit = StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue()) && draftBillType.getBoolean("isproofofcredit");
				if(!isBussAndProofOfCredit) {
					businessOrBankValidate(dataEntity, data, cdmBizResource);
				}
			}

			// 本票校验币别与支票簿币别一致
			DynamicObject currency = data.getDynamicObject("currency");
			if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue()) && !EmptyUtil.isEmpty(currency)) {
				DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");
				if (!EmptyUtil.isEmpty(basedraftbillno)) {
					String billno = basedraftbillno.getString("billno");
					DynamicObject company =  data.getDynamicObject("company");
					long companyPkId = company.getLong("id");
					long draftBillTypePkId = draftBillType.getLong("id");
					long accountbankPkId = null != drawerAccount ? drawerAccount.getLong("id") :0;
					// Candidates are cheque books whose billno equals the base draft number; the
					// filter keeps those with the same org, draft type and drawer account, where 0
					// stands for no account.
					List<DynamicObject> chequePurchBillsByDraftno = chequeIdAndDyMap.get(billno);
					if (!EmptyUtil.isEmpty(chequePurchBillsByDraftno)) {
						List<DynamicObject> chequePurchBills = chequePurchBillsByDraftno.stream()
								.filter(e -> companyPkId == e.getLong("org") && draftBillTypePkId == e.getLong("billtype") && accountbankPkId == e.getLong("accountbank")).collect(Collectors.toList());
						if (!EmptyUtil.isEmpty(chequePurchBills)) {
							// Only the first matching cheque book is compared, by currency name,
							// and no error is raised when that cheque book has no currency.
							long chequeCurrency = chequePurchBills.get(0).getLong("currency");
							if(!EmptyUtil.isEmpty(chequeCurrency) && !StringUtils.equals(currency.getString("name"), chequePurchBills.get(0).getString("currency.name"))){
								addErrorMessage(dataEntity, cdmBizResource.getCurrencyNotEqual());
							}
						}
					}
				}
			}
			// Business and bank drafts can be split into sub-bill ranges; every other type is
			// treated as a whole note.
			boolean isSupportSplit = draftTypeSet.contains(settlementType);
			if (StringUtils.isNotEmpty(draftBillNo)) {
				if(0L != bankCateId) {
					// These are registered bills with the same draft number, never including this
					// batch's own ids, which preDealDataForDB excluded.
					List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(data.getString("draftbillno"));
					List<DynamicObject> payableBills = new ArrayList<>(16);
					if(EmptyUtil.isNoEmpty(payableBillsFromMap)){
					    //是否为商承、银承以外的票据类型
//							是：单个帐套内同一出票承兑行+票据类型下中，交易号唯一。
//							否：单个帐套内同一出票承兑行下，交易号唯一。
						if(!settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) && !settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
							payableBills = payableBillsFromMap.stream().filter(e ->  settlementType.equals(e.getString("draftbilltype.settlementtype")) && bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
						}else {
							// Business and bank drafts are checked against each other, so a bank
							// draft clashes with a business draft of the same number and bank
							// category.
							payableBills = payableBillsFromMap.stream().filter(e ->  draftTypeSet.contains(e.getString("draftbilltype.settlementtype")) && bankCateId == e.getLong("draweraccount.bank.bank_cate")).collect(Collectors.toList());
						}
					}
					// 非商纯商,非银承的的判断的逻辑
					if(needJudgeRep && !isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size()>0){
						// 单据已经存在票据号
						addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
					}
					// 支持拆票  单据不拆票 判断逻辑
					if(needJudgeRep && isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size()>0){
						addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
					}
					// 支持拆票 单据拆票生单
					boolean isExistNoSplit = false;
					// A split bill may share its number only with other split bills; a single
					// unsplit record already claims the whole note.
					for (DynamicObject dynamicObject : payableBills) {
						boolean isSplitDb = dynamicObject.getBoolean("issplit");
						if (!isSplitDb) {
							isExistNoSplit = true;
							break;
						}
					}
					if(needJudgeRep && isSupportSplit && issplit && isExistNoSplit){
						addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
					}

					// 拆票生单  并且子票区间必录的时候 验证范围
					if(needJudgeRep && isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")){
						// A range such as "12-30" gives start 12 and end 30; text with no number
						// on one side of the dash makes Long.valueOf throw NumberFormatException.
						Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
						Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
						// 支持拆票的判断逻辑

						for (DynamicObject payableBill : payableBills) {
							String subBillRangeDb = payableBill.getString("subbillrange");
							// Each overlapping registered range adds its own error, so one bill
							// can receive the same message several times.
							if (DraftHelper.isRepeatDraftBillNo(subBillRangeDb,startFlag,endFlag)) {
								addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
							}
						}
					}


				}else{
					// Without a bank category, the match falls back to comparing bank-number
					// prefixes in isExist.
					if(needJudgeRep && isExist(drawerAccount,data)){
						addErrorMessage(dataEntity, cdmBizResource.getExistsDraftBillNo());
					}
				}
			}
			// 是否关联付款单校验
			if(!EmptyUtil.isEmpty(data.getLong("sourcebillid"))){
				//关联付款单状态为提交或暂存的单据创建的票据不允许签发
				DynamicObject payBill = payIdAndDyMap.get(data.getLong("sourcebillid"));
				// Only ids that preDealDataForDB found are checked; an unknown source id skips
				// this block.
				if(null != payBill){
					List<Long> ids = new ArrayList<>(1);
					String billstatus = payBill.getString("billstatus");
					if(BillStatusEnum.SAVE.getValue().equals(billstatus) || BillStatusEnum.SUBMIT.getValue().equals(billstatus)){
						addErrorMessage(dataEntity, cdmBizResource.getPayStatausCheck());
						// The continue skips every remaining check for this bill, including the
						// amount, date and bank-number checks.
						continue;
					}else if(!BillStatusEnum.PAYED.getValue().equals(billstatus)){
						//排除已付款的数据，不再继续校验
						ids.add(Long.valueOf(payBill.getLong("id")));
					}
					// Only bills not in draft, submitted or paid status reach the pay_validate
					// operation on cas_paybill; any exception it throws becomes this bill's error
					// text.
					if(ids.size()>0){
						OperateOption create = OperateOption.create();
						try {
							TmcOperateServiceHelper.execOperate("pay_validate", "cas_paybill", ids.toArray(), create);
						} catch (Exception e) {
							addErrorMessage(dataEntity, e.getMessage());
						}
					}
				}
			}

			DynamicObject draftbilltype = (DynamicObject) data.get("draftbilltype");// 票据类型
			BigDecimal maxamount = draftbilltype.getBigDecimal("maxamount");// 规定的最大金额
			BigDecimal amount = data.getBigDecimal("amount");// 票据金额
			// 票据金额不能超过票据类型规定的最大金额
			if (amount.compareTo(maxamount) > 0) {
				addErrorMessage(dataEntity, cdmBizResource.getAmount());
			}
			String settlementtype = draftbilltype.getString("settlementtype");
			// The latest allowed maturity date comes from CdmCommonHelper using the draft type and
			// the bill; the check is skipped when either date is null.
			Date draftBillExpiredate = CdmCommonHelper.getDraftBillExpireDate(draftbilltype, data);
			Date newValue = data.getDate("draftbillexpiredate"); // 到期日
			if (draftBillExpiredate != null && newValue != null
					&& newValue.after(draftBillExpiredate)) {
				// 最大到期日
				addErrorMessage(dataEntity, cdmBizResource.getRbDraftBillExpiredateCheck());
			}
			if (EmptyUtil.isEmpty(data.get("acceptdate"))
					&& BillMediumEnum.PAPER.getValue().equals(draftbilltype.getString("billmedium"))
					&& (StringUtils.equals(settlementtype,SettleMentTypeEnum.BUSINESS.getValue())
							|| StringUtils.equals(settlementtype,SettleMentTypeEnum.BANK.getValue()))) {
				// 票据类型为商业承兑汇票或银行承兑汇票且票据介质为纸票时，承兑日期必填
				addErrorMessage(dataEntity, cdmBizResource.getSettlementTypeBusinessCheckAndBank());
			}
			//银行承兑汇票，或结算方式为5且非信用证明的票据类型，出票行号、收款行号、承兑行号必录。
			if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue()) ||
					"5".equals(settlementtype) && !draftBillType.getBoolean("isproofofcredit")) {
				// The three bank-number checks are independent, so one bill can collect up to
				// three messages.
				if (data.get("drawerbankno") == null) {
					addErrorMessage(dataEntity, cdmBizResource.getMustInputDrawerBankNo());
				}
				if (data.get("receiverbankno") == null) {
					addErrorMessage(dataEntity, cdmBizResource.getMustInputReceiverBankNo());
				}
				if (data.get("accepterbankno") == null) {
					addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterBankNo());
				}
			}
		}
		logger.info("PayableBillSave Validate is end:");
	}

	/**
	 * Walks the batch once to collect keys, then issues up to four queries plus one parameter
	 * lookup instead of querying once per bill. Each query map is reassigned only when its query
	 * returns rows; otherwise it keeps its earlier content. openParamOrgIdMap is only ever added
	 * to.
	 */
	private void preDealDataForDB(ExtendedDataEntity[] dataEntitys) {
		Set<Long> companyIdSet = new HashSet<>(16);
		Set<Long> orgIdByCheckSet = new HashSet<>(16);
		Set<Long> billTypeIdByCheckSet = new HashSet<>(16);
		Set<Long> accIdByCheckSet = new HashSet<>(16);
		Set<String> billnoByCheckSet = new HashSet<>(16);
		Set<Long> accIdBySet = new HashSet<>(16);
		Set<Long> dataIdSet = new HashSet<>(16);
		Set<String> draftbillnoSet = new HashSet<>(16);
		Set<Long> sourceIdSet = new HashSet<>(16);
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			long companyId = data.getLong("company.id");
			companyIdSet.add(companyId);
			// 查询已有应付票据时排除当前单据
			dataIdSet.add(data.getLong("id"));
			String draftBillNo = data.getString("draftbillno");
			if(StringUtils.isNotEmpty(draftBillNo)){
				draftbillnoSet.add(draftBillNo);
			}
			DynamicObject currency = data.getDynamicObject("currency");
			DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
			// The promissory condition matches the one in validate, so keys are gathered for
			// exactly the bills that will be checked there.
			String settlementType = draftBillType.getString("settlementtype");
			DynamicObject drawerAccount = data.getDynamicObject("draweraccount");
			if(null != drawerAccount){
				accIdBySet.add(drawerAccount.getLong("id"));
			}

			if (StringUtils.equals(settlementType, SettleMentTypeEnum.PROMISSORY.getValue()) && !EmptyUtil.isEmpty(currency)) {
				DynamicObject basedraftbillno = data.getDynamicObject("basedraftbillno");
				if (!EmptyUtil.isEmpty(basedraftbillno)) {
					DynamicObject company =  data.getDynamicObject("company");
					orgIdByCheckSet.add(company.getLong("id"));
					billTypeIdByCheckSet.add(draftBillType.getLong("id"));
					if (null != drawerAccount){
						accIdByCheckSet.add(drawerAccount.getLong("id"));
					}
					billnoByCheckSet.add(basedraftbillno.getString("billno"));
				}
			}

			if(!EmptyUtil.isEmpty(data.getLong("sourcebillid"))){
				long sourcebillid = data.getLong("sourcebillid");
				sourceIdSet.add(sourcebillid);
			}

		}
		// 批量查询支票簿
		if(EmptyUtil.isNoEmpty(billnoByCheckSet)){
			QFilter orgIdFilter = new QFilter("org.id", "in", orgIdByCheckSet);
			QFilter billtypeIdFilter = new QFilter("billtype.id", "in", billTypeIdByCheckSet);
			QFilter accountbankIdFilter = new QFilter("accountbank.id", "in", accIdByCheckSet);
			QFilter billnoFilter = new QFilter("billno", "in", billnoByCheckSet);
			// The four in-filters are joined with AND but each covers the whole batch, so a row
			// can pair one bill's org with another bill's account; validate therefore filters
			// again per bill.
			DynamicObjectCollection chequePurchBills = QueryServiceHelper.query("cdm_cheque_book", "id,billno,billtype,accountbank,org,currency,currency.name", new QFilter[] { orgIdFilter, billtypeIdFilter, accountbankIdFilter, billnoFilter });
			if (!EmptyUtil.isEmpty(chequePurchBills)) {
				chequeIdAndDyMap = chequePurchBills.stream().collect(Collectors.groupingBy(e -> e.getString("billno")));
			}
		}

		// 批量查询同票据号的已登记应付票据
		if(EmptyUtil.isNoEmpty(draftbillnoSet)){
			QFilter draftBillNoFilter = new QFilter("draftbillno", "in", draftbillnoSet);
			QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
			QFilter draftStatusFilter = new QFilter("billstatus", "!=", "H");
			QFilter exceptFilter = new QFilter("id", "not in", dataIdSet);
			QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
			// Keeps only registered bills of pay type whose billstatus is not H, leaving out every
			// id in the current batch.
			QFilter allAfilter = draftBillNoFilter.and(draftBillStatusFilter).and(draftStatusFilter).and(exceptFilter).and(payBillFilter);
			DynamicObjectCollection payableBillsColl = QueryServiceHelper.query("cdm_payablebill", "id,issplit,subbillrange,draftbillno,draweraccount,draweraccount.bank.bank_cate,draftbilltype,draftbilltype.settlementtype", new QFilter[] { allAfilter });
			if (EmptyUtil.isNoEmpty(payableBillsColl)) {
				subbillrangeDyMap = payableBillsColl.stream().collect(Collectors.groupingBy(e -> e.getString("draftbillno")));
				Set<Long> payBillAccountIDSet = payableBillsColl.stream().map(e -> e.getLong("draweraccount")).collect(Collectors.toSet());
				if(EmptyUtil.isNoEmpty(payBillAccountIDSet)){
					// Their drawer accounts are loaded too, so isExist can read the bebank numbers
					// of the registered bills.
					accIdBySet.addAll(payBillAccountIDSet);
				}
			}
		}

		// 查询出票账户
		if(EmptyUtil.isNoEmpty(accIdBySet)){
			DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks", "id,bank,bank.bank_cate,bank.bebank,bank.bebank.number", new QFilter[] { new QFilter("id", "in", accIdBySet) });
			// Keys are unique because the query selects accounts by a set of distinct ids.
			accountIdAndCateIdMap = drawerAccountColl.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
		}
		// 根据组织查询系统参数设置
		if(EmptyUtil.isNoEmpty(companyIdSet)) {
			Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
			for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
				String keyId = paraMap.getKey();
				Map<String, Object> valueMap = paraMap.getValue();
				// Parameters come back keyed by the company id as a string, which is parsed back
				// to a long for lookup in validate.
				String ignorejudgere = (String) valueMap.get("ignorejudgere");
				if (EmptyUtil.isNoEmpty(ignorejudgere)) {
					openParamOrgIdMap.put(Long.parseLong(keyId), ignorejudgere);
				}
			}
		}
		// 查询关联付款单
		if(EmptyUtil.isNoEmpty(sourceIdSet)){
			DynamicObjectCollection payBillColl = QueryServiceHelper.query("cas_paybill", "id,billstatus", new QFilter[] { new QFilter("id", "in", sourceIdSet) });
			if(EmptyUtil.isNoEmpty(payBillColl)){
				payIdAndDyMap = payBillColl.stream().collect(Collectors.toMap(x->x.getLong("id"), x->x));
			}

		}
		logger.info("PayableBillSave validator preDealDbData is end:");
	}



	/**
	 * For split bills, checks the range bounds in order and stops at the first bound error; after
	 * that, the quantity and amount checks always run. With start 3 and end 7, the quantity must
	 * be 5 and the amount 0.05, since each sub-bill unit is worth 0.01.
	 */
	private void validateSubBill(ExtendedDataEntity dataEntity,DynamicObject bill) {
		Boolean isSplit = bill.getBoolean("issplit");
		if (isSplit) {
			long subbillstartflag = bill.getLong("subbillstartflag");
			long subbillendflag = bill.getLong("subbillendflag");
			BigDecimal amount = bill.getBigDecimal("supperbillamount");
			BigDecimal subBillAmount = bill.getBigDecimal("amount");
			if (subbillstartflag < 1) {
				addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识的值需大于等于1", "SubBillEdit_0", "tmc-cdm-formplugin"));
			} else if (subbillendflag < 1) {
				addErrorMessage(dataEntity, ResManager.loadKDString("子票包结束标识的值需大于等于1", "SubBillEdit_1", "tmc-cdm-formplugin"));
			} else if (subbillstartflag > subbillendflag) {
				addErrorMessage(dataEntity, ResManager.loadKDString("子票包开始标识必须小于等于子票包结束标识", "SubBillEdit_2", "tmc-cdm-formplugin"));
			} else if (!(BigDecimal.ZERO.compareTo(amount) >= 0) && subBillAmount.compareTo(amount) > 0) {
				addErrorMessage(dataEntity, ResManager.loadKDString("子票包金额不能超过母票金额", "SubBillEdit_3", "tmc-cdm-formplugin"));
			}
			long subbillquantity = bill.getLong("subbillquantity");
			long newSubbillquantity = subbillendflag-subbillstartflag+1;
			if(subbillquantity != newSubbillquantity){
				addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与对应的子票包数量不匹配，请修改。", "CdmBizResource_107_6_2", "tmc-cdm-common"));
			}
			BigDecimal newAmount = (BigDecimal.valueOf(newSubbillquantity)).multiply(new BigDecimal("0.01"));
			// compareTo ignores scale, so an amount of 0.050 matches 0.05.
			if(subBillAmount.compareTo(newAmount)!=0){
				addErrorMessage(dataEntity, ResManager.loadKDString("子票包区间与子票包金额不匹配，请修改。", "CdmBizResource_107_6_1", "tmc-cdm-common"));
			}
		}
	}

	/**
	 * Returns true when a registered bill with the same draft number conflicts, using a
	 * bank-number prefix in place of the bank category. The number is the drawer account's bebank
	 * number, or the drawerbankno when that is null or empty. When both are null, a conflict is reported at
	 * once.
	 */
	private boolean isExist(DynamicObject drawerAccount,DynamicObject data){
		String bebankNumber = "";
		if (null != drawerAccount) {
			long accountid = drawerAccount.getLong("id");
			DynamicObject accountDy = accountIdAndCateIdMap.get(accountid);
			if(null != accountDy){
				bebankNumber = accountDy.getString("bank.bebank.number");
			}
		}
		String drawerBankno = data.getString("drawerbankno");
		String subBillRange = data.getString("subbillrange");
		String draftBillNo = data.getString("draftbillno");
		boolean issplit = data.getBoolean("issplit");
		DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
		String settlementType = draftBillType.getString("settlementtype");
		boolean isSupportSplit = draftTypeSet.contains(settlementType);
		String number = "";
		// Null arises only when the loaded account row lacks a bebank number; with no drawer
		// account, or an account absent from the map, an entered drawerbankno is used, else the
		// empty initial value is kept and used as the number.
		if (Objects.isNull(bebankNumber)) {
			if (Objects.isNull(drawerBankno)) {
				return true;
			}
			number = drawerBankno;
		} else if (bebankNumber.isEmpty() && StringUtils.isNotEmpty(drawerBankno)) {
			number = drawerBankno;
		} else {
			number = bebankNumber;
		}

		List<DynamicObject> payableBillsFromMap = subbillrangeDyMap.get(draftBillNo);
		List<DynamicObject> payableBills = new ArrayList<>(16);
		// The prefix is the first three characters at most; for example, "12345" gives "123" and
		// "12" gives "12".
		String substring = number.substring(0, Math.min(3, number.length()));

		// 商承、银承以外的票据类型只比较同结算方式的票据
		if(!settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) && !settlementType.equals(SettleMentTypeEnum.BANK.getValue())){
			if(EmptyUtil.isNoEmpty(payableBillsFromMap)){
				payableBills = payableBillsFromMap.stream().filter(e ->  settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
			}
		}else {
			if(EmptyUtil.isNoEmpty(payableBillsFromMap)){
				payableBills = payableBillsFromMap.stream().filter(e ->  draftTypeSet.contains(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
			}

		}

		// 非商纯商,非银承的的判断的逻辑
		if( !isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size()>0){
			return true;
		}
		// 支持拆票  单据不拆票 判断逻辑
		if( isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size()>0){
			return true;
		}
		boolean isExistNoSplit = false;
		for (DynamicObject dynamicObject : payableBills) {
			boolean isSplitDb = dynamicObject.getBoolean("issplit");
			if (!isSplitDb) {
				isExistNoSplit = true;
				break;
			}
		}
		// 支持拆票 单据拆票生单
		if(isSupportSplit && issplit && isExistNoSplit){
			return true;
		}
		// 拆票生单  并且子票区间必录的时候 验证范围
		if(isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-")){
			Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
			Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
			// 支持拆票的判断逻辑
			for (DynamicObject payableBill : payableBills) {
				long drawerAccountFromDB = payableBill.getLong("draweraccount");
				String subBillRangeFrombase = payableBill.getString("subbillrange");
				DynamicObject accountDy = accountIdAndCateIdMap.get(drawerAccountFromDB);
				String bebankNumberStr = "";
				if (null != accountDy) {
					bebankNumberStr = accountDy.getString("bank.bebank.number");
				}

				boolean isSameSubBillRange = DraftHelper.isRepeatDraftBillNo(subBillRangeFrombase,startFlag,endFlag);
				// An overlapping range counts only when the other bill's account has a non-empty
				// bebank number starting with this bill's prefix.
				if(EmptyUtil.isNoEmpty(bebankNumberStr) && bebankNumberStr.startsWith(substring) && isSameSubBillRange){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reloads the full bank record through BusinessDataServiceHelper.loadSingle and returns its
	 * named reference property; returns null when the account or its bank is missing.
	 */
	private DynamicObject getBankProperty(DynamicObject drawerAccount, String propName) {
		DynamicObject prop = null;
		if (Objects.isNull(drawerAccount)) {
			return null;
		}
		DynamicObject bank = drawerAccount.getDynamicObject("bank");
		if (Objects.nonNull(bank)) {
			bank = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), bank.getDynamicObjectType().getName());
			prop = bank.getDynamicObject(propName);
		}
		return prop;
	}

	public void  businessOrBankValidate(ExtendedDataEntity dataEntity, DynamicObject data, CdmBizResource cdmBizResource){
		Map<String, String> variablesMap = this.getOption().getVariables();
		// The import flag is only written to the log; it changes no check.
		boolean isImport = EmptyUtil.isNoEmpty(variablesMap) && variablesMap.containsKey("importtag_of_datasource");
		logger.info("is isImport:"+isImport+",EmptyUtil.isNoEmpty(variablesMap)?:"+EmptyUtil.isNoEmpty(variablesMap));

		data.getString("receiverbankno");
		String accepterAccount = data.getString("accepteraccount");
		DynamicObject draftBillType = data.getDynamicObject("draftbilltype");
		String billMedium = draftBillType.getString("billmedium");
		// 电票才会校验 承兑人账号
		if(BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && StringUtils.isEmpty(accepterAccount)){
			addErrorMessage(dataEntity, cdmBizResource.getMustInputAccepterAccount());
		}
	}


}
