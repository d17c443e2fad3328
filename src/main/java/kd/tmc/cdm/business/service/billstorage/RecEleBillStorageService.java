/*
 * Turns received electronic drafts into receivable-bill registrations and saves them in one batch.
 * `storage` loads the drafts and drops returned ones and ones not flagged for storage. It then
 * picks an enabled storage rule for each draft's company: an org-specific rule first, otherwise a
 * rule with no org. For each draft it updates an existing registered receivable bill or builds a
 * new one through buildReceivableBill, with the rule supplying the draft bill type and the
 * auto-approve flag. batchDealBills saves every built bill, writes the new bill id and number back
 * onto the drafts, runs the write-back check for each saved id and adds one StorageResult per
 * outcome to the list the caller gets.
 */
package kd.tmc.cdm.business.service.billstorage;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.cdm.business.helper.ElectRecClaimRuleHelper;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.BillEndorseTypeEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.RecEleDraftBillBizCodeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state; every method is static, and the only data passed between steps is the
 * lists and maps that `storage` builds and hands to batchDealBills.
 */
public class RecEleBillStorageService {
    private static final Log logger = LogFactory.getLog(RecEleBillStorageService.class);

    /**
     * Electronic-draft status values that needInsert tests for membership; the array is built once
     * when the class loads.
     */
    private static final String[] NEED_INSERT_SIGN_ARR = {
            EleDraftBillStatusEnum.INVOICESIGNED.getValue()
            , EleDraftBillStatusEnum.RECITESIGNED.getValue()
            , EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue()
            , EleDraftBillStatusEnum.PAYMENTSIGNED.getValue()
            , EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue()
            , EleDraftBillStatusEnum.PROMISESEARCHFORSIGNED.getValue()
            , EleDraftBillStatusEnum.PLEDGESIGNED.getValue()
            , EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue()};

    /**
     * Reads the company id, so the company must not be null, and passes an explicit false flag,
     * which makes batchDealBills run the write-back with isCallByInner false.
     */
    public static List<StorageResult> storage(List<Long> recEleBillIdS, DynamicObject company) {
        return storage(recEleBillIdS, company.getLong("id"), false);
    }

    /**
     * Passes a null subBizType, so synthesized endorsement entries are never suppressed for
     * sign-in trades.
     */
    @Deprecated
    public static List<StorageResult> storage(List<Long> recEleBillIdS, DynamicObject company, Boolean... frombebeenoser) {
        return storage(recEleBillIdS, company.getLong("id"), null, frombebeenoser);
    }

    /**
     * Same as the full overload with a null subBizType; only the first element of the varargs flag
     * is ever read.
     */
    public static List<StorageResult> storage(List<Long> recEleBillIdS, Long companyId, Boolean... frombebeenoser) {
        return storage(recEleBillIdS, companyId, null, frombebeenoser);
    }

