/*
 * Turns payable drafts into new electronic payable deal records and updates existing electronic
 * receivable deal records from draft trade bills, then hands deal records to the bank service
 * facade. payBillToElePayBill builds records with transferElcBill, which batch-loads bank lookups
 * first and lets extension plugins fill vendor fields last, and then saves them. remitRegister
 * passes deal records to submitToBE on the pay path, and submitToBE writes rollback messages back
 * onto the failed records. draftTradeBillToEleRecBill matches each trade bill's receivable drafts
 * to their deal records and copies counterparty, discount, settlement and batch data chosen by
 * trade type. It saves everything in one call at the end.
 */
package kd.tmc.cdm.business.ebservice.draftbill.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.cdm.extpoint.payablebill.IPayableTranEleSDKService;
import kd.tmc.cdm.business.ebservice.api.EBServiceFacadeFactory;
import kd.tmc.cdm.business.ebservice.api.IEBServiceFacade;
import kd.tmc.cdm.business.ebservice.draftbill.IElcManager;
import kd.tmc.cdm.common.enums.AsstActTypeEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

/**
 * <p>用于处理应付票据与电票单据的转换和处理逻辑。</p>
 */
public class ElcManagerImpl implements IElcManager {
	/**
	 * Shared static logger, used for trace lines during conversion and for the error logged before
	 * submitToBE rethrows.
	 */
	private static Log logger = LogFactory.getLog(ElcManagerImpl.class);

	/**
	 * Gives null when transferElcBill gives null or an empty list, so nothing is saved then.
	 * Otherwise the new records are saved in one call, and the same objects are returned in their
	 * saved state.
	 */
	@Override
	public List<DynamicObject> payBillToElePayBill(List<DynamicObject> payableBills) {
		List<DynamicObject> eleList = transferElcBill(payableBills);
		if (eleList != null && !eleList.isEmpty()) {
			TmcDataServiceHelper.save(eleList.toArray(new DynamicObject[0]));
			return eleList;
		}
		return null;
	}

	/**
	 * Always takes the pay path (draftPayBillOp) with the REMITREGISTER operation. Any rollback
	 * results have their bills' status and bank message written back before the list is returned.
	 */
	@Override
	public List<NoteResult> remitRegister(List<DynamicObject> elcDraftBills) {
		return submitToBE(elcDraftBills, ElcDraftBillOpEnum.REMITREGISTER, true);
	}

