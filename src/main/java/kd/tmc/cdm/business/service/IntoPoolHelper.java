/*
 * Pushes receivable bills into bill pools according to enabled into-pool rules. autoIntoPool
 * queries the bills, keeps bank and business settlement types, loads inner-pool and bank-pool
 * rules once, then handles each bill on its own. It takes the first inner rule whose pool counts
 * the bill's company as creator or member. If all of that rule's items match, the bill is pushed
 * into the rule's pool; otherwise it falls back either to any enabled pool of the company or to
 * bank-pool rules for the bank of the bill's account. Matching decodes each item's stored
 * condition, queries only the fields it names and evaluates it as a formula. Per-bill failures are
 * collected and thrown together at the end.
 */
package kd.tmc.cdm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillPoolTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless apart from the static property-path set, so all methods are static and each call works
 * only on the rules and bills it loads itself.
 */
public class IntoPoolHelper {

    /**
     * Dotted property paths of cdm_receivablebill, filled once by the static block;
     * getFiledFromExpression only reads it.
     */
    private static final Set<String> propSet;
    private static final Log logger;
    
    static {
         propSet = new HashSet<String>(16);
        // Metadata is read during class initialisation, so an error here makes the whole class
        // unusable rather than a single call.
        final MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
        final DataEntityPropertyCollection properties = mainEntityType.getProperties();
        // An empty prefix makes top-level names go in without a leading dot.
        seekProperties(propSet, "", properties);
        logger = LogFactory.getLog(IntoPoolHelper.class);        
    }

    public static void autoIntoPool(List<Long> receivableBillIds) {
        // With isMustInto false, a bill that misses its inner-pool rule is offered to the
        // bank-pool rules instead of being forced into a pool.
        autoIntoPool(receivableBillIds, false);
    }