    /**
     * Returns one StorageResult per outcome rather than one per input id. Skipped drafts, such as
     * those without a rule or those excluded by the status guard, add nothing, so the list can be
     * shorter than the input. A subBizType of "hold" stops buildReceivableBill from synthesizing
     * endorsement entries for sign-in trades. Any exception is logged and rethrown, and the caller
     * then gets no result list.
     */
    public static List<StorageResult> storage(List<Long> recEleBillIdS, Long companyId, String subBizType, Boolean... frombebeenoser) {
        logger.info("RecEleBillStorageService.storage eleRecIds = {}", JSON.toJSONString(recEleBillIdS));
        // Null or empty input returns the immutable Collections.emptyList() without loading
        // anything; every other path returns a mutable ArrayList.
        if (recEleBillIdS == null || recEleBillIdS.size() == 0) return Collections.emptyList();
        List<StorageResult> storageResults = new ArrayList<>();
        try {
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load(recEleBillIdS.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
            // Keeps a draft only when its backflag is not "1" and its isinsertpayorrec flag is
            // true; everything after this works on the filtered array.
            draftBillArr = Arrays.stream(draftBillArr)
                    .filter(row -> !row.getString("backflag").equals("1"))
                    .filter(row -> row.getBoolean("isinsertpayorrec")).toArray(DynamicObject[]::new);
            logger.info("新电票接口入库应收票据,draftBillArr.length = {}", draftBillArr.length);
            // When no draft survives the filter, the call ends with a single NO_NEED_STORAGE
            // failure that carries no bill id.
            if (draftBillArr.length == 0) {
                logger.info("没有需要入库的数据draftBillArr=" + draftBillArr.length);
                StorageResult sr = new StorageResult();
                sr.setSuccess(Boolean.FALSE);
                sr.setErrCode("NO_NEED_STORAGE");
                sr.setErrMsg(ResManager.loadKDString("过滤掉票据状态为票据已作废、已打回、待签收、提示承兑、是否入库应收应付票据为否的数据，没有需要入库的数据","RecEleBillStorageService_3", "tmc-cdm-business", new Object[0]));
                storageResults.add(sr);
                return storageResults;
            }

            //1.按电票所属组织查询启用的入库规则
            String orgField = "orgentryentity.org";
            // The rule query matches rules listing any of the drafts' company ids or rules whose
            // org is empty, combined with the enabled flag.
            Set<Object> orgSet = Stream.of(draftBillArr).map(row -> row.getDynamicObject("company")).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            QFilter orgQFilter = new QFilter(orgField, "in", orgSet);
            orgQFilter.or(QFilter.isNull(orgField));
            orgQFilter.and(new QFilter("enable", "=", "1"));
            DynamicObjectCollection idColl = QueryServiceHelper.query("cdm_billstoragerule", "id", new QFilter[]{orgQFilter});
            // Without any rule the call stops before touching a single draft and returns one
            // GET_RULE_FAILED result with bill id 0.
            if (idColl.size() == 0) {
                StorageResult sr = new StorageResult();
                sr.setSuccess(Boolean.FALSE);
                sr.setBillId(0L);
                sr.setErrCode("GET_RULE_FAILED");
                sr.setErrMsg(ResManager.loadKDString("获取入库规则失败, 请维护后重试","RecEleBillStorageService_1", "tmc-cdm-business", new Object[0]));
                storageResults.add(sr);
                return storageResults;
            }
            // distinct() makes a rule id that appears in several query rows load only once.
            DynamicObject[] storageRuleArr = TmcDataServiceHelper.load(idColl.stream().map(row -> row.getLong("id")).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_billstoragerule"));
            // The rules are split into those carrying an org collection, tried first per draft,
            // and the first rule with no org value, which is the fallback for companies that no
            // specific rule lists.
            List<DynamicObject> orgNotNullStorageRule = Stream.of(storageRuleArr).filter(rule -> rule.getDynamicObjectCollection(orgField) != null).collect(Collectors.toList());
            Optional<DynamicObject> first = Stream.of(storageRuleArr).filter(rule -> rule.get(orgField) == null).findFirst();
            DynamicObject allOrgStorageRule = null;
            if (first.isPresent()) {
                allOrgStorageRule = first.get();
            }

            // Existing bills are searched in bulk by draft number, but only for the companyId
            // argument, registered status, the receive type and the collecting account of the
            // first draft. A draft with a different company or account therefore finds no existing
            // bill here.
            Set<String> noteNoSet = Stream.of(draftBillArr).map(row -> row.getString("billno")).collect(Collectors.toSet());
            QFilter orgFilter = new QFilter("company", "=", companyId);
            QFilter statusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
            QFilter noteNoFilter = new QFilter("draftbillno", "in", noteNoSet);
            QFilter rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            QFilter bankAccountFilter = new QFilter("bankaccount.number", "=", draftBillArr[0].getString("conectno"));

            DynamicObjectCollection recBillColl = QueryServiceHelper.query("cdm_receivablebill", "id"
                    , new QFilter[]{orgFilter, statusFilter, noteNoFilter, rpTypeFilter, bankAccountFilter});

            // Loads the full receivable bills so they can be updated in place; an empty id list
            // yields an empty array and both maps below stay empty.
            DynamicObject[] recBillArr = TmcDataServiceHelper.load(recBillColl.stream().map(row -> row.getLong("id")).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));

            // On duplicate keys the first bill wins. The second map is keyed by draft number plus
            // "_" plus sub-bill range: a bill with number N and range "1-500" gets the key
            // "N_1-500", and a freshly built bill whose range is still "0" gets "N_0".
            Map<Object, DynamicObject> recBillMap = Stream.of(recBillArr).collect(Collectors.toMap(row -> row.get("id"), Function.identity(), (oldValue, newValue) -> oldValue));
            Map<Object, DynamicObject> recBillNoToMap = Stream.of(recBillArr).collect(Collectors.toMap(row -> row.get("draftbillno") + "_" + row.get("subbillrange"), Function.identity(), (oldValue, newValue) -> oldValue));

           //2.构建待保存的收票登记对象
            List<DynamicObject> recbillSaveList = new ArrayList<>(8);
            //3.准备收票登记Id对应的电票
            Map<Long, DynamicObject> recBillEleMap = new HashMap<>(8);
            //4.准备收票登记Id对应的收票登记billNo
            Map<Long, String> recBillNoMap = new HashMap<>(8);
            // Each surviving draft either yields one bill in recbillSaveList, one
            // INTO_STORAGE_FAILED result, or only a log line when no rule applies or the status
            // guard skips it.
            for (DynamicObject eleRecDraftBill : draftBillArr) {
                logger.info("电票id_billNo = {},对应收票登记id = {}", eleRecDraftBill.getPkValue() + "_" + eleRecDraftBill.get("billno"), eleRecDraftBill.get("sourceid"));
                // 按企业取出入库规则
                DynamicObject currApplyRule = allOrgStorageRule;
                if (orgNotNullStorageRule.size() > 0) {
                    Optional<DynamicObject> currRuleOptional = orgNotNullStorageRule.stream().filter(rule -> rule.getDynamicObjectCollection("org").contains(eleRecDraftBill.get("company"))).findFirst();
                    if (currRuleOptional.isPresent()) {
                        currApplyRule = currRuleOptional.get();
                    }
                }

                // A null rule means the draft is only logged in the else branch and adds no
                // StorageResult.
                if (currApplyRule != null) {
                    DynamicObject needUpdateRecBill;
                    // With an empty or non-positive sourceid, the bulk maps are tried first by
                    // sourceid and then by the draft's billno and subrange. With a positive
                    // sourceid the bill is loaded directly by id, so it is found whatever its
                    // company, status or account, and recBillMap is only a fallback.
                    if (ObjectUtils.isEmpty(eleRecDraftBill.get("sourceid")) || eleRecDraftBill.getLong("sourceid") <= 0) {
                        needUpdateRecBill = recBillMap.get(eleRecDraftBill.get("sourceid"));
                        if (needUpdateRecBill == null) {
                            needUpdateRecBill = recBillNoToMap.get(eleRecDraftBill.get("billno") + "_" + eleRecDraftBill.get("subrange"));
                        }
                    } else {
                        // sourceid大于0查找数据库数据
                        DynamicObject[] existRecBill = TmcDataServiceHelper.load(new Object[]{eleRecDraftBill.getLong("sourceid")}, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                        if (existRecBill.length > 0) {
                            needUpdateRecBill = existRecBill[0];
                        } else {
                            needUpdateRecBill = recBillMap.get(eleRecDraftBill.get("sourceid"));
                        }
                    }
                    // A null needUpdateRecBill here means a new bill would be created; the guard
                    // below decides whether that is allowed.
                    logger.info("RecEleBillStorageService storage needUpdateRecBill == null is {},eleRecDraftBill billNo = {},ebStatus = {},tradeType = {}", needUpdateRecBill == null, eleRecDraftBill.getString("billno"), eleRecDraftBill.getString("ebstatus"), eleRecDraftBill.getString("tradetype"));
                    //新增的收票登记在以下电票状态下不入库
                    if (needUpdateRecBill == null && (EleDraftBillStatusEnum.PAYMENTSIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus")) || EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue().equals(eleRecDraftBill.getString("ticketstatus")) ||
                            EleDraftBillStatusEnum.PLEDGESIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus")) || EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue().equals(eleRecDraftBill.getString("ticketstatus")) || (EleDraftNoteStatusEnum.CS03.getValue().equals(eleRecDraftBill.getString("notestatus")) && EleDraftCirStatusEnum.TF0304.getValue().equals(eleRecDraftBill.getString("cirstatus")))
                            || (EleDraftNoteStatusEnum.CS06.getValue().equals(eleRecDraftBill.getString("notestatus")) && EleDraftCirStatusEnum.TF0501.getValue().equals(eleRecDraftBill.getString("cirstatus")))
                            || (!EbStatus.BANK_SUCCESS.getName().equals(eleRecDraftBill.getString("ebstatus")) && StringUtils.isNotEmpty(eleRecDraftBill.getString("tradetype"))))) {
                        // Reached only for drafts with no existing bill whose ticket status is
                        // payment-signed, closed, pledge-signed or pledge-release-signed. It is
                        // also reached for the CS03/TF0304 or CS06/TF0501 note and circulation
                        // pairs, or when a trade type is set but the bank status is not
                        // BANK_SUCCESS. The draft gets neither a bill nor a result; existing bills
                        // bypass this guard and are always updated.
                        logger.info("RecEleBillStorageService storage needUpdateRecBill == null ebStatus = {}", eleRecDraftBill.getString("ebstatus"));
                    } else {
                        logger.info("RecEleBillStorageService storage needUpdateRecBill is = {}, billNo_sourceBillId = {}", needUpdateRecBill == null, needUpdateRecBill == null ? null : needUpdateRecBill.get("billno") + "_" + needUpdateRecBill.get("sourcebillid"));
                        //取票据类型和是否自动批准
                        Pair<DynamicObject, Boolean> pair = getDraftTypeAndIsAutoApprove(eleRecDraftBill, currApplyRule);
                        //构建应收票据
                        DynamicObject finalRecBill = buildReceivableBill(needUpdateRecBill, eleRecDraftBill, subBizType, (pair.getLeft()));
                        logger.info("构建收票登记票据号 = {},电票交易状态 = {}", finalRecBill.getString("billno"), finalRecBill.getString("draftbilltranstatus"));
                        try {
                            // isautocommit becomes "1" only when the rule auto-approves and the
                            // bill is still in save status. New bills start at "0", and bills in
                            // any other status keep their current value.
                            boolean autoApprove = pair.getRight();
                            String billStatus = finalRecBill.getString("billstatus");
                            //自动批准
                            if (autoApprove && BillStatusEnum.SAVE.getValue().equals(billStatus)) {
                                finalRecBill.set("isautocommit", "1");
                            }
                            //收集要入库的数据
                            recbillSaveList.add(finalRecBill);
                            //5.收票登记Id对应的电票
                            recBillEleMap.put(finalRecBill.getLong("id"), eleRecDraftBill);
                            //6.收票登记新增后的id对应的票据号
                            recBillNoMap.put(finalRecBill.getLong("id"), finalRecBill.getString("billno"));
                        }catch (Exception e){
                            // A failure in this block turns into an INTO_STORAGE_FAILED result for
                            // this bill, and the loop continues with the next draft.
                            logger.error("RecEleBillStorageService.storage exception id = {},msg = {}",finalRecBill.getLong("id"),e);
                            StorageResult srException = new StorageResult();
                            srException.setSuccess(Boolean.FALSE);
                            srException.setBillId(finalRecBill.getLong("id"));
                            srException.setBillNo(finalRecBill.getString("billno"));
                            srException.setErrCode("INTO_STORAGE_FAILED");
                            srException.setErrMsg("error:"+ e.getMessage());
                            storageResults.add(srException);
                        }
                    }
                } else {
                    // 无入库规则时仅记录日志
                    logger.error("RecEleBillStorageService.storage storageRule is not exist eleRecId = {}", eleRecDraftBill.getPkValue());
                }
            }
            // Saving happens once for all collected bills. Only a non-empty flag array whose first
            // element is true makes the write-back run with isCallByInner true.
            if (EmptyUtil.isNoEmpty(recbillSaveList)) {
                logger.info("start to batchDealBills");
                if (EmptyUtil.isNoEmpty(frombebeenoser)&&frombebeenoser[0]) {
                    batchDealBills(storageResults,recbillSaveList, recBillEleMap, recBillNoMap ,true);
                } else {
                    batchDealBills(storageResults,recbillSaveList, recBillEleMap, recBillNoMap ,false);
                }
                logger.info("batchDealBills end");
            } else {
                // 未保存任何数据 返回错误提示
                logger.info("recbillSaveList is null");
                // NO_DATA_STORAGE is added whenever nothing was collected, even if
                // INTO_STORAGE_FAILED results are already in the list.
                StorageResult srNoData =  new StorageResult();
                srNoData.setSuccess(Boolean.FALSE);
                srNoData.setErrCode("NO_DATA_STORAGE");
                srNoData.setErrMsg("no data will save");
                storageResults.add(srNoData);
            }
            return storageResults;
        } catch (Exception e) {
            // The same exception is rethrown after logging, so results gathered so far never reach
            // the caller.
            logger.error("电票数据自动入库到收票登记异常："+e);
            throw e;
        }
    }

    /**
     * Resolves the draft type first: AC99 becomes AC01 when the rule's storageac flag is set, and
     * AC02 otherwise. For example, an AC99 draft under a rule with storageac false is treated as
     * AC02 and uses the commercial settings. Any other type returns (null, false): no bill type
     * and no auto-approval.
     */
    private static Pair<DynamicObject, Boolean> getDraftTypeAndIsAutoApprove(DynamicObject eleRecDraftBill, DynamicObject currApplyRule){
        String draftBillType = eleRecDraftBill.getString("drafttype");
        //是否出票人账户归集
        boolean storageAc99 = currApplyRule.getBoolean("storageac");
        String draftType = eleRecDraftBill.getString("drafttype");

        // draftBillType carries the mapped type while draftType keeps the raw value, so the AC99
        // check is made against the original field.
        if (storageAc99 && "AC99".equals(draftType)) {
            draftBillType = "AC01";
        } else if ("AC99".equals(draftType)) {
            draftBillType = "AC02";
        }

        // Both branches run the same logic and differ only in the rule property names passed in.
        if ("AC01".equals(draftBillType)) {
            //银票：按收票银行承兑汇票设置取票据类型和是否自动批准
            return getDraftTypeAndIsAutoApproveDetail(eleRecDraftBill, currApplyRule, "bankruleentryentity", "autoapprove",
                    "bankbilltype", "bankautoapprove", "bankdatafilter_tag", "bankwarehousingtype");
        } else if ("AC02".equals(draftBillType)) {
            //商票：按收票商业承兑汇票设置取票据类型和是否自动批准
            return getDraftTypeAndIsAutoApproveDetail(eleRecDraftBill, currApplyRule, "businessruleentryentity", "autoautite",
                    "businessbilltype", "businessautoautite", "businessdatafilter_tag", "businesswarehousingtype");
        } else {
            //其他票据类型取默认值
            return Pair.of(null, false);
        }
    }

    /**
     * Starts from the rule header's auto-approve flag and bill type, then lets every matching
     * entry, taken in ascending Seq order, overwrite them, so the last match wins. For example, if
     * entries with Seq 1 and Seq 3 both match, Seq 3 decides. A matching entry without a bill type
     * still overrides auto-approve but keeps the earlier bill type.
     */
    private static Pair<DynamicObject, Boolean> getDraftTypeAndIsAutoApproveDetail(DynamicObject eleRecDraftBill, DynamicObject currApplyRule, String entryProp, String headAutoApprove, String headBankBillType, String entryBankautoapprove, String entryBankdatafilter, String entryBankwarehousingtype){
        boolean autoApprove;
        Object billTypeId;
        //如果存在票据数据表达式且匹配成功,则匹配票据类型和是否自动批准的值
        //票据类型和是否自动批准也在票据数据表达式中
        DynamicObjectCollection smartmatchDCs = currApplyRule.getDynamicObjectCollection(entryProp);
        //分录规则不为空时才进行智能匹配,否则取表头设置
        if (CollectionUtils.isNotEmpty(smartmatchDCs)) {
            //根据序号升序排序,从小的序号开始执行规则进行智能匹配
            smartmatchDCs.sort((entry1, entry2) -> {
                // The sort reorders the rule's own entry collection in place and needs every entry
                // to have a Seq value.
                Long seq1 = entry1.getLong("Seq");
                Long seq2 = entry2.getLong("Seq");
                return seq1.compareTo(seq2);
            });
            autoApprove = currApplyRule.getBoolean(headAutoApprove);
            // In this branch the header bill type is dereferenced directly, so rules that carry
            // entries need the header bill type set.
            billTypeId = currApplyRule.getDynamicObject(headBankBillType).getPkValue();

            //遍历规则匹配数据表达式,找到符合条件的记录后赋值对应的是否自动批准和票据类型
            //后匹配的记录覆盖先匹配的记录
            for (DynamicObject entryRule : smartmatchDCs) {
                String filterStr = entryRule.getString(entryBankdatafilter);
                // ElectRecClaimRuleHelper.isMatchRule judges the entry's filter string against the
                // draft; a non-match leaves the current values untouched.
                boolean isMatch = ElectRecClaimRuleHelper.isMatchRule(filterStr, eleRecDraftBill);
                if (isMatch) {
                    autoApprove = entryRule.getBoolean(entryBankautoapprove);
                    DynamicObject billType = entryRule.getDynamicObject(entryBankwarehousingtype);
                    if (billType != null) {
                        billTypeId = billType.getPkValue();
                    }
                }
            }
        } else {
            //没有分录规则时取表头设置
            autoApprove = currApplyRule.getBoolean(headAutoApprove);
            // With no entries only the header counts, and a missing header bill type gives id 0.
            billTypeId = currApplyRule.getDynamicObject(headBankBillType) == null ? 0 : currApplyRule.getDynamicObject(headBankBillType).getPkValue();
        }
        // The chosen id is loaded as a cdm_billtype object, which buildReceivableBill stores in
        // draftbilltype.
        return Pair.of(TmcDataServiceHelper.loadSingle(billTypeId, "cdm_billtype"), autoApprove);
    }

    /**
     * Saves every built bill in a single operation, then handles the outcome. An empty result
     * gives one generic failure. Saved ids get their drafts updated, the write-back check and a
     * success result, and each error or validation message gets a failure result. A partial save
     * can therefore produce both successes and failures in one call.
     */
    private static void batchDealBills(List<StorageResult> storageResults, List<DynamicObject> recbillSaveList
            , Map<Long, DynamicObject> recBillEleMap, Map<Long, String> recBillNoMap,Boolean isCallByInner) {
        // 保存收票登记单据，成功后回填电票
        OperateOption option = OperateOption.create();
        // Passes ishasright "true" as an operation variable to the save.
        option.setVariableValue("ishasright", "true");
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cdm_receivablebill", recbillSaveList.toArray(new DynamicObject[0]), option);
        // With an empty operation result no draft is updated, and a single SAVE_EVENT_EXCEPTION
        // result without bill id is added.
        if (EmptyUtil.isEmpty(operationResult)) {
            logger.info("operationResult is null");
            StorageResult sr = new StorageResult();
            sr.setSuccess(Boolean.FALSE);
            sr.setErrCode("SAVE_EVENT_EXCEPTION");
            sr.setErrMsg(ResManager.loadKDString("保存操作异常，请排查monitor日志","RecEleBillStorageService_2_1", "tmc-cdm-business", new Object[0]));
            storageResults.add(sr);
            logger.error("收票登记保存事件流任务执行异常失败！返回结果为空");
        } else if (EmptyUtil.isNoEmpty(operationResult)) {

            // The else-if is always true when reached, because it is the negation of the first
            // condition.
            logger.info("operationResult is isSuccess?" + operationResult.isSuccess());

            List<Object> successPkIds = operationResult.getSuccessPkIds(); // 成功数据行
            StringJoiner resultStr = new StringJoiner(";");
            resultStr.add("data total count:" + recbillSaveList.size());
            if (EmptyUtil.isNoEmpty(successPkIds)) {
                logger.info("RecEleBillStorageService.batchDealBills successPkIds = {}", successPkIds.toString());
                List<String> billNoList = new ArrayList<>(8);
                List<DynamicObject> needUpdateEleBills = new ArrayList<>(8);
                // Maps each bill id in the save list to its number; a bill that failed the save
                // has no number and maps to null.
                Map<Long, String> recBillMap = recbillSaveList.stream().collect(HashMap::new, (m, x) -> m.put(x.getLong("id"), x.getString("billno")), HashMap::putAll);
                for (Object successId : successPkIds) {
                    // The cast requires the saved primary keys to be Long values.
                    long id = (long) successId;
                    if (recBillNoMap.containsKey(id)) {
                        String billnoStr = recBillMap.get(id);
                        billNoList.add(billnoStr);
                        DynamicObject eleRecDraftBill = recBillEleMap.get(id);
                        // Writing the new bill id into sourceid makes a later run on this draft
                        // take the positive-sourceid branch in storage and load this bill directly
                        // instead of creating another.
                        eleRecDraftBill.set("sourceid", id);
                        eleRecDraftBill.set("sourcenumber", billnoStr);
                        needUpdateEleBills.add(eleRecDraftBill);
                    }
                }
                logger.info("RecEleBillStorageService.batchDealBills save event success,recBillNos = {},ids = {} ", SerializationUtils.toJsonString(billNoList), SerializationUtils.toJsonString(successPkIds));
                // 回填电票
                SaveServiceHelper.update(needUpdateEleBills.toArray(new DynamicObject[0]));
                logger.info("RecEleBillStorageService.batchDealBills ele bills update over");

                for (Object successId : successPkIds) {
                    try {
                        // Write-back runs per saved id in the order the save result lists them. An
                        // exception is logged and rethrown, which stops the loop, so later ids get
                        // no success result and storage rethrows it as well.
                        ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.parseLong(successId.toString()),isCallByInner);
                    } catch (Exception e) {
                        logger.error("validateAndWriteBack error data id = {},billNo = {},msg = {}", successId, recBillNoMap.get(Long.parseLong(successId.toString())), e);
                        throw e;
                    }
                    // A success result is recorded only after the write-back for that id has
                    // completed.
                    StorageResult storageResult = new StorageResult();
                    storageResult.setSuccess(Boolean.TRUE);
                    long id = Long.parseLong(successId.toString());
                    storageResult.setBillId(id);
                    storageResult.setBillNo(recBillNoMap.get(id));
                    storageResults.add(storageResult);
                }
                resultStr.add("success count:" + successPkIds.size());
            }

            // Each error or validation info becomes a SAVE_EVENT_FAIL result. Its primary key must
            // parse as a long, and the bill number is null when the id is not in recBillNoMap.
            List<IOperateInfo> allErrorInfo = operationResult.getAllErrorOrValidateInfo();
            logger.info("RecEleBillStorageService.batchDealBills recBillNoMap is:" + SerializationUtils.toJsonString(recBillNoMap));
            if (EmptyUtil.isNoEmpty(allErrorInfo)) {
                List<String> errorMsyList = new ArrayList<>(8);
                for (IOperateInfo errorInfo : allErrorInfo) {
                    StorageResult srFail =  new StorageResult();
                    srFail.setSuccess(Boolean.FALSE);
                    long id = Long.parseLong(String.valueOf(errorInfo.getPkValue()));
                    String billNoStr = recBillNoMap.get(id);
                    srFail.setBillNo(billNoStr);
                    srFail.setBillId(id);
                    srFail.setErrMsg(errorInfo.getMessage());
                    srFail.setErrCode("SAVE_EVENT_FAIL");
                    String msgStr = "fail billno:" + billNoStr + ",id:" + id + ",error msg:" + errorInfo.getMessage();
                    errorMsyList.add(msgStr);
                    storageResults.add(srFail);
                    logger.info("errorInfo is:" + SerializationUtils.toJsonString(errorInfo));
                }
                resultStr.add("fail count:" + allErrorInfo.size());
                logger.error("RecEleBillStorageService.batchDealBills recBill save event fail AllErrorOrValidateInfo = {}", SerializationUtils.toJsonString(errorMsyList));
            }
            logger.info("resultStr is:" + resultStr.toString());
        }
    }

    /**
     * A null recBill means a new bill: it gets a generated id and all its header fields are filled
     * from the draft. An existing bill keeps its header fields and only receives the synchronised
     * fields that follow the creation block: trade and bank status, draft statuses, endorsements,
     * source link, sub-bill range and description. The caller always gets a non-null object.
     */
    private static DynamicObject buildReceivableBill(DynamicObject recBill, DynamicObject eleRecDraftBill, String subBizType, DynamicObject draftBillType) {
        DynamicObject result = recBill;
        boolean isExist = result != null;
        if (result == null) {
            MainEntityType recBillEntityType = EntityMetadataCache.getDataEntityType("cdm_receivablebill");
            // The id is generated before saving so storage can key its maps by it.
            long pkId = DB.genLongId(recBillEntityType.getAlias());
            result = new DynamicObject(recBillEntityType, pkId);
        }
        String tradetype = eleRecDraftBill.getString("tradetype");
        String ebstatus = eleRecDraftBill.getString("ebstatus");
        if (!isExist) {
            logger.info("RecEleBillStorageService.buildReceivableBill not exist eleRecId = {}", eleRecDraftBill.getPkValue());
            result.set("billstatus", BillStatusEnum.SAVE.getValue());
            result.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            result.set("draftbillstatus",DraftBillStatusEnum.REGISTERED.getValue());
            // The business date is the draft's sign/refuse time, or the current time when that is
            // missing.
            result.set("bizdate",eleRecDraftBill.getDate("signalorrefusetime") == null ? new Date() : eleRecDraftBill.getDate("signalorrefusetime"));
            result.set("draftbilltype",  null == draftBillType ? 0 : draftBillType);

            String deliverName = eleRecDraftBill.getString("preholdername");
            String ticketStatus = eleRecDraftBill.getString("ticketstatus");
            // For the invoice and invoicesigned ticket statuses the deliverer is the issuer rather
            // than the previous holder.
            if ("invoice".equals(ticketStatus) || "invoicesigned".equals(ticketStatus)) {
                deliverName = eleRecDraftBill.getString("issueticketertext");
            }
            // Yields the base-data type key and the matched object, or "other" with the raw name
            // when nothing matches.
            Pair<String, Object> comparableBD = findComparableBD(deliverName, eleRecDraftBill.getDynamicObject("company"));

            // 收款银行账户
            String bankNo = eleRecDraftBill.getString("conectno");
            // The collecting account is looked up by number and then reloaded in full; when no
            // account matches, bankaccount stays unset.
            DynamicObject bankAcct = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "id", new QFilter[]{new QFilter("number", "=", bankNo)});

            if (bankAcct != null) {
                DynamicObject bankaccount = BusinessDataServiceHelper.loadSingle(bankAcct.getPkValue(), "bd_accountbanks");
                result.set("bankaccount", bankaccount);
            }

            // payeetype and delivertype both receive the type key, such as "bd_customer" or
            // "other".
            result.set("payeetype", comparableBD.getLeft());
            logger.info("RecEleBillStorageService.buildReceivableBill payeetype:" + result.getString("payeetype"));
            result.set("delivertype", comparableBD.getLeft());
            result.set("issuedate",eleRecDraftBill.get("issueticketdate"));
            result.set("acceptdate",eleRecDraftBill.get("promisedate"));
            result.set("draftbillexpiredate",eleRecDraftBill.get("exchangebillexpiredate"));
            result.set("istransfer",eleRecDraftBill.getBoolean("istransfer")?"1":"0");
            result.set("company",eleRecDraftBill.getDynamicObject("company"));
            if (null == eleRecDraftBill.get("company")) {
                logger.info("RecEleBillStorageService.buildReceivableBill bill company is null eleRecId = {}", eleRecDraftBill.getPkValue());
            }
            result.set("createtime",new Date());
            // The creator comes from the sign operator only for a bank-confirmed sign-in trade;
            // otherwise it is left to the platform.
            if (EbStatus.BANK_SUCCESS.getName().equals(ebstatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradetype)) {
                result.set("creator",eleRecDraftBill.getDynamicObject("signalorrefuseoper"));
            }
            result.set("delivername", deliverName);

            // When the name matched no base data, deliver is left unset and only delivername
            // carries the text.
            if (!"other".equals(comparableBD.getLeft())) {
                result.set("deliver", ObjectUtils.isEmpty(comparableBD.getRight()) ? 0 : comparableBD.getRight());
            }
            result.set("deliveraccounttext",eleRecDraftBill.getString("holderaccno"));
            result.set("deliveraccountbase", eleRecDraftBill.getString("holderaccno"));
            String deliverOpenBankNum = eleRecDraftBill.getString("holdercnapscode");
            result.set("deliveropenbanknum", deliverOpenBankNum);

            DynamicObject deliverOpenBank;
            // The deliverer's bank is found by CNAPS union number when one is present, otherwise
            // by exact bank name; it can end up null.
            if (EmptyUtil.isNoEmpty(deliverOpenBankNum)) {
                deliverOpenBank = findBeBankByUnionNumber(deliverOpenBankNum);
            } else {
                deliverOpenBank = findBeBankByName(eleRecDraftBill.getString("holderbankname"));
            }
            result.set("deliveropenbank", deliverOpenBank);
            // An empty issuer name is stored as a single space rather than left empty.
            result.set("drawername", StringUtils.isEmpty(eleRecDraftBill.getString("issueticketertext")) ? " " : eleRecDraftBill.getString("issueticketertext"));
            result.set("draweraccountname",eleRecDraftBill.get("issueticketacctext"));
            String issueTicketBankNo = eleRecDraftBill.getString("issueticketbankno");
            DynamicObject issueBank;
            if (EmptyUtil.isNoEmpty(issueTicketBankNo)) {
                issueBank = findBeBankByUnionNumber(issueTicketBankNo);
            } else {
                issueBank = findBeBankByName(eleRecDraftBill.getString("issueticketbanktext"));
            }
            if (issueBank != null) result.set("drawerbank", issueBank);
            result.set("drawerbankno",eleRecDraftBill.get("issueticketbankno"));
            result.set("receivername",eleRecDraftBill.get("collectionertext"));
            result.set("receiveraccount",eleRecDraftBill.get("collectionacctext"));
            String collectionBankNo = eleRecDraftBill.getString("collectionbankno");
            DynamicObject recBank;
            if (EmptyUtil.isNoEmpty(collectionBankNo)) {
                recBank = findBeBankByUnionNumber(collectionBankNo);
            } else {
                recBank = findBeBankByName(eleRecDraftBill.getString("collectionbanktext"));
            }
            if (recBank != null) result.set("receiverbank", recBank);
            // Uses the matched bank's union number when a bank was found, otherwise the raw number
            // from the draft.
            result.set("receiverbankno", recBank == null ? eleRecDraftBill.get("collectionbankno") : recBank.getString("union_number"));
            result.set("acceptername",eleRecDraftBill.get("promisertext"));
            // accepterbebank is searched by name first and then by number, and set to 0 when
            // neither matches; accepterbank below is searched by union number only.
            DynamicObject promiseBank = findBeBankByNameAndNo(eleRecDraftBill.getString("promisertext"), eleRecDraftBill.getString("promiserbankno"));
            result.set("accepterbebank",promiseBank == null ? 0 : promiseBank);
            result.set("accepteraccount",eleRecDraftBill.get("promiseracctext"));
            DynamicObject promiseBankNo = findBeBankByUnionNumber(eleRecDraftBill.getString("promiserbankno"));
            if (promiseBankNo != null) result.set("accepterbank",promiseBankNo);
            result.set("accepterbankname",eleRecDraftBill.getString("promiserbanktext"));
            result.set("accepterbankno",eleRecDraftBill.get("promiserbankno"));
            DynamicObject currencyObj = eleRecDraftBill.getDynamicObject("currency");
            if (currencyObj != null) {
                result.set("currency",currencyObj);
            }
            result.set("amount",eleRecDraftBill.get("amount"));
            result.set("supperbillamount",eleRecDraftBill.get("amount"));
            // New bills always start with standard amount 0.01 and sub-bill range "0"; the "0"
            // lets the sub-range copy further down fill in a real range.
            result.set("standardbillamount",0.01);
            result.set("subbillrange","0");
            // Grades are looked up in bd_bebank by exact name and set only when found.
            DynamicObject issueGrade = findBeBankByName(eleRecDraftBill.getString("issueticketgrade"));
            if (issueGrade != null) result.set("issueticketgrade", issueGrade);
            result.set("issueticketcreditlevel",eleRecDraftBill.get("issueticketcreditlevel"));
            result.set("issueticketexpiredate",eleRecDraftBill.get("issueticketexpiredate"));
            DynamicObject promiseGrade = findBeBankByName(eleRecDraftBill.getString("promisegrade"));
            if (promiseGrade != null) result.set("promisegrade", promiseGrade);
            result.set("promisecreditlevel",eleRecDraftBill.get("promisecreditlevel"));
            result.set("promiseexpiredate",eleRecDraftBill.get("promiseexpiredate"));
            // Initial value; storage may switch it to "1" for auto-approved bills still in save
            // status.
            result.set("isautocommit","0");


            // Runs after draftbilltype is set, because it derives billtype from that bill type's
            // settlementtype.
            setBillType(result);

            // Adds an endorsement only when the draft carries no endorsement entries. The later
            // copy step handles the non-empty case, so the two synthesis points never both fire.
            if ("notesignin".equals(tradetype) && !"hold".equals(subBizType)) {
                addNewendorseentry(eleRecDraftBill, result);
            }
        }

        // From here on the fields apply to both new and existing bills; istransfer is refreshed
        // only for a bank-confirmed NONNEGOTIABLECANCLE trade.
        if (EbStatus.BANK_SUCCESS.getName().equals(ebstatus) && ElcDraftBillOpEnum.NONNEGOTIABLECANCLE.getValue().equals(tradetype)) {
            result.set("istransfer",eleRecDraftBill.getBoolean("istransfer") ? "1" : "0");
        }

        // A bank failure clears electag.
        if (EbStatus.BANK_FAIL.getName().equals(ebstatus)) {
            result.set("electag", false);
        }

        // Records the draft as the source, which storage's matching and the back-fill rely on.
        result.set("sourcebillid",eleRecDraftBill.get("id"));
        logger.info("RecEleBillStorageService.buildReceivableBill eleRecDraftBill id = {},pkValue = {}", eleRecDraftBill.get("id"), eleRecDraftBill.getPkValue());
        result.set("sourcebilltype","cdm_electronicbill");
        result.set("source","bei");
        result.set("modifytime",new Date());

        // When the draft has endorsement entries, the bill's entries are cleared and rebuilt; when
        // it has none, the bill keeps whatever entries it already had.
        DynamicObjectCollection endorseEntry = result.getDynamicObjectCollection("endorseentry");
        DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");
        if (endorseInfoColl != null && !endorseInfoColl.isEmpty()) {
            endorseEntry.clear();
            for (int i = 0; i < endorseInfoColl.size(); i++) {
                DynamicObject endorseInfo = endorseInfoColl.get(i);

                DynamicObject newEntry = endorseEntry.addNew();
                // Seq follows the draft position, so skipped entries leave gaps: draft codes 10,
                // 99, 18 give bill entries with Seq 1 and 3.
                newEntry.set("seq",i + 1);
                String businessCode = endorseInfo.getString("businesscode");
                if ("10".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());
                } else if ("18".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.PLEDGE.getValue());
                } else if ("02".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.ACCEPTANCE.getValue());
                } else if ("03".equals(businessCode)) {
                    newEntry.set("endorsetype", BillEndorseTypeEnum.INVOICE.getValue());
                } else {
                    // Only business codes 10, 18, 02 and 03 are copied, as transfer, pledge,
                    // acceptance and invoice; any other code is skipped.
                    endorseEntry.remove(newEntry);
                    continue;
                }