	/**
	 * 票据处理单转换为电子票据单
	 * @param draftTrade2DraftBills 业务处理单及其对应的应收票据
	 * @return 已保存的电票业务单
	 */
	@Override
	public List<DynamicObject> draftTradeBillToEleRecBill(List<Pair<DynamicObject, List<DynamicObject>>> draftTrade2DraftBills) {
		// Collects updated records across all pairs. They are saved once after the outer loop, so
		// an exception while handling any pair leaves every pair from this call unsaved.
		List<DynamicObject> needSaveBillList = new ArrayList<>(16);
		for (Pair<DynamicObject, List<DynamicObject>> draftTrade2DraftBill : draftTrade2DraftBills) {
			DynamicObject draftTradeBill = draftTrade2DraftBill.getLeft();
			List<DynamicObject> receivableBills = draftTrade2DraftBill.getRight();
			// Each receivable draft's sourcebillid is used as the primary key of a
			// cdm_electronic_rec_deal record. The same value is used below to pair each loaded
			// record back to its draft.
			Object[] ids = receivableBills.stream().map(e -> e.getLong("sourcebillid")).toArray();
			// Only ids that exist come back as records, so a draft whose deal record is missing is
			// never updated or saved.
			DynamicObject[] eleDraftBills = TmcDataServiceHelper.load(ids,
					EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));
			// 业务类型：endorse 背书，discount 贴现，pledge 质押，rlspledge 解除质押，collect 托收
			String bizType = draftTradeBill.getString("tradetype");
			// 电子票据业务操作类型
			ElcDraftBillOpEnum opEnum = transferOpEnum(bizType);
			// Expects tradetype to be one of the five values handled by transferOpEnum.
			logger.info("ElcManagerImpl.draftTradeBillToEleRecBill tradeType= " + opEnum.getName() + "-" + opEnum.getValue() + " draftTradeBill billNo = " + draftTradeBill.getString("billno"));
			String settleWay = draftTradeBill.getString("settleway");
			String clearType = draftTradeBill.getString("cleartype");
			DynamicObjectCollection entryList = draftTradeBill.getDynamicObjectCollection("entrys");
			logger.info("业务处理单分录数据的数量=" + entryList.size());
			// Maps selected draft id to its discount entry. It stays empty for other trade types,
			// so the discount lookup further down finds nothing for them.
			Map<Long, DynamicObject> draftIdToDiscountMap = new HashMap<>(entryList.size());
			if ("discount".equals(bizType)) {
				DynamicObjectCollection discountList = draftTradeBill.getDynamicObjectCollection("discountentry");
				// The merge function keeps the first entry when two discount rows select the same
				// draft.
				draftIdToDiscountMap = discountList.stream().collect(Collectors.toMap(o -> o.getDynamicObject("dis_selectbillid").getLong("id"), Function.identity(), (a, b) -> a));
			}

			// Filled only for discount trade bills whose discount entries were edited. Later, a
			// deal record with no entry here is skipped entirely.
			Map<Object,DynamicObject> eleBillNoMap = new HashMap<>(16);
			if ("discount".equals(bizType)){
				boolean isEditDiscountEntry = draftTradeBill.getBoolean("iseditdiscountentry");
				if (isEditDiscountEntry){
					DynamicObjectCollection discountEntries = draftTradeBill.getDynamicObjectCollection("discountentry");
					eleBillNoMap = discountEntries.stream().collect(Collectors.toMap(o -> o.getDynamicObject("dis_selectbillid").get("id"),Function.identity(),(k1,k2)->k1));
				}
			}
			for (DynamicObject eleDraftBill : eleDraftBills) {
				long elecDraftBillId = eleDraftBill.getLong("id");
				// Always finds a match, because the loaded ids were taken from these same drafts.
				// When two drafts share a sourcebillid, the first one is used.
				DynamicObject receivableBill = receivableBills.stream().filter(e -> e.getLong("sourcebillid") == elecDraftBillId).findFirst().get();
				// Maps draft id to the entry's billamt string; the first entry wins on duplicates.
				// It is rebuilt for every deal record even though it depends only on the trade
				// bill.
				Map<Long, String> draftIdToSplitAmountMap = entryList.stream().collect(Collectors.toMap(o -> o.getDynamicObject("draftbill").getLong("id"), o -> o.getString("billamt"), (a, b) -> a));
				// The deal record's sourceid is the draft id, and it is the key for the
				// split-amount, discount-entry and edited-entry maps.
				long sourceId = eleDraftBill.getLong("sourceid");
				boolean isSplit = receivableBill.getBoolean("issplit");
				// For a split draft, amount takes the receivable amount and locamt takes the
				// entry's billamt. For example, with entry billamt "40000" for draft 7 and
				// sourceid 7, locamt becomes "40000". For a whole draft only locamt is set, and
				// amount keeps its loaded value.
				if (isSplit) {
					eleDraftBill.set("grdbag", Boolean.TRUE);
					eleDraftBill.set("amount", receivableBill.getBigDecimal("amount"));
					eleDraftBill.set("locamt", draftIdToSplitAmountMap.get(sourceId));
				} else {
					eleDraftBill.set("grdbag", Boolean.FALSE);
					eleDraftBill.set("locamt", receivableBill.getBigDecimal("amount"));
				}
				eleDraftBill.set("bizdate", draftTradeBill.get("bizdate"));
				// Fallback chain: the free-text endorsee, then the endorsee reference's name, then
				// an empty string. The value is never null afterwards.
				String beendorsortext = draftTradeBill.getString("beendorsortext");
				if (beendorsortext == null || beendorsortext.length() < 1) {
					DynamicObject beendorsor = draftTradeBill.getDynamicObject("beendorsor");
					if (beendorsor != null && beendorsor.getString("name") != null) beendorsortext = beendorsor.getString("name");
					else beendorsortext = "";
				}
				// Written for every trade type. A discount with a matching discount entry
				// overwrites it with the entry's rounded rate further down.
				eleDraftBill.set("discountrate", draftTradeBill.get("rate"));
				// Pledge takes the pledgee's details. Discount and collect take the receiving
				// body's details. Every other type, endorse and rlspledge included, takes the
				// payee bank account fields.
				if(!"discount".equals(bizType) && !"collect".equals(bizType)) {
					if("pledge".equals(bizType)) {
						String pledgeeType = draftTradeBill.getString("pledgeetype");
						// pledgeetype becomes "1" only for a bd_finorginfo pledgee and "2" for
						// anything else.
						if("bd_finorginfo".equals(pledgeeType)) {
							eleDraftBill.set("pledgeetype", "1");
						}else {
							eleDraftBill.set("pledgeetype", "2");
						}
						// OTHER and bd_finorginfo pledgees supply free-text account and name.
						// Otherwise the account comes from pledgeeaccount and the name is read
						// straight from the trade bill's beendorsortext field, not from the
						// fallback value computed above.
						if(AsstActTypeEnum.OTHER.getValue().equals(pledgeeType)
								|| "bd_finorginfo".equals(pledgeeType)) {
							eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccounttext"));
							eleDraftBill.set("oppaccname", draftTradeBill.getString("pledgeetext"));
						}else {
							eleDraftBill.set("oppaccno", draftTradeBill.getString("pledgeeaccount"));
							eleDraftBill.set("oppaccname", draftTradeBill.getString("beendorsortext"));
						}
						// pledgeeopenbank is read without a null check, so a pledge trade bill
						// needs an opening bank for both its name and its other_code.
						eleDraftBill.set("oppbankname", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("name"));
						eleDraftBill.set("oppcnapscode", draftTradeBill.getString("pledgeeopenbanknumber"));
						eleDraftBill.set("othercode", draftTradeBill.getDynamicObject("pledgeeopenbank").getString("other_code"));
						// Uses the pledgee base's name when it is set, and the free-text pledgee
						// otherwise.
						eleDraftBill.set("tradeoppname", null != draftTradeBill.getDynamicObject("pledgeebase")?draftTradeBill.getDynamicObject("pledgeebase").getString("name"):draftTradeBill.getString("pledgeetext"));
					} else {
						// Starts as the endorsee text. Only an endorse whose payee type is
						// supplier, customer or org replaces it with the trade bill's own
						// oppaccname.
						eleDraftBill.set("oppaccname", beendorsortext);
						String payeeTypeText = draftTradeBill.getString("payeetypetext");
						// 背书 且 受款人类型为 供应商、客户、组织 时，才覆盖受款人名称
						if ("endorse".equals(bizType) && ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText) || "bos_org".equals(payeeTypeText))) {
							eleDraftBill.set("oppaccname", draftTradeBill.get("oppaccname"));
						}
						eleDraftBill.set("indorsename",beendorsortext);
						eleDraftBill.set("oppaccno", draftTradeBill.get("bankacct"));
						eleDraftBill.set("oppcnapscode", draftTradeBill.get("bankcode"));
						DynamicObject openBank = draftTradeBill.getDynamicObject("bank");
						// Without an opening bank, the bank name, country, province and city are
						// all written as null.
						String oppBankName = openBank == null ? null : openBank.getString("name");
						eleDraftBill.set("oppbankname", oppBankName);
						// 受款方所属国家
				        String oppCountry = null;
				        if (openBank != null && openBank.getDynamicObject("country") != null) {
				            oppCountry = openBank.getDynamicObject("country").getString("name");
				        }
				        // 受款方所属省份
				        String oppProvince = openBank == null ? null : openBank.getString("provincetxt");
				        // 受款方所属城市
				        String oppCity = openBank == null ? null : openBank.getString("citytxt");
				        eleDraftBill.set("oppcountry", oppCountry);
				        eleDraftBill.set("oppprovince", oppProvince);
				        eleDraftBill.set("oppcity", oppCity);
						// Counterparty name is the endorsee reference's name when set, else the
						// free-text endorsee.
						eleDraftBill.set("tradeoppname", null != draftTradeBill.getDynamicObject("beendorsor")?draftTradeBill.getDynamicObject("beendorsor").getString("name"):draftTradeBill.getString("beendorsortext"));
					}
				} else {
					// 标识：是否覆盖城市字段；受款人开户行 不为 中国银行，BC-0030 时，覆盖城市字段
					boolean canCover = true;
					eleDraftBill.set("promiseracc", draftTradeBill.get("bankaccount"));
					boolean isOnlineCal = draftTradeBill.getBoolean("isonlinecalc");
					// otherinfo is "SM00" when isonlinecalc is set and "SM01" when it is not. The
					// same flag is later copied into autoaccept.
					eleDraftBill.set("otherinfo", isOnlineCal ? "SM00" : "SM01");
					if ("discount".equals(bizType)) {
						boolean isEditDiscountEntry = draftTradeBill.getBoolean("iseditdiscountentry");
						if (isEditDiscountEntry) {
							DynamicObject discountEntry = eleBillNoMap.get(sourceId);
							if (discountEntry == null) {
								// The record is neither added to the save list nor saved, so any
								// fields already set on it stay only in memory.
								continue;
							}
							eleDraftBill.set("discountdays", discountEntry.getInt("dis_days"));
						} else {
							// Without edited entries, every deal record of this trade bill gets
							// the same discount_days.
							eleDraftBill.set("discountdays", draftTradeBill.getInt("discount_days"));
						}
						DynamicObject reBody = draftTradeBill.getDynamicObject("recbody");
						// 中国银行标识
						if (!ObjectUtils.isEmpty(reBody) && !ObjectUtils.isEmpty(reBody.getDynamicObject("bank_cate")) && !ObjectUtils.isEmpty(reBody.getDynamicObject("bebank"))) {
							String number = reBody.getDynamicObject("bank_cate").getString("number");
							Long beBankId = reBody.getDynamicObject("bebank").getLong("id");
							// The bd_bebank row is read without a null check, so the bebank on the
							// receiving body must exist.
							DynamicObject beBankColl = QueryServiceHelper.queryOne("bd_bebank", "other_code", new QFilter[]{new QFilter("id", "=", beBankId)});
							String otherCode = beBankColl.getString("other_code");
							if ("BC-0030".equals(number) && EmptyUtil.isNoEmpty(otherCode)) {
								eleDraftBill.set("oppcity", otherCode);
								canCover = false;
							}
						}
						// promiseorgno is set only when the payer account's bank has both a
						// category and a bebank, the category number is "BC-0030" and the
						// other_code is not empty. Otherwise the field keeps its loaded value.
						DynamicObject bankAccount = draftTradeBill.getDynamicObject("bankaccount");
						if (!ObjectUtils.isEmpty(bankAccount)) {
							Long bankId = bankAccount.getDynamicObject("bank").getLong("id");
							DynamicObject bank = QueryServiceHelper.queryOne("bd_finorginfo", "id,bebank,bank_cate", new QFilter[] { new QFilter("id", "=", bankId) });
							if (EmptyUtil.isNoEmpty(bank.getLong("bank_cate")) && EmptyUtil.isNoEmpty(bank.getLong("bebank"))) {
								DynamicObject bankCat = QueryServiceHelper.queryOne("bd_bankcgsetting", "id,number", new QFilter[] { new QFilter("id", "=", bank.getLong("bank_cate")) });
								if (EmptyUtil.isNoEmpty(bankCat)) {
									String number = bankCat.getString("number");
									Long beBankId = bank.getLong("bebank");
									DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank", "other_code", new QFilter[] { new QFilter("id", "=", beBankId) });
									String otherCode = beBank.getString("other_code");
									if ("BC-0030".equals(number) && EmptyUtil.isNoEmpty(otherCode)) {
										eleDraftBill.set("promiseorgno", otherCode);
									}
								}
							}
						}
						eleDraftBill.set("tradeoppname",null != draftTradeBill.getDynamicObject("recbody")?draftTradeBill.getDynamicObject("recbody").getString("name"):draftTradeBill.getString("recbodyname"));
						boolean isPayByAgree = draftTradeBill.getBoolean("ispaybyagree");
						// 协议付款且协议付款利率=100 时贴现付息方式为2，否则为3；非协议付款为1
						if (isPayByAgree) {
							BigDecimal agreeRate = draftTradeBill.getBigDecimal("agreerate");
							// compareTo ignores scale, so a rate stored as 100.00 still gives "2".
							// For example, 60 gives "3", and both values are copied into
							// increaserate; a non-agreed payment clears increaserate to an empty
							// string.
							if (agreeRate.compareTo(new BigDecimal("100")) == 0) {
								eleDraftBill.set("discountpaytype", "2");
							} else {
								eleDraftBill.set("discountpaytype", "3");
							}
							eleDraftBill.set("increaserate", agreeRate);
						} else {
							eleDraftBill.set("increaserate", "");
							eleDraftBill.set("discountpaytype", "1");
						}
						DynamicObject discount = draftIdToDiscountMap.get(sourceId);
						// Entry values are rounded to two places with HALF_UP, so 3.456 becomes
						// 3.46 and 1234.565 becomes 1234.57. Invoice fields are copied as they
						// are.
						if (!ObjectUtils.isEmpty(discount)) {
							BigDecimal disRate = discount.getBigDecimal("dis_rate");
							eleDraftBill.set("discountrate", disRate.setScale(2, RoundingMode.HALF_UP));
							BigDecimal roughlyInterest = discount.getBigDecimal("dis_interest");
							eleDraftBill.set("interest", roughlyInterest.setScale(2, RoundingMode.HALF_UP));
							BigDecimal discountAmt = discount.getBigDecimal("dis_discamt");
							eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));
							eleDraftBill.set("invctype", discount.getString("invctype"));
							eleDraftBill.set("invcno", discount.getString("invcno"));
							eleDraftBill.set("invccode", discount.getString("invccode"));
							eleDraftBill.set("invcchkno", discount.getString("invcchkno"));
							eleDraftBill.set("invcamt", discount.getBigDecimal("invcamt"));
							eleDraftBill.set("invcdate", discount.getDate("invcdate"));
						} else {
							//无对应贴现分录时取业务处理单上的利息和贴现金额
							BigDecimal roughlyInterest = draftTradeBill.getBigDecimal("discount_interest");
							eleDraftBill.set("interest", roughlyInterest.setScale(2, RoundingMode.HALF_UP));
							BigDecimal discountAmt = draftTradeBill.getBigDecimal("discamt");
							eleDraftBill.set("actdiscountamount", discountAmt.setScale(2, RoundingMode.HALF_UP));
						}
					}else{
						// For collect, the counterparty is the acceptor named on the receivable
						// draft.
						eleDraftBill.set("tradeoppname", receivableBill.getString("acceptername"));
					}
					// Shared by discount and collect. The recbody reference is dereferenced here,
					// so it must be set on the trade bill. When no institution is found, the name
					// and code fields fall back to empty strings.
					DynamicObject recBody = BusinessDataServiceHelper.loadSingleFromCache(
							"bd_finorginfo", "id,name,union_number,bebank,country",
							new QFilter[]{new QFilter("id", "=",
									draftTradeBill.getDynamicObject("recbody").getPkValue())});
					// Both the account name and the bank name take the institution's name, and
					// oppaccno is always set to 0 at this point.
					eleDraftBill.set("oppaccname", recBody == null ? "" : recBody.getString("name"));
					eleDraftBill.set("oppaccno", 0);
					eleDraftBill.set("oppcnapscode", recBody == null ? "" : recBody.getString("union_number"));
					eleDraftBill.set("oppbankname", recBody == null ? "" : recBody.getString("name"));
					String province = null,city = null;
					// Province and city stay null unless the institution has a bebank that can be
					// queried.
					if (recBody != null && EmptyUtil.isNoEmpty(recBody.getDynamicObject("bebank"))) {
						DynamicObject beBankColl = QueryServiceHelper.queryOne("bd_bebank", "id, provincetxt, citytxt", new QFilter[] {
								new QFilter("id", "=", recBody.getDynamicObject("bebank").getLong("id"))
						});
						if (EmptyUtil.isNoEmpty(beBankColl)) {
							province = beBankColl.getString("provincetxt");
							city = beBankColl.getString("citytxt");
						}
					}
					eleDraftBill.set("oppcountry", recBody == null || EmptyUtil.isEmpty(recBody.getDynamicObject("country")) ? "" : recBody.getDynamicObject("country").getString("name"));
					eleDraftBill.set("oppprovince", province);
					// Writes city only when no "BC-0030" other_code was placed in oppcity earlier.
					if (canCover) {
						eleDraftBill.set("oppcity", city);
					}
					eleDraftBill.set("autoaccept", draftTradeBill.getBoolean("isonlinecalc"));
					// Must come after the recbody values above, because collect replaces the
					// account name, account number and CNAPS code with the acceptor fields of the
					// receivable draft.
					if("collect".equals(bizType)) {
						eleDraftBill.set("oppaccname", receivableBill.getString("acceptername"));
						eleDraftBill.set("oppaccno", receivableBill.getString("accepteraccount"));
						eleDraftBill.set("oppcnapscode", receivableBill.getString("accepterbankno"));
					}
				}
				if("discount".equals(bizType)
						|| "collect".equals(bizType)
						|| "endorse".equals(bizType)
						|| "pledge".equals(bizType)) {
					// Empty values default to "ST01" and "CT01". rlspledge is not in this list, so
					// its records keep their loaded settlement and clearing types.
					eleDraftBill.set("settleway", EmptyUtil.isEmpty(settleWay) ? "ST01" : settleWay);
					eleDraftBill.set("cleartype", EmptyUtil.isEmpty(clearType) ? "CT01" : clearType);

				}
				eleDraftBill.set("tradecontractno", draftTradeBill.getString("busicontractno"));
				Object description = draftTradeBill.get("description");//电子票据-说明信息
				// Only a multilingual value is used, and only its zh_CN text is taken; anything
				// else is stored as an empty string.
				if (!ObjectUtils.isEmpty(description) && description instanceof OrmLocaleValue) {
					OrmLocaleValue descriptionObj = (OrmLocaleValue) description;
					eleDraftBill.set("explain", descriptionObj.getLocaleValue_zh_CN());
				} else {
					eleDraftBill.set("explain", "");
				}
				eleDraftBill.set("traderemarks", draftTradeBill.get("remarks"));//业务处理单备注
				// Read before the batch and trade type are overwritten below, so the change check
				// compares against the record's previous batch.
				String batchSeqId = eleDraftBill.getString("batchseqid");
				long draftTradeBatchseqid = draftTradeBill.getLong("batchseqid");
				//业务处理单无批次号时以业务处理单id作为批次号
				if(EmptyUtil.isEmpty(draftTradeBatchseqid)){
					draftTradeBatchseqid = draftTradeBill.getLong("id");
				}
				//批次变化时记录上一步的批次和业务类型
				if(!String.valueOf(draftTradeBatchseqid).equals(batchSeqId)){
					eleDraftBill.set("prebatchseqid", batchSeqId);
					eleDraftBill.set("pretradetype", eleDraftBill.getString("tradetype"));
				}
				eleDraftBill.set("tradetype",opEnum.getValue());
				//当前批次
				eleDraftBill.set("batchseqid",draftTradeBatchseqid);
				// Overwrites whatever source the deal record pointed to with the current trade
				// bill's id.
				eleDraftBill.set("sourcebillid", draftTradeBill.getLong("id"));//下游源单业务处理单id
				//电子票据续追标识
				eleDraftBill.set("isnewbatseq", Boolean.TRUE);
				needSaveBillList.add(eleDraftBill);
			}
		}
		//保存电票业务单
		TmcDataServiceHelper.save(needSaveBillList.toArray(new DynamicObject[0]));
		logger.info("业务处理单提交电票成功的数量=" + needSaveBillList.size());
		return needSaveBillList;
	}

	/**
	 * 将票据转换成电票后，提交票交所或者银行端进行操作。
	 * 
	 * @param elcDraftBillList 要进行操作的电票
	 * @param opEnum           操作类型
	 * @param isPay            是否是支付电票，应付调用传true，应收调用传false
	 * @return 操作结果
	 */
	public List<NoteResult> submitToBE(List<DynamicObject> elcDraftBillList, ElcDraftBillOpEnum opEnum, Boolean isPay) {
		// Any exception is logged and then rethrown unchanged, so callers still see the failure.
		try {
			IEBServiceFacade bankService = EBServiceFacadeFactory.getBankService();
			List<NoteResult> resultList;
			// isPay is a Boolean unboxed here, so it must not be null. true selects draftPayBillOp
			// and false selects draftBillOp.
			if (isPay) {
				resultList = bankService.draftPayBillOp(opEnum.getValue(), elcDraftBillList);
			} else {
				resultList = bankService.draftBillOp(opEnum.getValue(), elcDraftBillList);
			}
			//筛选回退的结果
			List<NoteResult> rollBackList = resultList.stream().filter(result -> EBResultStatusCode.ROLLBACK.equals(result.getStatusCode())).collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(rollBackList)){
				// Maps bill id to error message, with a null message stored as "". When one bill
				// has several rollback results, the later message is kept.
				Map<Long, String> commitEBFailIdAndMsgStrMap = rollBackList.stream().collect(Collectors.toMap(NoteResult::getBillId, s -> Optional.ofNullable(s.getErrMsg()).orElse(""), (k, v) -> v));
				//取交易失败的业务单据
				List<DynamicObject> commitFailBills = elcDraftBillList.stream().filter(bill -> commitEBFailIdAndMsgStrMap.containsKey(bill.getLong("id"))).collect(Collectors.toList());
				for (DynamicObject commitFailBill : commitFailBills) {
					// Only the failed bills are changed and saved: ebstatus is reset to a single
					// space and bankmsg gets the facade's message. The full result list, rollbacks
					// included, is still returned.
					commitFailBill.set("ebstatus", " ");
					commitFailBill.set("bankmsg", commitEBFailIdAndMsgStrMap.get(commitFailBill.getLong("id")));
				}
				//返回后回写提示文案
				TmcDataServiceHelper.save(commitFailBills.toArray(new DynamicObject[0]));
			}
			return resultList;
		} catch (Exception ex) {
			logger.error("业务处理单提交电票转换异常：" + ex);
			throw ex;
		}
	}

	/*
	 * 应付票据转化成电子票据业务单（不保存），并填充扩展字段
	 */
	public List<DynamicObject> transferElcBill(List<DynamicObject> payableBills) {
		// Null or empty input gives null, which payBillToElePayBill treats as nothing to save.
		if (payableBills == null || payableBills.isEmpty()) return null;
		List<DynamicObject> elcList = new ArrayList<>(16);
		//承兑人金融机构对应的行名行号信息
		Map<Object, DynamicObject> beBanks = getBeBanks(payableBills);
		//承兑人财务组织的值信息
		Map<Object, DynamicObject> acceptFinOrgInfos = getAcceptFinOrgInfo(payableBills);
		//承兑人财务组织 关联银行联行号的值信息
		Map<Object, DynamicObject> acceptBeBanks = getAcceptBeBank(payableBills);
		for (DynamicObject payableBill : payableBills) {
			// A fresh record per payable draft. It is not saved here.
			DynamicObject eleBill = TmcDataServiceHelper.newDynamicObject("cdm_electronic_pay_deal");
			boolean isSplit = payableBill.getBoolean("issplit");
			if (isSplit) {
				eleBill.set("grdbag", Boolean.TRUE);
			} else {
				eleBill.set("grdbag", Boolean.FALSE);
			}
			eleBill.set("notestatus", payableBill.getString("eledraftstatusnew"));
			eleBill.set("subrange", payableBill.getString("subbillrange"));
			// sourceid and sourcebillid both hold the payable draft id, and dealExPropValue
			// matches plugin results by sourceid.
			eleBill.set("sourceid", payableBill.getLong("id"));
			eleBill.set("sourcebillid", payableBill.getLong("id"));
			eleBill.set("sourcenumber", payableBill.getString("billno"));
			eleBill.set("company", payableBill.getLong("company.id"));
			//结算方式：银行承兑汇票为AC01，其他为AC02
			String settlementType = payableBill.getDynamicObject("draftbilltype").getString("settlementtype");
			if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
				eleBill.set("drafttype", "AC01");

				//承兑人金融机构有银行类别和行名行号时，取行名行号的other_code
				DynamicObject accepterFinOrg = payableBill.getDynamicObject("accepterfinorg");
				// These are the same conditions getBeBanks uses to collect ids, so the lookup
				// below is keyed by an id that was requested.
				if (!ObjectUtils.isEmpty(accepterFinOrg)
						&& accepterFinOrg.getDynamicObject("bank_cate") != null
						&& accepterFinOrg.getDynamicObject("bebank") != null) {
					Long beBankId = accepterFinOrg.getDynamicObject("bebank").getLong("id");
					DynamicObject beBank = beBanks.get(beBankId);
					String otherCode = beBank.getString("other_code");
					eleBill.set("promiseorgno", otherCode);
				}
			} else {
				eleBill.set("drafttype", "AC02");
				// 通过承兑人账户的开户行-行名行号获取other_code
				DynamicObject accepterAccountId = payableBill.getDynamicObject("accepteraccountid");
				if (!ObjectUtils.isEmpty(accepterAccountId) && accepterAccountId.getDynamicObject("bank") != null) {
					Long bankId = accepterAccountId.getDynamicObject("bank").getLong("id");
					DynamicObject bank = acceptFinOrgInfos.get(bankId);
					logger.info("ElcManagerImpl.transferElcBill bank is null {}",bank == null);
					if (!ObjectUtils.isEmpty(bank) && bank.getDynamicObject("bebank") != null) {
						Long beBankId = bank.getDynamicObject("bebank").getLong("id");
						//银行类别编码为303时取行名行号的other_code，否则取承兑人行号
						Long bankCateId = bank.getDynamicObject("bank_cate") == null ? 0L : bank.getDynamicObject("bank_cate").getLong("id");
						DynamicObject bankCat = BusinessDataServiceHelper.loadSingleFromCache("bd_bankcgsetting","id,type_code", new QFilter[]{new QFilter("id", "=", bankCateId)});
						String typeCode = bankCat == null ? "" :bankCat.getString("type_code");
						logger.info("ElcManagerImpl.transferElcBill bankCat is null {}",bankCat == null);
						DynamicObject beBank = acceptBeBanks.get(beBankId);
						logger.info("ElcManagerImpl.transferElcBill beBank is null {}",beBank == null);
						// For example, type_code "303" with a loaded bebank gives that bebank's
						// other_code; any other type_code, or a bebank not found, gives
						// accepterbankno.
						if (!ObjectUtils.isEmpty(beBank) && "303".equals(typeCode)) {
							String otherCode = beBank.getString("other_code");
							eleBill.set("promiseorgno", otherCode);
						}else{
							eleBill.set("promiseorgno", payableBill.get("accepterbankno"));
						}
					}
				}
			}
			eleBill.set("istransfer", payableBill.get("istransfer"));
			eleBill.set("backflag", "0");//回票标识
			eleBill.set("billstatus", "C");//单据状态
			eleBill.set("rptype", payableBill.get("rptype"));
			// The acceptance promise text is set only when rptype equals the PAYBILL value. It is
			// loaded as a localized resource string.
			if(ReceivePayTypeEnum.PAYBILL.getValue().equals(payableBill.get("rptype"))){
				//出票承诺
				eleBill.set("issueticketpromise",
						ResManager.loadKDString("本汇票请予以承兑，到期无条件付款", "EleDraftBillCreator_0", "tmc-cdm-business", new Object[0]));
			}
			// New payable deal records always start as remittance registration, which is the
			// operation remitRegister then sends.
			eleBill.set("tradetype", ElcDraftBillOpEnum.REMITREGISTER.getValue());
			//电子票据状态
			eleBill.set("ticketstatus", "");
			//业务日期
			eleBill.set("bizdate", payableBill.get("bizdate"));
			//出票日期
			eleBill.set("issueticketdate", payableBill.get("issuedate"));
			//到期日期
			eleBill.set("exchangebillexpiredate", payableBill.get("draftbillexpiredate"));

			// Applicant and issuer both come from the drawer fields. draweraccount is dereferenced
			// three times, so it must be set.
			eleBill.set("applicanttext", payableBill.get("drawername"));
			eleBill.set("applicantacctext", payableBill.getDynamicObject("draweraccount").get("number"));
			eleBill.set("applicantbanktext", payableBill.get("drawerbankname"));
			eleBill.set("issueticketertext", payableBill.get("drawername"));
			eleBill.set("issueticketacctext", payableBill.getDynamicObject("draweraccount").get("number"));
			eleBill.set("issueticketbanktext", payableBill.get("drawerbankname"));
			eleBill.set("issueticketbankno", payableBill.get("drawerbankno"));
			eleBill.set("collectionertext", payableBill.get("receivername"));
			eleBill.set("collectionacctext",payableBill.get("receiveraccount"));
			DynamicObject recBank = payableBill.getDynamicObject("receiverbank");
			// Receiver bank name, number, location and collectionorgno are written only when a
			// receiver bank is set; otherwise they stay unset.
			if (EmptyUtil.isNoEmpty(recBank)) {
				eleBill.set("collectionbanktext",recBank.get("name"));
				eleBill.set("collectionbankno",payableBill.get("receiverbankno"));
				//收款人开户行国家省份城市
				String receiverBankCountry = null,receiverBankProvince = null,receiverBankCity = null;
				receiverBankCountry = recBank.getDynamicObject("country") == null ? null : recBank.getDynamicObject("country").getString("name");
				receiverBankProvince = recBank.getString("provincetxt");
				receiverBankCity = recBank.getString("citytxt");
				eleBill.set("acceptorcountry", receiverBankCountry);
				eleBill.set("acceptorprovince", receiverBankProvince);
				eleBill.set("acceptorcity", receiverBankCity);
				eleBill.set("collectionorgno", recBank.get("other_code"));
			}
			// 结算方式为商业承兑汇票时，承兑人名称使用承兑账户的账户名称
			if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
				DynamicObject accepterAccountId = payableBill.getDynamicObject("accepteraccountid");
				String accepterAccountName = accepterAccountId == null ? "" : accepterAccountId.getString("acctname");
				eleBill.set("promisertext", accepterAccountName);
			} else {
				eleBill.set("promisertext", payableBill.get("acceptername"));
			}
			eleBill.set("promiseracctext", payableBill.get("accepteraccount"));
			eleBill.set("promiserbanktext", payableBill.get("accepterbankname"));
			eleBill.set("promiserbankno", payableBill.get("accepterbankno"));
			eleBill.set("conectno", payableBill.getDynamicObject("draweraccount").get("number"));
			// currency must be set. Both amount and locamt take the full draft amount, with no
			// split-amount handling as on the receivable side.
			eleBill.set("currencytext", payableBill.getDynamicObject("currency").get("name"));
			eleBill.set("currency", payableBill.getDynamicObject("currency").getPkValue());
			eleBill.set("amount", payableBill.getBigDecimal("amount"));
			eleBill.set("locamt", payableBill.getBigDecimal("amount"));
			eleBill.set("tradecontractno", payableBill.get("contractno"));//贸易合同号
			eleBill.set("issuepromisername",payableBill.get("issuepromisername"));//出票保证人名称
			eleBill.set("issuepromiseraccount",payableBill.get("issuepromiseraccount"));//出票保证人帐号
			eleBill.set("issuepromiseraddr",payableBill.get("issuepromiseraddr"));//出票保证人地址
			eleBill.set("acceptpromisername",payableBill.get("acceptpromisername"));//承兑保证人名称
			eleBill.set("acceptpromiseraccount",payableBill.get("acceptpromiseraccount"));//承兑保证人帐号
			eleBill.set("acceptpromiseraddr",payableBill.get("acceptpromiseraddr"));//承兑保证人地址
			eleBill.set("issueticketcreditlevel",payableBill.get("issueticketcreditlevel"));//出票人信用等级
			eleBill.set("issueticketexpiredate",payableBill.get("issueticketexpiredate"));//出票人信用评级有效期至
			// Grade names are copied only when the grade reference is set; otherwise those fields
			// stay unset.
			if(payableBill.getDynamicObject("issueticketgrade")!=null)
				eleBill.set("issueticketgrade",payableBill.getDynamicObject("issueticketgrade").get("name"));//出票人信用评级
			if(payableBill.getDynamicObject("promisegrade")!=null)
				eleBill.set("promisegrade",payableBill.getDynamicObject("promisegrade").get("name"));//承兑人信用评级
			eleBill.set("promisecreditlevel",payableBill.get("promisecreditlevel"));//承兑人信用等级
			eleBill.set("promiseexpiredate",payableBill.get("promiseexpiredate"));//承兑人信用评级有效期至

			eleBill.set("explain",payableBill.get("description"));//说明信息
			eleBill.set("autoaccept",payableBill.get("autoaccept"));//自动承兑标识
			eleBill.set("autoreceive",payableBill.get("autoreceive"));//自动收票标识
			eleBill.set("acpFlg",payableBill.get("acpflg"));//承兑保证金账户标识
			eleBill.set("acpFer",payableBill.get("acpfer"));//承兑保证金
			eleBill.set("balTyp",payableBill.get("baltyp"));//结算户类型
			eleBill.set("balEac",payableBill.get("baleac"));//保证金账户
			eleBill.set("suretyonline",payableBill.get("suretyonline"));//担保方网点
			eleBill.set("suretypayacct",payableBill.get("suretypayacct"));//担保方卡号
			eleBill.set("suretymoney",payableBill.get("suretymoney"));//担保金额
			elcList.add(eleBill);
		}
		// Runs once after the loop, so extension plugins see every source draft and fill every new
		// record in a single call.
		dealExPropValue("cdm_payablebill", payableBills, elcList);
		return elcList;
	}

	/**
	 * 查询承兑人账户开户行对应的金融机构信息（含行名行号和银行类别）
	 * @param dynamicObjects 应付票据
	 * @return 金融机构id到金融机构的映射
	 */
	private Map<Object, DynamicObject> getAcceptFinOrgInfo(List<DynamicObject> dynamicObjects) {
		// Collects the bank ids of the accepter accounts. An account without a bank would fail on
		// getDynamicObject("bank"). The map is keyed by fin org id and is empty when no draft has
		// an accepter account.
		Map<Object, DynamicObject> map = new HashMap<>();
		Set<Long> accepterAccountIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid")))
				.map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id"))
				.collect(Collectors.toSet());
		if (EmptyUtil.isNoEmpty(accepterAccountIds)){
			QFilter qFilter = new QFilter("id", "in", accepterAccountIds.toArray(new Long[0]));
			map = BusinessDataServiceHelper.loadFromCache("bd_finorginfo","id,bebank,bank_cate", new QFilter[]{qFilter});
		}
		return map;

	}

	/**
	 * 查询承兑人开户行账号对应的关联银行联行号信息
	 * @param dynamicObjects 应付票据
	 * @return 行名行号id到行名行号的映射
	 */
	private Map<Object, DynamicObject> getAcceptBeBank(List<DynamicObject> dynamicObjects) {
		// Resolves in two steps, account bank to fin org and then fin org to bebank. The result is
		// keyed by bebank id, matching the beBankId lookup in transferElcBill, and is empty if
		// either step finds no ids.
		Map<Object, DynamicObject> map = new HashMap<>();
		Set<Long> accepterAccountIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepteraccountid")))
				.map(o -> o.getDynamicObject("accepteraccountid").getDynamicObject("bank").getLong("id"))
				.collect(Collectors.toSet());
		if (EmptyUtil.isNoEmpty(accepterAccountIds)){
			QFilter qFilter = new QFilter("id", "in", accepterAccountIds);
			Map<Object, DynamicObject> finorgInfos = BusinessDataServiceHelper.loadFromCache("bd_finorginfo","id,bebank", new QFilter[]{qFilter});
			if (EmptyUtil.isNoEmpty(finorgInfos)){
				Set<Long> beBankIds = finorgInfos.values().stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("bebank")))
						.map(o -> o.getDynamicObject("bebank").getLong("id"))
						.collect(Collectors.toSet());
				if (EmptyUtil.isNoEmpty(beBankIds)){
					QFilter qFilter2 = new QFilter("id", "in", beBankIds);
					map = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,union_number,other_code", new QFilter[]{qFilter2});
				}
			}
		}
		return map;

	}

	/**
	 * Loads id and other_code for the bebanks of bank-acceptance drafts whose accepter fin org has
	 * both a bank category and a bebank. The map is keyed by bebank id and is empty when no draft
	 * qualifies.
	 */
	private Map<Object, DynamicObject> getBeBanks(List<DynamicObject> dynamicObjects) {
		Map<Object, DynamicObject> map = new HashMap<>();
		Set<Long> beBankIds = dynamicObjects.stream().filter(k -> EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg"))
				&& SettleMentTypeEnum.BANK.getValue().equals(k.getDynamicObject("draftbilltype").getString("settlementtype"))
				&& EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bank_cate"))
				&& EmptyUtil.isNoEmpty(k.getDynamicObject("accepterfinorg").getDynamicObject("bebank")))
				.map(o -> o.getDynamicObject("accepterfinorg").getDynamicObject("bebank").getLong("id"))
				.collect(Collectors.toSet());
		if (EmptyUtil.isNoEmpty(beBankIds)){
			QFilter qFilter = new QFilter("id", "in", beBankIds);
			map = BusinessDataServiceHelper.loadFromCache("bd_bebank", "id,other_code", new QFilter[]{qFilter});
		}
		return map;
	}

	/**
	 * Finds the existing payable deal records sourced from the given drafts, skipping those with
	 * backflag "1" or a destroyed ticket status. The result is keyed by sourceid, keeps the first
	 * record when several share one, and is empty when none match.
	 */
	private Map<Long, DynamicObject> getPaybills(List<DynamicObject> payableBills) {
		Map<Long, DynamicObject> map = new HashMap<>(16);
		Object[] payIds = payableBills.stream().map(e-> e.getLong("id")).toArray();
		QFilter qFilter = new QFilter("sourceid", "in", payIds);
		qFilter.and(new QFilter("backflag", "!=", "1"));
		qFilter.and(new QFilter("ticketstatus", "!=", EleDraftBillStatusEnum.DESTROY.getValue()));
		DynamicObject[] payEleBills = BusinessDataServiceHelper.load("cdm_electronic_pay_deal", "id,sourceid", qFilter.toArray());
		if(EmptyUtil.isEmpty(payEleBills)){
			return map;
		}
		return Arrays.stream(payEleBills).collect(Collectors.toMap(e -> e.getLong("sourceid"), e -> e, (e1, e2) -> e1));
	}
	
	/**
	 * 根据业务类型查找电票业务操作类型
	 * 
	 * @param bizType 业务处理单的业务类型
	 * @return 电票业务操作类型，未识别时为null
	 */
	ElcDraftBillOpEnum transferOpEnum(String bizType) {
		// A switch on a null string throws NullPointerException, so bizType must be non-null.
		// Unrecognised values give null.
		switch (bizType) {
			case "endorse":
				return ElcDraftBillOpEnum.NOTEENDORSE;
			case "discount":
				return ElcDraftBillOpEnum.NOTEDISCOUNT;
			case "pledge":
				return ElcDraftBillOpEnum.PLEDGENOTE;
			case "rlspledge":
				return ElcDraftBillOpEnum.REMOVEPLEDGE;
			case "collect":
				return ElcDraftBillOpEnum.PRESENTPAYMENT;
		}
		return null;
	}

	/**
	 * Calls the extension point's plugins in replace mode with the entity name and source bills.
	 * Only the first returned map is used; it maps source bill id to field values and is matched
	 * to each new record by sourceid.
	 */
	public static void dealExPropValue(String entityName, List<DynamicObject> bills, List<DynamicObject> eleBills) {
		PluginProxy<IPayableTranEleSDKService> pluginProxy = PluginProxy.create(IPayableTranEleSDKService.class, "kd.sdk.tmc.cdm.extpoint.payablebill.IPayableTranEleSDKService.extFillEleBill");
		List<Map<Long, Map<String, Object>>> changeProps = pluginProxy.callReplace(service -> service.extFillEleBill(entityName, bills));
		// Nothing is changed when the plugins return nothing or their first map is empty.
		if (EmptyUtil.isNoEmpty(changeProps) && changeProps.size() > 0 && EmptyUtil.isNoEmpty(changeProps.get(0))) {
			String isv = ISVService.getISVInfo().getId();
			for (DynamicObject one : eleBills) {
				Map<String, Object> extValue = changeProps.get(0).get(one.getLong("sourceid"));
				if (EmptyUtil.isNoEmpty(extValue)) {
					// 只回填当前开发商前缀的扩展字段
					for (Map.Entry<String, Object> oneExtValue : extValue.entrySet()) {
						// For example, with ISV id "xy", a returned key "xy_note" is set and
						// "ab_note" is ignored. Keys are used directly as field names on the deal
						// record.
						if (oneExtValue.getKey().startsWith(isv)) {
							one.set(oneExtValue.getKey(), oneExtValue.getValue());
						}
					}
				}
			}
		}

	}
}