    public static void autoIntoPool(List<Long> receivableBillIds, Boolean isMustInto) {

        // Null or empty input returns quietly: no query, no exception.
        if (receivableBillIds == null || receivableBillIds.size() < 1) {
            logger.info("将应收票据根据入池规则自动入池入参不合法，停止执行");
            return;
        }

        // Ids with no matching bill simply produce no row and are skipped.
        QFilter filter = new QFilter("id", "in", receivableBillIds);
        DynamicObjectCollection receivableBills = QueryServiceHelper.query("cdm_receivablebill",
                "id,billno,draftbilltype.settlementtype,draftbillno,company.id,bankaccount.bank.id",
                filter.toArray());

        if (EmptyUtil.isEmpty(receivableBills)) {
            logger.info("将应收票据根据入池规则自动入池查询数据为空，停止执行");
            return;
        }

        // Only bank and business settlement types go on; any other type is logged with its bill
        // number and dropped.
        List<DynamicObject> receivableBillList = receivableBills.stream()
                .filter(receivableBill -> {
                    String settlementType = receivableBill.getString("draftbilltype.settlementtype");
                    if (!Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())
                            && !Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                        logger.info(String.format("单据编号【%s】中票据类型的类别为【%s】不支持自动入池", receivableBill.getString("billno"), SettleMentTypeEnum.getName(settlementType)));
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());

        // Returning here avoids loading rules when no bill qualifies.
        if (receivableBillList.isEmpty()) {
            return;
        }
        logger.info("IntoPoolHelper autoIntoPool loadIntoPoolRulesByPoolType start");
        // Rules are loaded once per call and shared by every bill; "first rule" below means first
        // in the iteration order of these map values.
        Map<Object, DynamicObject> innerIntoPoolRules = loadIntoPoolRulesByPoolType(BillPoolTypeEnum.INNER);
        Map<Object, DynamicObject> bankIntoPoolRules = loadIntoPoolRulesByPoolType(BillPoolTypeEnum.BANK);
        logger.info("IntoPoolHelper autoIntoPool loadIntoPoolRulesByPoolType end");
        // Holds one "billno:exception" entry per failed bill, so one failure does not stop the
        // remaining bills.
        List<String> errMsg = new ArrayList<>(0);
        for (DynamicObject receivableBill : receivableBillList) {
            try {
                logger.info("IntoPoolHelper autoIntoPool filterInnerRules start,billNo = {}",receivableBill.getString("draftbillno"));
                // Compared against pool organisation primary keys with equals, so its type must
                // match those keys.
                Object companyPkValue = receivableBill.get("company.id");

                // 第一步先筛选出票据组织所属内部池的入池规则
                List<DynamicObject> innerBillPoolIntoPoolRules = filterInnerRules(
                        innerIntoPoolRules.values().toArray(new DynamicObject[0]), companyPkValue);

                logger.info("IntoPoolHelper autoIntoPool filterInnerRules end,billNo = {}",receivableBill.getString("draftbillno"));
                // 内部池规则不为空执行内部池规则
                if (!CollectionUtils.isEmpty(innerBillPoolIntoPoolRules)) {
                    // 校验第一条规则是否可以命中当前入池单据
                    DynamicObject innerBillPoolIntoPoolRule = innerBillPoolIntoPoolRules.get(0);
                    logger.info("IntoPoolHelper autoIntoPool filterInnerRules innerBillPoolIntoPoolRule = {}",innerBillPoolIntoPoolRule.getLong("id"));
                    // Only the first applicable inner rule is tested; later inner rules are never
                    // tried, even if they would match.
                    DynamicObjectCollection rules = innerBillPoolIntoPoolRule
                            .getDynamicObjectCollection("entryentity_ruleitem");
                    // 规则适用，规则之间是与关系
                    if (isAllMatch(rules, receivableBill)) {
                        // The bill goes into the pool named by the matching rule.
                        intoBillPool(innerBillPoolIntoPoolRule, receivableBill);
                    } else {
                        // 不匹配内部池时，必须入池则直接入池，否则进行银行池匹配
                        if (isMustInto) {
                            // 直接入该组织可用的票据池
                            intoBillPool(receivableBill);
                        } else {
                            // The bank fallback can also end with no push at all, leaving the bill
                            // outside every pool.
                            bankBillPoolIntoBillPool(bankIntoPoolRules.values().toArray(new DynamicObject[0]),
                                    receivableBill, companyPkValue);
                        }
                    }

                } else {//内部池规则为空，执行银行池规则

                    // No inner rule covers this company, so the choice is again between forcing a
                    // pool and trying bank rules.
                    if (isMustInto) {
                        logger.info("IntoPoolHelper autoIntoPool filterInnerRules innerBillPoolIntoPoolRules");
                        // 直接入该组织可用的票据池
                        intoBillPool(receivableBill);
                    } else {
                        bankBillPoolIntoBillPool(bankIntoPoolRules.values().toArray(new DynamicObject[0]), receivableBill, companyPkValue);
                    }
                }
            } catch (Exception e) {
                // Catches errors from lookups, formula evaluation and the push operation, and
                // records them against the bill.
                logger.error("in pool has exception:", e);
                errMsg.add(String.join(":", receivableBill.getString("billno"), e.toString()));
            }
        }
        if (errMsg.size() > 0) {
            // Thrown only after every bill is handled, so earlier pushes stay done; e.g. if the
            // second of two bills fails, the first is already pooled and the message lists only
            // the second.
            throw new KDBizException(errMsg.toString());
        }
    }

    /**
     * Does nothing when there are no bank rules, no bank can be resolved, no rule fits, or the
     * first fitting rule's items do not all match.
     */
    private static void bankBillPoolIntoBillPool(DynamicObject[] bankIntoPoolRules, DynamicObject receivableBill, Object companyPkValue) {
        logger.info("IntoPoolHelper autoIntoPool filterInnerRules bankBillPoolIntoBillPool is start");
        // 存在银行池规则时才处理
        if (bankIntoPoolRules.length > 0) {
            // The bill's account bank is mapped by getBeBank to the bank record that pools store
            // in their "bank" field.
            Long bankId = receivableBill.getLong("bankaccount.bank.id");
            DynamicObject beBank = getBeBank(bankId);
            if (Objects.nonNull(beBank)) {
                //第二步筛选银行池的规则
                List<DynamicObject> bankBillPoolIntoPoolRules = filterBankRules(bankIntoPoolRules, companyPkValue, beBank);
                //挑选规则执行操作
                if (!bankBillPoolIntoPoolRules.isEmpty()) {
                    // 校验第一条规则是否可以命中当前入池单据
                    DynamicObject bankBillPoolIntoPoolRule = bankBillPoolIntoPoolRules.get(0);
                    logger.info("IntoPoolHelper autoIntoPool filterInnerRules bankBillPoolIntoPoolRules id = {}",bankBillPoolIntoPoolRule.getLong("id"));
                    DynamicObjectCollection rules = bankBillPoolIntoPoolRule.getDynamicObjectCollection("entryentity_ruleitem");
                    // 规则适用，规则之间是与关系，规则即下发入池数据
                    if (isAllMatch(rules, receivableBill)) {
                        intoBillPool(bankBillPoolIntoPoolRule, receivableBill);
                    }
                }
            }
        }
    }

    //第二步筛选银行池的规则
    private static List<DynamicObject> filterBankRules(DynamicObject[] bankIntoPoolRules, Object companyPkValue, DynamicObject beBank) {
        // Keeps rules whose pool is bank type, whose pool bank equals beBank and whose creating or
        // member organisations include the company; input order is kept, so get(0) by the caller
        // follows the rule map's order.
        List<DynamicObject> bankPoolRules = new ArrayList<>(8);

        for (DynamicObject bankIntoPoolRule : bankIntoPoolRules) {
            DynamicObject pool = bankIntoPoolRule.getDynamicObject("pool");
            Set<Object> poolOrgIdSet = new HashSet<>(8);//池创建组织和成员组织集
            // The loading query already limits rules to this pool type; this check repeats it per
            // rule.
            boolean isSameType = Objects.equals(pool.get("type"), BillPoolTypeEnum.BANK.getValue());
            DynamicObject poolBankDy = pool.getDynamicObject("bank");
            boolean isSameBank = Objects.equals(poolBankDy.getPkValue(), beBank.getPkValue());

            if (isSameType && isSameBank) {
                Object createPoolId = pool.getDynamicObject("company").getPkValue();
                poolOrgIdSet.add(createPoolId);
                // Member organisations come from the pool's entry rows; together with the creator
                // they make the set the company is tested against.
                Set<Object> memberOrgIdSet = pool.getDynamicObjectCollection("entryentity")
                        .stream().map(company -> company.getDynamicObject("e_company").getPkValue())
                        .collect(Collectors.toSet());
                if(EmptyUtil.isNoEmpty(memberOrgIdSet)) {
                    poolOrgIdSet.addAll(memberOrgIdSet);
                }
                if (poolOrgIdSet.contains(companyPkValue)) {
                    bankPoolRules.add(bankIntoPoolRule);
                }
            }
        }
        return bankPoolRules;
    }

    /**
     * Treats bankId as a bd_finorginfo primary key and returns that record's bebank; an empty
     * bankId gives null, which stops the bank path.
     */
    private static DynamicObject getBeBank(Long bankId){
        if(EmptyUtil.isNoEmpty(bankId)){
            // Only the bebank field is loaded, from cache.
            DynamicObject openBankFromDB = BusinessDataServiceHelper.loadSingleFromCache(bankId,"bd_finorginfo","bebank");
            return openBankFromDB.getDynamicObject("bebank");
        }
        return  null;
    }

    /**
     * Forced path: picks an enabled pool where the bill's company is the creator or a member. The
     * filters combine as enable AND (company OR member company). If none is found nothing happens
     * and nothing is logged.
     */
    private static void intoBillPool(DynamicObject receivableBill) {

        DynamicObject pool = BusinessDataServiceHelper.loadSingle("cdm_billpool", "id,name,number",
                new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("company", "=", receivableBill.getLong("company.id"))
                        .or(new QFilter("entryentity.e_company", "=", receivableBill.getLong("company.id"))))});
        if (pool != null && pool.getLong("id") != 0) {
            OperateOption operateOption = OperateOption.create();
            // The chosen pool id is handed as a string to the pushjoin operation through the
            // "billpool" option.
            operateOption.setVariableValue("billpool", pool.getString("id"));
            TmcOperateServiceHelper.execOperate("pushjoin", "cdm_receivablebill",
                    new Object[]{receivableBill.get("id")}, operateOption);
        }
    }

    /**
     * Rule path: pushes into the pool referenced by the rule; a missing pool or zero id is only
     * logged.
     */
    private static void intoBillPool(DynamicObject innerBillPoolIntoPoolRule, DynamicObject receivableBill) {
        logger.info("IntoPoolHelper autoIntoPool intoBillPool start,billNo = {}",receivableBill.getString("draftbillno"));
        DynamicObject pool = innerBillPoolIntoPoolRule.getDynamicObject("pool");
        if (pool != null && pool.getLong("id") != 0) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("billpool", pool.getString("id"));
            TmcOperateServiceHelper.execOperate("pushjoin", "cdm_receivablebill",
                    new Object[]{receivableBill.get("id")}, operateOption);
            logger.info("IntoPoolHelper autoIntoPool intoBillPool end,billNo = {}",receivableBill.getString("draftbillno"));
        } else {
            logger.info("IntoPoolHelper autoIntoPool pool is null");
        }
    }

    /**
     * Same organisation test as filterBankRules without the type and bank checks, since these
     * rules were loaded already limited to inner pools.
     */
    private static List<DynamicObject> filterInnerRules(DynamicObject[] innerIntoPoolRules, Object companyPkValue) {
        List<DynamicObject> innerRules = new ArrayList<>(8);

        for (DynamicObject innerIntoPoolRule : innerIntoPoolRules) {
            DynamicObject pool = innerIntoPoolRule.getDynamicObject("pool");
            Set<Object> poolOrgIdSet = new HashSet<>(8);//池创建组织和成员组织集

            Object createPoolId = pool.getDynamicObject("company").getPkValue();
            poolOrgIdSet.add(createPoolId);
            Set<Object> memberOrgIdSet = pool.getDynamicObjectCollection("entryentity")
                    .stream().map(company -> company.getDynamicObject("e_company").getPkValue())
                    .collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(memberOrgIdSet)) {
                poolOrgIdSet.addAll(memberOrgIdSet);
            }
            if (poolOrgIdSet.contains(companyPkValue)) {
                innerRules.add(innerIntoPoolRule);
            }
        }
        return innerRules;
    }

    /**
     * 按票据池类型加载启用的入池规则
     */
    private static Map<Object, DynamicObject> loadIntoPoolRulesByPoolType(BillPoolTypeEnum billPoolTypeEnum) {

        // Returns a map from rule primary key to rule, holding only the listed fields, for enabled
        // rules of the given pool type.
        return BusinessDataServiceHelper.loadFromCache("cdm_intopoolrule",
                String.join(",", "e_ruleitemname", "e_applicablecondition", "pool","e_datafilter_tag","u_companyid")
                , getQFilters(billPoolTypeEnum));
    }

    private static QFilter[] getQFilters(BillPoolTypeEnum billPoolTypeEnum) {
        // Both filters must hold: rule enabled and the rule's pool of the requested type.
        QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        QFilter typeFilter = new QFilter("pool.type", "=", billPoolTypeEnum.getValue());
        return enableFilter.and(typeFilter).toArray();
    }

    /**
     * Queries this one bill for just the fields named by the rule items, then needs every item's
     * condition to be true on that row.
     */
    private static boolean isAllMatch(DynamicObjectCollection rules, DynamicObject receivableBill) {
        logger.info("IntoPoolHelper autoIntoPool isAllMatch start,billNo = {}",receivableBill.getString("draftbillno"));
        Map<String, DynamicProperty> fldProperties = new HashMap<>(10);
        QFilter[] qFilters = new QFilter[]{new QFilter("id", "=", receivableBill.getLong("id"))};
        DynamicObjectCollection fieldByRules = getFieldByRules(rules, fldProperties, qFilters);
        logger.info("IntoPoolHelper autoIntoPool isAllMatch getFieldByRules,billNo = {}",receivableBill.getString("draftbillno"));
        // No referenced fields, or no row for the bill, counts as a match; e.g. a rule whose items
        // hold empty conditions accepts every bill.
        if (CollectionUtils.isEmpty(fieldByRules)) {
            return true;
        }
        for (DynamicObject intoPoolRule : rules) {
            String filterStr = intoPoolRule.getString("e_datafilter_tag");
            // Every item is tested against the first returned row only; the first false item ends
            // the check.
            if (!isMatch(filterStr, fldProperties, fieldByRules.get(0))) {
                return false;
            }
        }
        logger.info("IntoPoolHelper autoIntoPool isAllMatch end,billNo = {}",receivableBill.getString("draftbillno"));
        return true;
    }

    /**
     * Rebuilds the item's condition as a formula over cdm_receivablebill. An empty formula gives
     * false here, unlike the empty-field case in isAllMatch, which gives true.
     */
    private static boolean isMatch(String filterStr, Map<String, DynamicProperty> fldProperties, DynamicObject receivableBill) {
        // 反序列化过滤条件
        final CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        final MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
        final String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
        if (EmptyUtil.isNotEmpty(baseFilterStr)) {

            try {
                final ISingleTaskContext taskContext = new SingleTaskContext();
                taskContext.setSrcEntityType(mainEntityType);
                // FALSE is given as the handle's default value.
                final FormulaGetHandle<Boolean> baseBillFilterHandle = new FormulaGetHandle<Boolean>(taskContext, baseFilterStr, Boolean.FALSE);

                // fldProperties tells the formula where each field lives in the plain row taken
                // from the dataset.
                return baseBillFilterHandle.GetVchFldValue(fldProperties, receivableBill, null);

            } catch (Exception e) {
                // Logged and rethrown, so the caller records the failure against the bill.
                logger.error(e);
                throw e;
            }
        }
        return false;
    }

    /**
     * Collects field names from the rule items' filter rows and free-text expressions. It queries
     * them for the bill, fills fldProperties from the result's row type and returns the rows.
     */
    private static DynamicObjectCollection getFieldByRules(DynamicObjectCollection rules,
                                                           Map<String, DynamicProperty> fldProperties,
                                                           QFilter[] qFilters) {
        Set<String> fieldByRules = new HashSet<>();

        for (DynamicObject rule : rules) {
            String dataFilter = rule.getString("e_datafilter_tag");
            final CRCondition crCondition = SerializationUtils.fromJsonString(dataFilter, CRCondition.class);
            FilterCondition filterCondition = crCondition.getFilterCondition();
            List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();
            if (EmptyUtil.isNoEmpty(filterRowList)) {
                Set<String> fields = filterRowList.stream().map(SimpleFilterRow::getFieldName)
                        .collect(Collectors.toSet());
                logger.info("--- fields from simpleFilterRow:{}", fields);
                fieldByRules.addAll(fields);
            }

            String expression = crCondition.getExpression();
            if (EmptyUtil.isNotEmpty(expression)) {
                // Expression fields are found by substring matching against the known property
                // paths, not by parsing.
                Set<String> fields = getFiledFromExpression(expression);
                logger.info("--- fields from expression:{}", fields);
                fieldByRules.addAll(fields);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        if (EmptyUtil.isNoEmpty(fieldByRules)) {
            logger.info("--- fieldByRules={}",fieldByRules);
            // feedetail is left out of the select list, though it stays in fieldByRules.
            String selectProps = fieldByRules.parallelStream().filter(s -> !"feedetail".equals(s)).collect(Collectors.joining(","));
            logger.info("--- intopool query,selectProps={}",selectProps);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(IntoPoolHelper.class.getName(),
                    "cdm_receivablebill", selectProps,
                    qFilters, null)) {
                // The dataset is closed by try-with-resources once it has been turned into plain
                // rows.
                rows = ORM.create().toPlainDynamicObjectCollection(dataSet);
            }
        }
        Optional.ofNullable(rows).filter(o -> !o.isEmpty()).ifPresent(doc -> {
            DynamicObjectType dType = doc.getDynamicObjectType();
            fieldByRules.forEach(elem -> {
                // Every collected name, including any left out of the select, is mapped to the row
                // type's property of that name; the return value of put is not used.
                DynamicProperty property = fldProperties.put(elem, dType.getProperty(elem));
            });
            // Row types are renamed to cdm_receivablebill, the entity type isMatch also gives to
            // the formula context.
            doc.forEach(o -> o.getDynamicObjectType().setName("cdm_receivablebill"));
        });
        return rows;
    }


    /**
     * Returns every known path that occurs as a substring of the expression; e.g. with paths "x"
     * and "x.y" and an expression containing "x.y", both are returned.
     */
    private static Set<String> getFiledFromExpression(String expression) {
        Set<String> filedSet = new HashSet<>();
        for (String prop : propSet) {
            if (expression.contains(prop)) {
                filedSet.add(prop);
            }

        }
        return filedSet;
    }


    /**
     * 遍历属性
     */
    public static void seekProperties(Set<String> propSets, String propName, final DataEntityPropertyCollection properties) {
        // Walks a property collection depth-first and adds dotted leaf paths. Properties with a
        // blank alias, or names containing "_id" or "feedetail", are skipped. Basedata properties
        // add no path of their own; their children are added under the prefix instead.
        for (IDataEntityProperty property : properties) {
            if (StringUtils.isBlank(property.getAlias()) || property.getName().contains("_id")
                    || property.getName().contains("feedetail")) {
                continue;
            }
            // With prefix "a" and child "b" the path is "a.b"; at the top level the bare name is
            // used.
            String tempPropName = StringUtils.isBlank(propName) ? property.getName() :
                    String.format("%s.%s", propName, property.getName()).trim();

            // Basedata fields recurse into their referenced type's properties under the new
            // prefix.
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp) property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                seekProperties(propSets, tempPropName, bdProperties);

            } else {
                propSets.add(tempPropName);
            }
        }
    }
}