                // Any non-null isendorsetransfer value gives "1"; only a null gives "0".
                newEntry.set("endorseistransfer", endorseInfo.get("isendorsetransfer") == null ? "0" : "1");
                // Transfer entries take the endorsement Date directly. The others parse the
                // signdate text: an 8-character string as yyyyMMdd, any other length as
                // yyyy-MM-dd. An empty string leaves signdate unset.
                if ("10".equals(businessCode)) {
                    newEntry.set("signdate",endorseInfo.getDate("endorsedate"));
                } else {
                    String signDate = endorseInfo.getString("signdate");
                    if (StringUtils.isNotEmpty(signDate)) {
                        Date date;
                        if (signDate.length() == 8) {
                            date = DateUtils.stringToDate(signDate,"yyyyMMdd");
                        } else {
                            date = DateUtils.stringToDate(signDate,"yyyy-MM-dd");
                        }
                        newEntry.set("signdate",date);
                    }
                }
                newEntry.set("initiatorname",endorseInfo.get("initiatorname"));
                newEntry.set("opponentname",endorseInfo.get("opponentname"));
            }

            if ("notesignin".equals(tradetype) && !"hold".equals(subBizType)) {
                // Runs after the copy so a synthesized entry is appended to the rebuilt list
                // rather than cleared by it.
                afterCopyAddNewendorseentry(eleRecDraftBill, result);
            }
        }

        result.set("tradetype",eleRecDraftBill.get("tradetype"));
        result.set("ebstatus",eleRecDraftBill.get("ebstatus"));
        logger.info("RecEleBillStorageService.buildReceivableBill sync eleRecId = {},ticketStatus = {},ebStatus = {}", eleRecDraftBill.getPkValue(), eleRecDraftBill.getString("ticketstatus"), eleRecDraftBill.getString("ebstatus"));
        // An unlisted bank status maps to an empty transaction status.
        result.set("draftbilltranstatus",getDraftBillTranStatus(eleRecDraftBill.getString("ebstatus")));
        logger.info("RecEleBillStorageService.buildReceivableBill sync id = {},draftBillTranStatus = {}", result.getString("id"), result.getString("draftbilltranstatus"));
        result.set("eledraftstatus",eleRecDraftBill.get("ticketstatus"));
        result.set("eledraftstatusnew",eleRecDraftBill.get("notestatus"));
        result.set("elccirculatestatus",eleRecDraftBill.get("cirstatus"));
        result.set("draftbillno", eleRecDraftBill.get("billno"));
        result.set("returnnotetag", eleRecDraftBill.get("returnnotetag"));
        result.set("bankmsg", eleRecDraftBill.get("bankmsg"));

        //赋值签收通知书编号claimnoticebillno
        String signNoticeBillStr = eleRecDraftBill.getString("signnoticebill");
        // The claim notice number is only overwritten when the draft has one, so an existing value
        // survives an empty draft field.
        if (EmptyUtil.isNoEmpty(signNoticeBillStr)) {
            result.set("claimnoticebillno", signNoticeBillStr);
        }

        String explain = eleRecDraftBill.getString("explain");
        String remark = eleRecDraftBill.getString("remark");
        // The remark takes priority; explain is used only when the remark is empty.
        result.set("description",StringUtils.isEmpty(remark) ? explain : remark);
        result.set("issplit",eleRecDraftBill.get("grdbag"));
        String subRange =  eleRecDraftBill.getString("subrange");
        //子票区间
        if (EmptyUtil.isNoEmpty(subRange) && subRange.contains("-") && !result.getString("subbillrange").contains("-")) {  // 应收票据尚无子票区间时才覆写子票区间相关字段
            long subBillStartFlag = Long.parseLong(subRange.split("-")[0]);
            long subBillEndFlag = Long.parseLong(subRange.split("-")[1]);
            result.set("subbillrange",subRange);
            result.set("subbillstartflag",subBillStartFlag);
            result.set("subbillendflag",subBillEndFlag);
            result.set("subbillquantity",(subBillEndFlag - subBillStartFlag + 1));
        }
        // Called last, once every field has its final value.
        DraftHelper.setBillCodeinfo(result);
        return result;
    }

    /**
     * Synthesizes one endorsement when the draft has no endorsement entries and the previous
     * holder and issuer names are both present but differ. For example, issuer A with previous
     * holder B adds an entry from B to this company; when A equals B, nothing is added.
     */
    private static void addNewendorseentry(DynamicObject eleRecDraftBill, DynamicObject result) {
        if (EmptyUtil.isEmpty(eleRecDraftBill) || EmptyUtil.isEmpty(result)) {
            return;
        }
        String preholdername = eleRecDraftBill.getString("preholdername");
        String issueticketertext = eleRecDraftBill.getString("issueticketertext");
        DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");

        if ((endorseInfoColl == null || endorseInfoColl.isEmpty())) {
            if (StringUtils.isNotEmpty(preholdername) && StringUtils.isNotEmpty(issueticketertext) && !preholdername.equals(issueticketertext)) {
                creatEndorseEntryInfo(eleRecDraftBill, result);
            }
        }
    }

    /**
     * 生成背书信息 要最后一个的背书企业与就持票人相同，如果不同要生成一条新的背书信息
     */
    private static void afterCopyAddNewendorseentry(DynamicObject eleRecDraftBill, DynamicObject result) {
        // Needs a draft account and reads the endorsement entry with the smallest seq. When that
        // entry's endorsee differs from the account name, an entry is synthesized. Otherwise one
        // is synthesized only if the endorsement day differs from the sign day or the endorser
        // differs from the previous holder. Callers invoke it only when the draft's entries are
        // non-empty.
        if (EmptyUtil.isEmpty(eleRecDraftBill) || EmptyUtil.isEmpty(result)) {
            return;
        }
        String preholdername = eleRecDraftBill.getString("preholdername");
        DynamicObjectCollection endorseInfoColl = eleRecDraftBill.getDynamicObjectCollection("entryentity");
        DynamicObject draftAccount = eleRecDraftBill.getDynamicObject("draftaccount");
        if (EmptyUtil.isNoEmpty(draftAccount)) {
            String draftAccountName = draftAccount.getString("acctname");
            //按序号取背书信息
            Optional<DynamicObject> lastEndorse = endorseInfoColl.stream().min(Comparator.comparingInt(item -> item.getInt("seq")));
            if (lastEndorse.isPresent()) {
                DynamicObject endorse = lastEndorse.get();
                String endorsee = endorse.getString("endorsee");
                if (!endorsee.equals(draftAccountName)) {
                    creatEndorseEntryInfo(eleRecDraftBill, result);
                } else {
                    //背书日期=签收日期，背书人=上手持票人时，就不需要生成一条新的背书信息
                    Date endorseDate = endorse.getDate("endorsedate");
                    Date signalOrRefuseTime = eleRecDraftBill.getDate("signalorrefusetime");
                    String endorser = endorse.getString("endorser");
                    // Dates are compared as yyyy-MM-dd strings, so two times on the same calendar
                    // day count as equal.
                    if (!DateUtils.formatString(endorseDate, "yyyy-MM-dd").equals(DateUtils.formatString(signalOrRefuseTime, "yyyy-MM-dd"))
                            || !endorser.equals(preholdername)) {
                        creatEndorseEntryInfo(eleRecDraftBill, result);
                    }
                }
            }
        }
    }

    /**
     * Appends one entry: a transfer by default, or an invoice when trantype is DRAWERHITRECEIVA.
     * It is dated by the trade time, or by the draft's business date when that is missing, and
     * runs from the previous holder to the company's name. Seq 0 places it ahead of copied entries
     * numbered from 1. The draft's company must be set.
     */
    private static void creatEndorseEntryInfo(DynamicObject eleRecDraftBill, DynamicObject result) {
        String preholdername = eleRecDraftBill.getString("preholdername");
        Date tradetypetime = eleRecDraftBill.getDate("tradetypetime");
        String trantype = eleRecDraftBill.getString("trantype");
        Date bizdate = eleRecDraftBill.getDate("bizdate");
        String company = eleRecDraftBill.getDynamicObject("company").getString("name");

        DynamicObjectCollection endorseEntry = result.getDynamicObjectCollection("endorseentry");
        DynamicObject newendorseEntry = endorseEntry.addNew();
        //默认生成一条转让的背书信息
        newendorseEntry.set("endorsetype", BillEndorseTypeEnum.TRANSFER.getValue());
        if (RecEleDraftBillBizCodeEnum.DRAWERHITRECEIVA.getValue().equals(trantype)) {
            // 按交易类型调整背书类型
            newendorseEntry.set("endorsetype", BillEndorseTypeEnum.INVOICE.getValue());
        }
        newendorseEntry.set("Seq", 0);
        if (tradetypetime != null) {
            newendorseEntry.set("signdate", tradetypetime);
        } else {
            newendorseEntry.set("signdate", bizdate);
        }
        newendorseEntry.set("initiatorname", preholdername); //上手持票人
        newendorseEntry.set("opponentname", company); //本单位
        newendorseEntry.set("endorseistransfer", "1");
    }

    /**
     * Searches by exact enabled name in a fixed order: customers, then orgs, then suppliers, then
     * users; the first hit is loaded in full. Customer and supplier searches are scoped to the
     * company id, or 0 when the company is null. With no hit it returns ("other", value).
     */
    private static Pair<String, Object> findComparableBD(String value, DynamicObject company) {
        // 先找客户
        QFilter nameQFilter = new QFilter("name", "=", value).and("enable", "=", "1");
        Long companyId = company != null ? company.getLong("id") : 0L;
        DynamicObjectCollection customerArr = BaseDataServiceHelper.queryBaseData("bd_customer", companyId, nameQFilter, "id");
        if (customerArr.size() > 0) {
            DynamicObject bdCustomer = TmcDataServiceHelper.loadSingle(customerArr.get(0).get("id"), "bd_customer");
            return Pair.of("bd_customer", bdCustomer);
        } else {
            // 再找本单位
            DynamicObject[] orgArr = TmcDataServiceHelper.load("bos_org", "id", new QFilter[]{nameQFilter});
            if (orgArr.length > 0) {
                DynamicObject bosOrg = TmcDataServiceHelper.loadSingle(orgArr[0].getPkValue(), "bos_org");
                return Pair.of("bos_org", bosOrg);
            } else {
                // 再找供应商
                DynamicObjectCollection supplierArr = BaseDataServiceHelper.queryBaseData("bd_supplier", companyId, nameQFilter, "id");
                if (supplierArr.size() > 0) {
                    DynamicObject bdSupplier = TmcDataServiceHelper.loadSingle(supplierArr.get(0).get("id"), "bd_supplier");

                    return Pair.of("bd_supplier", bdSupplier);
                } else {
                    // 再找员工
                    DynamicObject[] userArr = TmcDataServiceHelper.load("bos_user", "id", new QFilter[]{nameQFilter});
                    if (userArr.length > 0) {
                        DynamicObject bosUser = TmcDataServiceHelper.loadSingle(userArr[0].getPkValue(), "bos_user");

                        return Pair.of("bos_user", bosUser);
                    }
                }
                // 以上都找不到则取电票存储的值
                return Pair.of("other", value);
            }
        }
    }

    /**
     * The first bank whose name matches exactly is loaded in full; no match returns null.
     */
    private static DynamicObject findBeBankByName(String bankName) {
        QFilter nameQFilter = new QFilter("name", "=", bankName);
        // 根据银行名称查询银行
        DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{nameQFilter});
        if (load.length > 0) {
            return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
        }
        return null;
    }

    /**
     * Tries the exact name first and falls back to the union number only when no name matches;
     * null when both fail.
     */
    private static DynamicObject findBeBankByNameAndNo(String bankName, String bankNo) {
        // 先查银行名称
        QFilter nameQFilter = new QFilter("name", "=", bankName);

        // 根据银行名称查询银行
        DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{nameQFilter});
        if (load.length > 0) {
            return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
        } else {
            // 没找到 找联行号
            QFilter noQFilter = new QFilter("union_number", "=", bankNo);
            DynamicObject[] bebanks = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{noQFilter});
            if (bebanks.length > 0) {
                return TmcDataServiceHelper.loadSingle(bebanks[0].getPkValue(), "bd_bebank");
            }
        }
        return null;
    }

    /**
     * The first bank with this union number is loaded in full; no match returns null.
     */
    private static DynamicObject findBeBankByUnionNumber(String unionNumber) {
        QFilter unionNumberQFilter = new QFilter("union_number", "=", unionNumber);

        // 根据联行号查询银行
        DynamicObject[] load = TmcDataServiceHelper.load("bd_bebank", "id,union_number", new QFilter[]{unionNumberQFilter});
        if (load.length > 0) {
            return TmcDataServiceHelper.loadSingle(load[0].getPkValue(), "bd_bebank");
        }
        return null;
    }

    /**
     * Maps the bank status to a transaction status: BANK_SUCCESS gives "success", BANK_FAIL gives
     * "failing", the processing, exception and unknown states give "handleing", and anything else,
     * null included, gives an empty string.
     */
    private static String getDraftBillTranStatus(String ebstatus) {
        switch (ebstatus == null ? "" : ebstatus) {
            case "BANK_PROCESSING":
                return "handleing";
            case "BANK_SUCCESS":
                return "success";
            case "BANK_FAIL":
                return "failing";
            case "BANK_EXCEPTION":
                return "handleing";
            case "EB_PROCESSING":
                return "handleing";
            case "BANK_UNKNOWN":
                return "handleing";
            default:
                return "";
        }
    }

    /**
     * True when the status is one of NEED_INSERT_SIGN_ARR; comparison uses equals, so a null
     * status gives false.
     */
    private static boolean needInsert(String electDraftStatus) {
        return Arrays.asList(NEED_INSERT_SIGN_ARR).contains(electDraftStatus);
    }

    /**
     * Maps the draft bill type's settlementtype to the matching receivable bill type constant for
     * bank, business, check or promissory. Any other settlement type leaves billtype unchanged.
     * A draftbilltype without a loaded bill type object also leaves billtype unchanged.
     */
    private static void setBillType(DynamicObject receivableBill) {
        if (!EmptyUtil.isNoEmpty(receivableBill)) return;
        DynamicObject draftbilltypeDO = receivableBill.getDynamicObject("draftbilltype");
        String settlementtype = draftbilltypeDO == null ? null : draftbilltypeDO.getString("settlementtype");

        if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BANK.getValue())) {
            receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_BANK);
        } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.BUSINESS.getValue())) {
            receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_BUSINESS);
        } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())) {
            receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_CHECK);
        } else if (StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
            receivableBill.set("billtype", CdmBizConstant.RECEIVABLEBILL_PROMISSORY);
        }
    }
}
