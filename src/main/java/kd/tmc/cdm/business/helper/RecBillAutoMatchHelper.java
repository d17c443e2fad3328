/*
 * Automatically pairs pending-receipt draft bills (cdm_receivablebill) with cash receipt bills
 * (cas_recbill) using the configured matching rules. autoMatch keeps only the selected bills whose
 * company parameter allows their draft status and groups their ids by company. It passes them to
 * RecBillAutoMatchCalHelper.autoMatchCal, and dealMatchResult routes each rule entry's compare
 * results to one-to-one, many-to-one or one-to-many matching. Each routine reloads the bills and
 * checks rule conditions through getBizBillDy and isMatchRule. It then links the draft bill into
 * the receipt's draftbill and cas_draftinfo collections and saves or confirms the receipt.
 * Successes are returned as a map from draft bill id to draft bill number.
 */
package kd.tmc.cdm.business.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.RecTypeEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 票据匹配收款单自动化处理
 */
public class RecBillAutoMatchHelper {

    private static final Log logger = LogFactory.getLog(RecBillAutoMatchHelper.class);

    /**
     * Entity name of the receipt bill, used for every receipt load, query, save and receivingrec
     * call in this class.
     */
    private  static  final  String BIZ_ENTITY_NAME = "cas_recbill";

    /**
     * Returns null when the input is null or empty, or when no selected bill passes the company
     * parameter check. It throws above 10000 ids. Otherwise it returns the successes from
     * dealMatchResult, which may be empty. A failed confirmation inside the matching routines
     * throws out of this method, and bills saved before that point stay saved.
     */
    public static Map<Long, String> autoMatch(List<Long> selectIds) {
        // An empty selection has nothing to match, so the method returns null rather than an empty
        // map.
        if (selectIds == null || selectIds.size() <= 0) {
            return null;
        }
        // The limit is checked before any query, so oversized selections never reach the database.
        if (selectIds.size() > 10000) {
            throw new KDBizException(ResManager.loadKDString("选择匹配的数据量不能超过一万条。",
                    "AutoMatchHelper_01", "fi-cas-business", new Object[0]));
        }
        logger.info("RecBillAutoMatchHelper.autoMatch selectIds ={}",selectIds.toString());
        //获取业务单据应用下所有公司
        Set<Object> companyPKs = new HashSet<>(selectIds.size());
        //key：公司，value：每个公司下符合条件的单据数据Id
        Map<Object, List<Object>> tdIdMap = new HashMap<>(4);
        //获取业务单据
        DynamicObjectCollection selectRows = QueryServiceHelper.query("cdm_receivablebill", "id,company.id,draftbillstatus",
                new QFilter[]{new QFilter("id", "in", selectIds)});
        //遍历选中行单据的公司id,得到参数后的公司id
        for (DynamicObject row : selectRows) {
            // Each row is checked against its own company's parameter, because the allowed draft
            // statuses can differ between companies.
            long companyId = row.getLong("company.id");
            String draftBillStatus = row.getString("draftbillstatus");
            String appId = AppMetadataCache.getAppInfo("cdm").getId();
            // The parameter is read per row, once for every selected bill.
            String noticeClaimAllowStatus = (String)TmcParameterHelper.getAppParameter(appId, Long.valueOf(companyId), "noticeclaimallowstatus");
            // The allowed-status parameter is treated as text, and the bill's status only has to
            // appear inside it. A company with no value set rejects all its bills.
            if(EmptyUtil.isEmpty(noticeClaimAllowStatus) || !noticeClaimAllowStatus.contains(draftBillStatus)){
                continue;
            }
            // Only companies with at least one qualifying bill are handed to the calculation.
            companyPKs.add(companyId);
            // 将每个公司下符合条件的数据id,放入缓存
            List<Object> tdIdList = tdIdMap.get(companyId);
            // Creates the per-company id list on first use. The put below then stores it, or
            // stores the same list again on later rows.
            if (tdIdList == null) {
                tdIdList = new ArrayList<>();
            }
            tdIdList.add(row.getLong("id"));
            tdIdMap.put(companyId, tdIdList);
        }
        // Every selected bill was rejected by its company parameter, so no match calculation runs.
        if (companyPKs.size() == 0) {
            return null;
        }
        // 开始执行匹配
        List<Pair<Object, List<CompareResult>>> results = RecBillAutoMatchCalHelper.autoMatchCal(companyPKs, tdIdMap);
        logger.info("RecBillAutoMatchHelper.autoMatch results.size ={}",results.size());
        return dealMatchResult(results);
    }

    /**
     * Each pair's left side is a matchentity row id and its right side is the compare results
     * produced for that row. Pairs with no results, or whose row belongs to no rule, are skipped.
     * Results from all pairs are merged into one map, so a draft bill matched twice keeps the
     * number from the last put.
     */
    private static Map<Long, String> dealMatchResult(List<Pair<Object, List<CompareResult>>> results) {
        Map<Long, String> successCdmRecBillMap = new HashMap<>(results.size());
        if (results.size() > 0) {
            for (Pair<Object, List<CompareResult>> result : results) {
                List<CompareResult> rs = result.getRight();
                if (rs != null && rs.size() > 0) {
                    Object matchEntityId = result.getLeft();
                    // 获取规则
                    QFilter matchRuleFilter = new QFilter("matchentity.id", "=", matchEntityId);
                    // Finds the rule header that owns this entry row. Only the first row returned
                    // is used.
                    DynamicObjectCollection recBillMatchRule = QueryServiceHelper.query("cdm_recbill_matchrule", "id", new QFilter[]{matchRuleFilter}, "matchentity.seq asc");
                    if (recBillMatchRule.size() == 0) {
                        logger.info("RecBillAutoMatchHelper.dealMatchResult recBillMatchRule matchentity.id {},not exist",matchEntityId);
                        continue;
                    }
                    // 缓存
                    DynamicObject matchRule = BusinessDataServiceHelper.loadSingleFromCache(recBillMatchRule.get(0).getLong("id"),"cdm_recbill_matchrule");
                    //开始日期
                    Date startDate = matchRule.getDate("startdate");
                    //是否自动确认
                    boolean autoReceivingRec = matchRule.getBoolean("autoreceivingrec");
                    // Keeps only the entry whose id equals the pair's left value. The value is
                    // compared through toString, so a Long or a String id both work.
                    List<DynamicObject> recBillMatchRuleDB = matchRule.getDynamicObjectCollection("matchentity").stream()
                            .filter(o -> Long.parseLong(matchEntityId.toString()) == o.getLong("id")).collect(Collectors.toList());
                    for (DynamicObject matchEntity : recBillMatchRuleDB) {
                        // 待签收票据过滤条件
                        String detailConditionReal = matchEntity.getString("detailcondition_real_TAG");
                        // 收款单过滤条件
                        String bizConditionReal = matchEntity.getString("bizcondition_real_TAG");
                        // 是否允许多次匹配
                        boolean multipleMatch = matchEntity.getBoolean("e_multiplematch");
                        // 匹配关系
                        String matchRel = matchEntity.getString("e_matchrel");
                        // 按规则一对一
                        if ("one-one".equals(matchRel)) {
                            // For one-one, each draft bill is paired with a single receipt of the
                            // same amount.
                            Map<Long, String> oneByOneMatchMap = oneByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity,autoReceivingRec);
                            successCdmRecBillMap.putAll(oneByOneMatchMap);
                        }
                        // 多对一
                        if ("many-one".equals(matchRel)) {
                            // Many-one first runs the one-to-one pass. Draft bills matched there
                            // are saved with rulename and rectype set, and manyByOneMatch reloads
                            // and filters on those fields, so it only sees what remains.
                            Map<Long, String> oneByOneMatchMap = oneByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity,autoReceivingRec);
                            successCdmRecBillMap.putAll(oneByOneMatchMap);
                            // 剩余单据多对一匹配
                            Map<Long, String> manyByOneMatchMap = manyByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity,autoReceivingRec);
                            successCdmRecBillMap.putAll(manyByOneMatchMap);
                        }
                        if ("one-many".equals(matchRel)) {
                            // oneByOneMatch only acts on one-one and many-one, so this call
                            // returns an empty map and one-many relies entirely on oneByManyMatch.
                            Map<Long, String> oneByOneMatchMap = oneByOneMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity,autoReceivingRec);
                            successCdmRecBillMap.putAll(oneByOneMatchMap);

                            Map<Long, String> manyByOneMatchMap = oneByManyMatch(rs, startDate, matchRel, multipleMatch, bizConditionReal, detailConditionReal, matchRule, matchEntity,autoReceivingRec);
                            successCdmRecBillMap.putAll(manyByOneMatchMap);
                        }
                    }
                }
            }
        }
        return successCdmRecBillMap;
    }

    // 一对一匹配
    private static Map<Long, String> oneByOneMatch(List<CompareResult> rs, Date startDate, String matchRel, boolean multipleMatch, String bizConditionReal
    , String detailConditionReal,DynamicObject matchRule,DynamicObject matchEntity,boolean autoReceivingRec) {
        // Each compare result carries a source set of draft bill ids and a target set of receipt
        // ids. For every unmatched draft bill that meets the detail condition, the method looks
        // for a receipt with the same amount and currency that is not yet linked. Without multiple
        // matching it skips a draft bill that has more than one such receipt. Otherwise it takes
        // the first one, links the two, and saves or confirms the receipt.
        Map<Long, String> successCdmRecBillMap = new HashMap<>(rs.size());
        // Any other relation returns the empty map untouched.
        if ("one-one".equals(matchRel) || "many-one".equals(matchRel)) {
            for (CompareResult cs : rs) {
                // Collects every result that has the same source set as cs, so rsGroup has a
                // single key holding all of them.
                Map<Set<Object>, List<CompareResult>> rsGroup = rs.stream().filter(o1 -> cs.getSrcIdSet().equals(o1.getSrcIdSet())).collect(Collectors.groupingBy(CompareResult::getSrcIdSet));

                logger.info("RecBillAutoMatchHelper.oneByOneMatch rs.size ={},rsGroup.size ={}",rs.size(),rsGroup.size());

                Set<Object> casBillIds = new HashSet<>(rsGroup.get(cs.getSrcIdSet()).size());
                // 如果收款单不能多次匹配，且收款单多对一
                if (!multipleMatch && rsGroup.get(cs.getSrcIdSet()).size() > 1) {
                        List<CompareResult> casRecList = rsGroup.get(cs.getSrcIdSet());
                        for (CompareResult compareResult : casRecList) {
                            casBillIds.addAll(compareResult.getTarIdSet());
                        }
                    logger.info("RecBillAutoMatchHelper.oneByOneMatch one-one rsGroup = {},multipleMatch = {},cs.getSrcIdSet = {},casBillIds = {}",rsGroup.size(),multipleMatch,cs.getSrcIdSet(),casBillIds);
                }else {
                    // In every other case only this result's own targets are candidates.
                    casBillIds = cs.getTarIdSet();
                }

                // 先过滤待签收数据是否符合条件
                DynamicObject[] filterCdmRecBills = BusinessDataServiceHelper.load(cs.getSrcIdSet().toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                // Draft bills that already have a rulename or rectype were matched earlier and are
                // left out. This filter is what lets the later many-one pass work on the
                // leftovers.
                List<DynamicObject> cdmRecBills = Arrays.stream(filterCdmRecBills).filter(o1 -> StringUtils.isEmpty(o1.getString("rulename")) && StringUtils.isEmpty(o1.getString("rectype"))).collect(Collectors.toList());
                // 查询收款单数据
                DynamicObject[] casRecBills = BusinessDataServiceHelper.load( casBillIds.toArray(), MetadataServiceHelper.getDataEntityType(BIZ_ENTITY_NAME));
                logger.info("RecBillAutoMatchHelper.oneByOneMatch cdmRecBills.size ={}",cdmRecBills.size());
                for (DynamicObject cdmRecBill : cdmRecBills) {
                    Map<String, DynamicProperty> cdmProperties = new HashMap<>(8);
                    // Wraps the bill in a one-element collection and fills cdmProperties with the
                    // fields the rule conditions refer to. isMatchRule needs both.
                    DynamicObjectCollection cdmRecBillDys = getBizBillDy(matchRule, cdmProperties, cdmRecBill);
                    // 待签收数据是否满足规则
                    boolean isCdmMatch = isMatchRule(cdmRecBillDys.get(0), cdmProperties, detailConditionReal);
                    logger.info("RecBillAutoMatchHelper.oneByOneMatch isCdmMatch ={}",isCdmMatch);
                    if (!isCdmMatch) {
                        continue;
                    }
                    long draftBillId = cdmRecBill.getLong("id");
                    long currencyId = cdmRecBill.getDynamicObject("currency").getLong("id");
                    BigDecimal amount = cdmRecBill.getBigDecimal("amount");
                    BigDecimal availableAmount = cdmRecBill.getBigDecimal("availableamount");
                    Date bizDate = cdmRecBill.getDate("bizdate");
                    // 不满足条件，不组装数据
                    if (amount.compareTo(availableAmount) != 0 || startDate.compareTo(bizDate) > 0) {
                        continue;
                    }
                    // Counts receipts that have the same actual amount and currency, are dated on
                    // or after the start date, and have no cas_draftinfo rows yet.
                    long casRecBillCount = Arrays.stream(casRecBills).filter(o1 -> amount.compareTo(o1.getBigDecimal("actrecamt")) == 0 && currencyId == o1.getLong("currency.id") && startDate.compareTo(o1.getDate("bizdate")) <= 0 && o1.getDynamicObjectCollection("cas_draftinfo").size() <= 0).count();
                    // Without multiple matching, two or more equal candidates are ambiguous, so
                    // this draft bill is skipped without being saved.
                    if(!multipleMatch && casRecBillCount > 1){
                        logger.info("RecBillAutoMatchHelper.oneByOneMatch one-one casRecBillCount = {},multipleMatch = {},draftBillNo = {}",casRecBillCount,multipleMatch,cdmRecBill.getString("draftbillno"));
                        continue;
                    }
                    // Uses the same predicate as the count. When multiple matching is allowed, the
                    // first candidate in load order wins.
                    DynamicObject casRecBill = Arrays.stream(casRecBills).filter(o1 -> amount.compareTo(o1.getBigDecimal("actrecamt")) == 0 && currencyId == o1.getLong("currency.id") && startDate.compareTo(o1.getDate("bizdate")) <= 0 && o1.getDynamicObjectCollection("cas_draftinfo").size() <= 0).findFirst().orElse(null);
                    logger.info("RecBillAutoMatchHelper.oneByOneMatch amount = {},currencyId = {},startDate = {}",amount,currencyId,startDate);
                    logger.info("RecBillAutoMatchHelper.oneByOneMatch casRecBill is {}",casRecBill == null ? "false" : "true");
                    if (casRecBill != null) {
                        Map<String, DynamicProperty> casProperties = new HashMap<>(8);
                        DynamicObjectCollection casRecBillDys = getBizBillDy(matchRule, casProperties, casRecBill);
                        // 收款单数据是否满足规则
                        boolean isCasMatch = isMatchRule(casRecBillDys.get(0), casProperties, bizConditionReal);
                        logger.info("RecBillAutoMatchHelper.oneByOneMatch isCasMatch ={}",isCasMatch);
                        if (!isCasMatch) {
                            continue;
                        }
                        // Setting rectype and rulename marks the draft bill as matched. The
                        // rulename has the form "ruleName_entryName", and these two fields are
                        // what exclude the bill from every later matching pass.
                        cdmRecBill.set("rectype", RecTypeEnum.RULE_MATCH.getValue());
                        cdmRecBill.set("rulename", matchRule.getString("name") + "_" + matchEntity.getString("e_rulesname"));
                        // 给收款单承兑信息票据赋值
                        DynamicObjectCollection draftBills = casRecBill.getDynamicObjectCollection("draftbill");
                        // Links the draft bill only if the receipt's draftbill collection does not
                        // already reference this id, which prevents duplicate rows when it is
                        // matched again.
                        boolean isExist = draftBills.stream().anyMatch(o1 -> draftBillId == o1.getLong("fbasedataid_id"));
                        if (!isExist) {
                            // The receipt's settlement number is overwritten with this single
                            // draft bill number.
                            casRecBill.set("settletnumber", cdmRecBill.getString("draftbillno"));
                            DynamicObject payEntry = draftBills.addNew();
                            payEntry.set("fbasedataid", cdmRecBill);
                            payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                            DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");
                            // The cas_draftinfo row is added next to the draftbill entry. From
                            // then on the receipt fails the empty-cas_draftinfo check used to find
                            // candidates.
                            CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{cdmRecBill});
                        }
                        //确认
                        String status = casRecBill.getString("billstatus");
                        boolean isAudit = "C".equals(status);
                        logger.info("RecBillAutoMatchHelper.oneByOneMatch autoReceivingRec is {},isAudit is {}",autoReceivingRec,isAudit);
                        // Confirmation runs only when the rule asks for it and the receipt's
                        // billstatus is "C". Otherwise the receipt is just saved.
                        if(autoReceivingRec && isAudit) {
                            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("receivingrec", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
                            boolean success = operationResult.isSuccess();
                            String errorMsg = decodeMultiErrorMessage(operationResult);
                            logger.info("RecBillAutoMatchHelper.oneByOneMatch operationResult.isSuccess is {},operationResult = {}",success,errorMsg);
                            // If confirmation fails, both bills are still persisted, and then the
                            // thrown exception stops all further matching in this call.
                            if (!success) {
                                // 保存
                                logger.info("RecBillAutoMatchHelper.oneByOneMatch save");
                                TmcOperateServiceHelper.executeOperate("save", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
                                SaveServiceHelper.update(new DynamicObject[]{cdmRecBill});
                                throw new KDBizException(ResManager.loadKDString("确认收款失败: %s", "AutoMatchHelper_05", "tmc-cdm-business", new Object[]{errorMsg}));
                            }
                        }
                        else {
                            // 保存
                            logger.info("RecBillAutoMatchHelper.oneByOneMatch save");
                            TmcOperateServiceHelper.executeOperate("save", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());

                        }
                        // Success is recorded after the receipt has been saved or confirmed.
                        successCdmRecBillMap.put(cdmRecBill.getLong("id"), cdmRecBill.getString("draftbillno"));
                    }
                    // Runs for every draft bill that got this far, whether or not a receipt was
                    // found. Only found matches carry changed fields.
                    SaveServiceHelper.save(new DynamicObject[]{cdmRecBill});
                }
            }
        }
        return successCdmRecBillMap;
    }

    // 多对一匹配
    private static Map<Long, String> manyByOneMatch(List<CompareResult> rs, Date startDate, String matchRel, boolean multipleMatch, String bizConditionReal
            , String detailConditionReal, DynamicObject matchRule, DynamicObject matchEntity,boolean autoReceivingRec) {
        // Many draft bills to one receipt. For each compare result, the unmatched source bills
        // that meet the detail condition are grouped by company and currency. Each group's amounts
        // are summed, and a single unlinked receipt whose actual amount equals that sum is linked
        // to the whole group through dealData.
        Map<Long, String> successCdmRecBillMap = new HashMap<>(rs.size());
        if ("many-one".equals(matchRel)) {
            for (CompareResult cs : rs) {
                // 先过滤待签收数据是否符合条件
                DynamicObject[] filterCdmRecBills = BusinessDataServiceHelper.load(cs.getSrcIdSet().toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                // This reload happens after the one-to-one pass has saved, so bills matched there
                // have rulename or rectype set and are dropped here.
                List<DynamicObject> cdmRecBills = Arrays.stream(filterCdmRecBills).filter(o -> StringUtils.isEmpty(o.getString("rulename")) && StringUtils.isEmpty(o.getString("rectype"))).collect(Collectors.toList());
                // 查询收款单数据
                DynamicObject[] casRecBills = BusinessDataServiceHelper.load(cs.getTarIdSet().toArray(), MetadataServiceHelper.getDataEntityType(BIZ_ENTITY_NAME));

                logger.info("RecBillAutoMatchHelper.manyByOneMatch cdmRecBills.size ={}",cdmRecBills.size());
                List<DynamicObject> cdmRecBillList = new ArrayList<>(cdmRecBills.size());
                for (DynamicObject cdmRecBill : cdmRecBills) {
                    Map<String, DynamicProperty> cdmProperties = new HashMap<>(8);
                    DynamicObjectCollection cdmRecBillDys = getBizBillDy(matchRule, cdmProperties, cdmRecBill);
                    // 待签收数据是否满足规则
                    boolean isMultiCdmMatch = isMatchRule(cdmRecBillDys.get(0), cdmProperties, detailConditionReal);
                    logger.info("RecBillAutoMatchHelper.manyByOneMatch isMultiCdmMatch ={},draftBillNo = {}",isMultiCdmMatch,cdmRecBill.getString("draftbillno"));
                    if(isMultiCdmMatch){
                        cdmRecBillList.add(cdmRecBill);
                    }
                }
                // 先通过公司和币别分类
                Map<String, List<DynamicObject>> companyMaps = cdmRecBillList.stream().collect(Collectors.groupingBy(o -> o.getDynamicObject("company").getLong("id") + "_" + o.getDynamicObject("currency").getLong("id")));
                for (Map.Entry<String, List<DynamicObject>> longListEntry : companyMaps.entrySet()) {
                    List<DynamicObject> recBillGroup = longListEntry.getValue();
                    // All bills in a group share one currency because of the grouping key, so the
                    // first one gives it.
                    long currencyId = recBillGroup.get(0).getDynamicObject("currency").getLong("id");
                    // Example: draft bills of 300.00 and 200.00 give 500.00, and a receipt with
                    // actrecamt 500.00 is then required.
                    BigDecimal recBillGroupAmount = new BigDecimal("0.00");
                    for (DynamicObject recBill : recBillGroup) {
                        BigDecimal amount = recBill.getBigDecimal("amount");
                        recBillGroupAmount = recBillGroupAmount.add(amount);
                    }
                    BigDecimal finalRecBillGroupAmount = recBillGroupAmount;
                    if(!multipleMatch) {
                        // The ambiguity check queries all receipts of every compare result, not
                        // just this one's targets.
                        Set<Object> casRecBillIds = new HashSet<>(rs.size());
                        // 判断是不是可以批量确认
                        for (CompareResult cr : rs) {
                            casRecBillIds.addAll(cr.getTarIdSet());
                        }
                        QFilter casRecBillValidateFilter = new QFilter("id", "in", casRecBillIds);
                        casRecBillValidateFilter.and(new QFilter("actrecamt", "=", finalRecBillGroupAmount));
                        casRecBillValidateFilter.and(new QFilter("cas_draftinfo", "is null", null));
                        DynamicObjectCollection casRecBillValidate = QueryServiceHelper.query(BIZ_ENTITY_NAME, "id,billno", new QFilter[]{casRecBillValidateFilter});
                        // More than one unlinked receipt with the group's total is ambiguous
                        // without multiple matching. The group is skipped before its save.
                        if(casRecBillValidate.size() > 1){
                            logger.info("RecBillAutoMatchHelper.manyByOneMatch many-one casRecBillValidateFilter = {},casRecBillValidate.length = {}",casRecBillValidateFilter.toString(),casRecBillValidate.size());
                            continue;
                        }
                    }
                    // Only this result's targets are searched. Unlike the one-to-one pass, the
                    // draft bills' available amount and date are not checked here.
                    DynamicObject casRecBill = Arrays.stream(casRecBills).filter(o ->finalRecBillGroupAmount.compareTo(o.getBigDecimal("actrecamt")) == 0  && currencyId == o.getLong("currency.id") && startDate.compareTo(o.getDate("bizdate")) <= 0 && o.getDynamicObjectCollection("cas_draftinfo").size() <= 0).findFirst().orElse(null);
                    if (casRecBill != null) {
                        Map<String, DynamicProperty> casProperties = new HashMap<>(8);
                        DynamicObjectCollection casRecBillDys = getBizBillDy(matchRule, casProperties, casRecBill);
                        // 收款单数据是否满足规则
                        boolean isCasMatch = isMatchRule(casRecBillDys.get(0), casProperties, bizConditionReal);
                        logger.info("RecBillAutoMatchHelper.manyByOneMatch isCasMatch ={}",isCasMatch);
                        if (!isCasMatch) {
                            // A failed receipt condition skips the group's save as well.
                            continue;
                        }
                        dealData(matchRule.getString("name") + "_" + matchEntity.getString("e_rulesname"), autoReceivingRec, successCdmRecBillMap, recBillGroup, casRecBill);
                    }
                    // Saves the group's draft bills whether or not a receipt was found, which
                    // persists the marks set by dealData.
                    SaveServiceHelper.save(recBillGroup.toArray(new DynamicObject[0]));
                }
            }
        }
        return successCdmRecBillMap;
    }

    /**
     * Marks every draft bill in the group as rule-matched with value as its rulename and links any
     * that are not yet linked into casRecBill. It rebuilds the receipt's settlement number and
     * then confirms or saves the receipt. The draft bills themselves are only persisted here on
     * the failure path, so the caller must save them afterwards.
     */
    public static void dealData(String value, boolean autoReceivingRec, Map<Long, String> successCdmRecBillMap, List<DynamicObject> recBillGroup, DynamicObject casRecBill) {
        for (DynamicObject cdmRecBill : recBillGroup) {
            long draftBillId =  cdmRecBill.getLong("id");
            cdmRecBill.set("rectype", RecTypeEnum.RULE_MATCH.getValue());
            cdmRecBill.set("rulename", value);
            // 给收款单承兑信息票据赋值
            DynamicObjectCollection draftBills = casRecBill.getDynamicObjectCollection("draftbill");
            // The duplicate check uses the draft bill id, so a bill already linked gets no second
            // draftbill or cas_draftinfo row.
            boolean isExist = draftBills.stream().anyMatch(o1 -> draftBillId == o1.getLong("fbasedataid_id"));
            if (!isExist) {
                DynamicObject payEntry = draftBills.addNew();
                payEntry.set("fbasedataid", cdmRecBill);
                payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());
                DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");
                CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{cdmRecBill});
            }
            // Every bill in the group is recorded, including ones that were already linked. If
            // confirmation then fails, the exception discards this map.
            successCdmRecBillMap.put(cdmRecBill.getLong("id"), cdmRecBill.getString("draftbillno"));
        }
        DynamicObjectCollection draftBillColl = casRecBill.getDynamicObjectCollection("draftbill");
        if (!CollectionUtils.isEmpty(draftBillColl)) {
            // The settlement number is built from all draft bills linked to the receipt, including
            // earlier ones, not only this group's bills.
            Set<DynamicObject> draftBills = draftBillColl.stream()
                    .filter(o1 -> o1.getDynamicObject("fbasedataid") != null)
                    .map(o1 -> o1.getDynamicObject("fbasedataid")).collect(Collectors.toSet());
            // The numbers come from a Set, so their order in the joined string is not fixed. For
            // example, D1 and D2 may become "D1,D2" or "D2,D1". The result is passed through
            // CasHelper.subString with a limit of 2000.
            String settleNumber = draftBills.stream().map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
            casRecBill.set("settletnumber", CasHelper.subString(settleNumber, 2000));
        }
        String status = casRecBill.getString("billstatus");
        boolean isAudit = "C".equals(status);
        logger.info("RecBillAutoMatchHelper.manyByOneMatch autoReceivingRec is {},isAudit is {}",autoReceivingRec,isAudit);
        // Same rule as the one-to-one pass: confirm only when requested and billstatus is "C".
        if(autoReceivingRec && isAudit) {
            OperationResult operationResult = TmcOperateServiceHelper.executeOperate("receivingrec", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
            logger.info("RecBillAutoMatchHelper.manyByOneMatch operationResult.isSuccess is {},operationResult = {}",operationResult.isSuccess(),decodeMultiErrorMessage(operationResult));
            boolean success = operationResult.isSuccess();
            String errorMsg = decodeMultiErrorMessage(operationResult);
            // On failure the receipt is saved, the draft bills are updated, and the exception ends
            // the whole autoMatch call.
            if (!success) {
                // 保存
                logger.info("RecBillAutoMatchHelper.manyByOneMatch save");
                TmcOperateServiceHelper.executeOperate("save", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
                SaveServiceHelper.update(recBillGroup.toArray(new DynamicObject[0]));
                throw new KDBizException(ResManager.loadKDString("确认收款失败: %s", "AutoMatchHelper_05", "tmc-cdm-business", new Object[]{errorMsg}));
            }

        }
        else {
            // 保存
            logger.info("RecBillAutoMatchHelper.manyByOneMatch save");
            // Without confirmation the receipt is persisted through the save operation.
            TmcOperateServiceHelper.executeOperate("save", BIZ_ENTITY_NAME, new DynamicObject[]{casRecBill}, OperateOption.create());
        }
    }

    // 一对多匹配
    private static Map<Long, String> oneByManyMatch(List<CompareResult> rs, Date startDate, String matchRel, boolean multipleMatch, String bizConditionReal
            , String detailConditionReal, DynamicObject matchRule, DynamicObject matchEntity,boolean autoReceivingRec) {
        // One draft bill to many receipts. Results are grouped by source set and their targets are
        // combined. The receipts are narrowed and grouped by organisation and currency, and their
        // actual amounts are summed. A single unmatched draft bill with that amount is linked into
        // every receipt of the group, and all of them are confirmed together.
        Map<Long, String> successCdmRecBillMap = new HashMap<>(rs.size());
        if ("one-many".equals(matchRel)) {
            // Results that share a source set are merged, so each group of draft bills is
            // processed once with all its candidate receipts.
            Map<Set<Object>, List<CompareResult>> rsGroup = rs.stream().collect(Collectors.groupingBy(CompareResult::getSrcIdSet));
            logger.info("RecBillAutoMatchHelper.oneByManyMatch rs.size ={},rsGroup.size ={}",rs.size(),rsGroup.size());
            for (Map.Entry<Set<Object>, List<CompareResult>> setListEntry : rsGroup.entrySet()) {
                Set<Object> srcSet = setListEntry.getKey();
                List<CompareResult> tarList = setListEntry.getValue();
                Set<Object> tarSet = new HashSet<>(tarList.size());
                // tarSet is the union of the receipt ids from every result for these draft bills.
                setListEntry.getValue().forEach(o1 -> tarSet.addAll(o1.getTarIdSet()));
                logger.info("RecBillAutoMatchHelper.oneByManyMatch srcSet.size ={},tarSet.size ={}",srcSet.size(),tarSet.size());
                // 先过滤待签收数据是否符合条件
                DynamicObject[] filterCdmRecBills = BusinessDataServiceHelper.load(srcSet.toArray(), MetadataServiceHelper.getDataEntityType("cdm_receivablebill"));
                // Draft bills already marked by an earlier pass are left out, as in the other
                // routines.
                List<DynamicObject> cdmRecBills = Arrays.stream(filterCdmRecBills).filter(o1 -> StringUtils.isEmpty(o1.getString("rulename")) && StringUtils.isEmpty(o1.getString("rectype"))).collect(Collectors.toList());
                // Receipts must share a settlement type with some remaining draft bill's type, and
                // their payer name must equal one of those bills' delivernames.
                Set<String> cdmSettlementTypes = cdmRecBills.stream().map(o1 -> o1.getDynamicObject("draftbilltype").getString("settlementtype")).collect(Collectors.toSet());
                Set<String> cdmDeliverNames = cdmRecBills.stream().map(o1 -> o1.getString("delivername")).collect(Collectors.toSet());
                // 查询收款单数据
                DynamicObject[] filterCasRecBills = BusinessDataServiceHelper.load(tarSet.toArray(), MetadataServiceHelper.getDataEntityType(BIZ_ENTITY_NAME));
                // Besides those two checks, a receipt must be dated on or after the start date,
                // have no cas_draftinfo rows, and have billstatus "C". Receipts in any other
                // status never enter this path.
                List<DynamicObject> casRecBills = Arrays.stream(filterCasRecBills).filter(o1 ->cdmSettlementTypes.contains(o1.getDynamicObject("settletype").getString("settlementtype")) && cdmDeliverNames.contains(o1.getString("payername"))).filter(o1 -> startDate.compareTo(o1.getDate("bizdate")) <= 0 && ObjectUtils.isEmpty(o1.getDynamicObjectCollection("cas_draftinfo")) && "C".equals(o1.getString("billstatus"))).collect(Collectors.toList());
                logger.info("RecBillAutoMatchHelper.oneByManyMatch cdmRecBills.size ={},casRecBills.size ={}",cdmRecBills.size(),casRecBills.size());
                List<DynamicObject> casRecBillList = new ArrayList<>(casRecBills.size());
                for (DynamicObject casRecBill : casRecBills) {
                    Map<String, DynamicProperty> casProperties = new HashMap<>(8);
                    DynamicObjectCollection casRecBillDys = getBizBillDy(matchRule, casProperties, casRecBill);
                    // 收款数据是否满足规则
                    boolean isMultiCasMatch = isMatchRule(casRecBillDys.get(0), casProperties, bizConditionReal);
                    logger.info("RecBillAutoMatchHelper.oneByManyMatch isMultiCasMatch ={},billNo = {}",isMultiCasMatch,casRecBill.getString("billno"));
                    if(isMultiCasMatch){
                        casRecBillList.add(casRecBill);
                    }
                }
                // 先通过公司和币别分类
                Map<String, List<DynamicObject>> companyMaps = casRecBillList.stream().collect(Collectors.groupingBy(o1 -> o1.getDynamicObject("org").getLong("id") + "_" + o1.getDynamicObject("currency").getLong("id")));
                for (Map.Entry<String, List<DynamicObject>> longListEntry : companyMaps.entrySet()) {
                    List<DynamicObject> recBillGroup = longListEntry.getValue();
                    long currencyId = recBillGroup.get(0).getDynamicObject("currency").getLong("id");
                    // Example: receipts of 300.00 and 700.00 give 1000.00, so a draft bill with
                    // amount 1000.00 is needed.
                    BigDecimal recBillGroupAmount = new BigDecimal("0.00");
                    for (DynamicObject recBill : recBillGroup) {
                        BigDecimal actRecAmt = recBill.getBigDecimal("actrecamt");
                        recBillGroupAmount = recBillGroupAmount.add(actRecAmt);
                    }
                    BigDecimal finalRecBillGroupAmount = recBillGroupAmount;
                    if(!multipleMatch) {
                        // The ambiguity check covers the draft bills of all compare results, not
                        // only this source set.
                        Set<Object> cdmRecBillIds = new HashSet<>(rs.size());
                        // 判断是不是可以批量确认
                        for (CompareResult cr : rs) {
                            cdmRecBillIds.addAll(cr.getSrcIdSet());
                        }
                        QFilter cdmRecBillValidateFilter = new QFilter("id", "in", cdmRecBillIds);
                        cdmRecBillValidateFilter.and(new QFilter("amount", "=", finalRecBillGroupAmount));
                        cdmRecBillValidateFilter.and(new QFilter("rectype", "is null", null));
                        cdmRecBillValidateFilter.and(new QFilter("rulename", "is null", null));
                        DynamicObjectCollection cdmRecBillValidate = QueryServiceHelper.query("cdm_receivablebill", "id,billno", new QFilter[]{cdmRecBillValidateFilter});
                        // More than one unmatched draft bill with the group's total is ambiguous
                        // without multiple matching, so the group is skipped.
                        if (cdmRecBillValidate.size() > 1) {
                            logger.info("RecBillAutoMatchHelper.oneByManyMatch many-one cdmRecBillValidateFilter = {},cdmRecBillValidate.length = {}", cdmRecBillValidateFilter.toString(), cdmRecBillValidate.size());
                            continue;
                        }
                    }
                    // rectype and rulename are checked again because an earlier group in this loop
                    // may already have marked the same draft bill in memory. That check stops one
                    // draft bill from being matched to two receipt groups.
                    DynamicObject cdmRecBill = cdmRecBills.stream().filter(o1 ->finalRecBillGroupAmount.compareTo(o1.getBigDecimal("amount")) == 0  && currencyId == o1.getLong("currency.id") && startDate.compareTo(o1.getDate("bizdate")) <= 0 && StringUtils.isEmpty(o1.getString("rectype")) && StringUtils.isEmpty(o1.getString("rulename"))).findFirst().orElse(null);
                    if (cdmRecBill != null) {
                        Map<String, DynamicProperty> cdmProperties = new HashMap<>(8);
                        DynamicObjectCollection cdmRecBillDys = getBizBillDy(matchRule, cdmProperties, cdmRecBill);
                        // 待签收数据是否满足规则
                        boolean isCdmMatch = isMatchRule(cdmRecBillDys.get(0), cdmProperties, detailConditionReal);
                        logger.info("RecBillAutoMatchHelper.oneByManyMatch isCdmMatch ={}",isCdmMatch);
                        if (!isCdmMatch) {
                            // A failed detail condition leaves the draft bill unmarked, so a later
                            // group can still pick it.
                            continue;
                        }
                        long draftBillId =  cdmRecBill.getLong("id");
                        // These marks stay in memory and are saved only if the confirmation
                        // succeeds.
                        cdmRecBill.set("rectype", RecTypeEnum.RULE_MATCH.getValue());
                        cdmRecBill.set("rulename", matchRule.getString("name") + "_" + matchEntity.getString("e_rulesname"));
                        // 给收款单承兑信息票据赋值
                        for (DynamicObject casRecBill : recBillGroup) {
                            DynamicObjectCollection draftBillColl = casRecBill.getDynamicObjectCollection("draftbill");
                            boolean isExist = draftBillColl.stream().anyMatch(o1 -> draftBillId == o1.getLong("fbasedataid_id"));
                            if (!isExist) {
                                DynamicObject payEntry = draftBillColl.addNew();
                                payEntry.set("fbasedataid", cdmRecBill);
                                payEntry.set("fbasedataid_id", cdmRecBill.getPkValue());

                                DynamicObjectCollection draftInfoEntries = casRecBill.getDynamicObjectCollection("cas_draftinfo");
                                CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{cdmRecBill});
                                // Every cas_draftinfo row of the receipt, including rows present
                                // before, gets transamount set to that receipt's actual amount.
                                if (draftInfoEntries.size() > 0) {
                                    for (DynamicObject draftInfoEntry : draftInfoEntries) {
                                        draftInfoEntry.set("transamount", casRecBill.getBigDecimal("actrecamt"));
                                    }
                                }
                            }
                            // The settlement number lists every linked draft bill, deduplicated
                            // through a Set and passed through CasHelper.subString with a limit of
                            // 2000.
                            if (!CollectionUtils.isEmpty(draftBillColl)) {
                                Set<DynamicObject> oneByManyMatch = draftBillColl.stream()
                                        .filter(o1 -> o1.getDynamicObject("fbasedataid") != null)
                                        .map(o1 -> o1.getDynamicObject("fbasedataid")).collect(Collectors.toSet());
                                String settleNumber = oneByManyMatch.stream().map(draft -> draft.getString("draftbillno")).collect(Collectors.joining(","));
                                casRecBill.set("settletnumber", CasHelper.subString(settleNumber, 2000));
                            }
                        }

                        // The draft bill id is passed to receivingrec as a one-element JSON array
                        // in the draftids variable, with selectdraft set to "true".
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("draftids", JSON.toJSONString(Collections.singletonList(draftBillId)));
                        option.setVariableValue("selectdraft", "true");
                        Set<Long> recBillSet = recBillGroup.stream().map(o1 -> o1.getLong("id")).collect(Collectors.toSet());
                        // The receipt ids are passed in batchselect only when the group holds more
                        // than one receipt.
                        if(recBillSet.size() > 1){
                            option.setVariableValue("batchselect", JSONArray.toJSONString(recBillSet));
                        }
                        // All receipts of the group go through one receivingrec call. They are not
                        // saved separately first, so their new links are persisted only through
                        // this operation.
                        OperationResult operationResult = TmcOperateServiceHelper.executeOperate("receivingrec", BIZ_ENTITY_NAME, recBillGroup.toArray(new DynamicObject[0]), option);
                        boolean isReceivingRec = operationResult.isSuccess();
                        logger.info("RecBillAutoMatchHelper.oneByManyMatch operationResult.isSuccess is {},operationResult = {}",isReceivingRec,decodeMultiErrorMessage(operationResult));
                        // On failure no exception is thrown and the draft bill is not saved. Its
                        // in-memory marks still keep it out of later groups in this loop.
                        if (isReceivingRec) {
                            successCdmRecBillMap.put(cdmRecBill.getLong("id"), cdmRecBill.getString("draftbillno"));
                            SaveServiceHelper.save(new DynamicObject[]{cdmRecBill});
                        }
                    }
                }
            }
        }
        return successCdmRecBillMap;
    }

    /**
     * Returns a one-element collection holding bizBill, and fills fldProperties with the
     * properties that the rule's conditions name. Field names are gathered from the conditions of
     * every entry of the rule, and company.id and id are always added. The bill's entity metadata
     * is then walked to produce property paths, and only paths found in that set are kept. For
     * example, a condition on currency.number is kept because the currency base data is expanded
     * into currency.number.
     */
    private static DynamicObjectCollection getBizBillDy(DynamicObject matchRule, Map<String, DynamicProperty> fldProperties, DynamicObject bizBill) {
        DynamicObjectCollection entryentity = matchRule.getDynamicObjectCollection("matchentity");
        Set<String> ruleFieldSet = new HashSet<>(8);
        ruleFieldSet.add("company.id");
        ruleFieldSet.add("id");
        if(!EmptyUtil.isEmpty(entryentity)){
            for (DynamicObject entryrule : entryentity) {
                String filterStr = entryrule.getString("detailcondition_real_TAG");
                // Receipt bills use the receipt condition and draft bills use the detail
                // condition, chosen by whether the bill's entity name contains "cas_".
                if(bizBill.getDynamicObjectType().getName().contains("cas_")){
                    filterStr = entryrule.getString("bizcondition_real_TAG");
                }
                if(!EmptyUtil.isEmpty(filterStr)){
                    // Each condition is deserialised only to read the field names of its filter
                    // rows. Nothing is evaluated here.
                    CRCondition filterObj =  (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                    FilterCondition filterCondition = filterObj.getFilterCondition();
                    if(EmptyUtil.isNoEmpty(filterCondition)){
                        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                        for (SimpleFilterRow filterRow : filterRows) {
                            ruleFieldSet.add(filterRow.getFieldName());
                        }
                    }
                }
            }
        }
        //获取收付款单对象类型
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(bizBill.getDynamicObjectType().getName());
        //筛选字段
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            // Properties without an alias are never offered as condition fields, at any nesting
            // level.
            if(StringUtils.isBlank(property.getAlias())){
                continue;
            }
            String propName = property.getName();
            // Any property whose name contains "_id" is skipped, which leaves id fields out of the
            // top-level list.
            if(propName.contains("_id")){
                continue;
            }
            //处理基础资料字段
            if (property instanceof BasedataProp) {
                // Base data properties are expanded into "prop.child" paths, and the property
                // itself is not added.
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if(StringUtils.isBlank(prop.getAlias())){
                        continue;
                    }
                    String secPropName = propName + "." + prop.getName();
                    // A base data child that is itself base data is expanded one more level into
                    // "prop.child.grandchild". Deeper levels are not reached.
                    if(prop instanceof BasedataProp) {//处理联动基础资料
                        BasedataProp tProp = (BasedataProp) prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if(StringUtils.isBlank(tp.getAlias())){
                                continue;
                            }
                            selProps.add(secPropName + "." + tp.getName());
                        }
                        continue;
                    }
                    selProps.add(secPropName);
                }
                continue;
            }
            selProps.add(propName);
        }
        //过滤
        selProps.retainAll(ruleFieldSet);
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(bizBill);
        DynamicObjectType dType = bizBill.getDynamicObjectType();
        for (String prop : selProps) {
            // Each remaining path is looked up on the bill's own type and stored under that path
            // for the formula evaluation.
            fldProperties.put(prop, dType.getProperty(prop));
        }
        // The collection always holds just the one bill, so the logged count is 1 and callers read
        // get(0).
        int rowSize = rows.size();
        logger.info("得到转换后的待签收票据数量为: " + rowSize + "");
        return rows;
    }

    /**
     * Returns true when the condition string is empty or builds to an empty formula. Otherwise it
     * evaluates the formula against the bill through the registered field properties. Any
     * exception during evaluation is logged and counts as no match, and that includes a null
     * result failing to unbox.
     */
    private static boolean isMatchRule(DynamicObject bizBill, Map<String, DynamicProperty> fldProperties, String filterStr) {

        boolean isMatchRule = false;
        if (!ObjectUtils.isEmpty(filterStr)) {
            CRCondition filterObj =  (CRCondition) SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(bizBill.getDynamicObjectType().getName());
            // The serialised condition is turned into a formula string against the bill's own
            // entity type.
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);

            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if(!"".equals(baseFilterStr)) {
                try {
                    // Boolean.FALSE is passed as the handle's default value.
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle<>(taskContext, baseFilterStr, Boolean.FALSE);
                    Boolean baseBoolean = (Boolean) basebillFilterHandle.GetVchFldValue(fldProperties, bizBill, null);
                    if(baseBoolean){
                        isMatchRule = true;
                    }
                } catch (Exception ee) {
                    logger.error(ee);
                }
            }
            else {
                isMatchRule = true;
            }
        } else {
            isMatchRule = true;
        }
        return isMatchRule;
    }

    /**
     * Joins every error or validation message as "pk:message;". For example, two failures give
     * "101:msg1;102:msg2;", and a successful result with no infos gives an empty string.
     */
    private static String decodeMultiErrorMessage(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuilder = new StringBuilder();
        for (IOperateInfo iOperateInfo : errorInfos) {
            String message = iOperateInfo.getMessage();
            Long pkValue = (Long)iOperateInfo.getPkValue();
            stringBuilder.append(pkValue).append(":");
            stringBuilder.append(message).append(";");
        }
        return stringBuilder.toString();
    }
}
