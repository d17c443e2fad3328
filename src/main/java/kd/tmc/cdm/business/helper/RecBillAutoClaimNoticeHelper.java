/*
 * Finds, for one receivable bill, the first entry of an enabled claim-notice rule whose handling
 * scheme matches and whose data filter the bill satisfies. getClaimInfoByNoticeRule reads the
 * bill's company. getRecNoticeRule picks a rule for that company, or else one with no
 * organisation. getDraftRecBillDy re-queries the bill with only the fields the rule filters use
 * and fills a shared field-name-to-property map. isMatchRule then evaluates each entry's formula
 * against that row through the map, so getDraftRecBillDy must run first. getNoticeObjectExt
 * separately builds a default notice-object map and lets an extension plugin replace it.
 */
package kd.tmc.cdm.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.tmc.cdm.extpoint.noticeclaim.INoticeClaimSchemeInterface;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RecBillAutoClaimNoticeHelper {
    private static final Log logger = LogFactory.getLog(RecBillAutoClaimNoticeHelper.class);


    /**
     * 根据「应收票据-认领通知规则」获取认领信息
     */
    public static DynamicObject getClaimInfoByNoticeRule(Long sourceId,String handleScheme) {

        //定义认领信息对应的范本字段
        Map<String, DynamicProperty> fldProperties = new HashMap<>();

        //读取应收票据
        QFilter filter = new QFilter("id", "=", sourceId);
        // Only id and company.id are read here; company.id drives the organisation part of the
        // rule lookup, and the same id filter is reused below to re-query the bill with the rule's
        // fields.
        DynamicObject cdmRecBill = QueryServiceHelper.queryOne("cdm_receivablebill", "id,company.id", new QFilter[]{filter});
        DynamicObject recNoticeRule = null;

        //get rule
        if (!ObjectUtils.isEmpty(cdmRecBill)) {
            //获取认领通知规则
            recNoticeRule = getRecNoticeRule(cdmRecBill,handleScheme);
            // Null when no enabled rule exists either for the bill's company or for all
            // organisations, in which case the method returns null.
            if (recNoticeRule != null) {
                //获取认领对象
                DynamicObjectCollection recBillDys = getDraftRecBillDy(recNoticeRule,fldProperties, new  QFilter[]{filter});
                // An empty or null collection means the bill row could not be queried, so no entry
                // is tested.
                if (!ObjectUtils.isEmpty(recBillDys) && !ObjectUtils.isEmpty(recNoticeRule)){
                    // The rule filter only required some entry with this scheme, but all entries
                    // are loaded, so they are filtered again; handleScheme must be non-null here
                    // because equals is called on it.
                    List<DynamicObject> entryEntity = recNoticeRule.getDynamicObjectCollection("rule_entity").stream().filter(o->{return handleScheme.equals(o.getString("e_handlescheme"));}).collect(Collectors.toList());
                    for (DynamicObject entryRule : entryEntity) {
                        // Only the first row is tested because the query filters on a single id;
                        // entries are tried in collection order and the first match wins.
                        if(isMatchRule(entryRule,recBillDys.get(0),fldProperties)){
                            // The result is the rule entry row, carrying fields such as e_payer,
                            // e_settletype and e_fundflowitem that getRecNoticeRule loaded.
                            return entryRule;
                        }
                    }
                }
            }
        }
        // Reached when the bill is missing, no rule is found, the bill row is empty, or no entry
        // matches.
        return null;
    }

    /**
     * A company rule is preferred to an all-organisation one: if company A has rule R1 and R2 has
     * no organisation, R1 is returned; if A has none, R2 is.
     */
    private static DynamicObject getRecNoticeRule(DynamicObject cdmElectRecBill,String handleScheme) {
        //先按公司查询,再查询所有组织
        QFilter ruleCommonFilter = getRuleCommonFilter(cdmElectRecBill,false,handleScheme);
        String noticegroup_dt = "cdm_recbill_noticerule";
        // The property list must include every entry field read later: e_handlescheme for the
        // scheme filter, and e_datafilter_TAG for isMatchRule and getDraftRecBillDy.
        String properties = "org_entry.u_org,rule_entity,rule_entity.e_rulesname,rule_entity.e_datafilterdesc,rule_entity.e_datafilter_TAG,rule_entity.e_datafilter,"
                + "rule_entity.e_remark,"+ "rule_entity.e_savenotifi,rule_entity.e_savenotifi_TAG," ;
        properties = properties + "rule_entity.e_handlescheme,rule_entity.e_receivingtype,rule_entity.e_payertype,rule_entity.e_payerbasetype,"
                + "rule_entity.e_payerid,rule_entity.e_payer,rule_entity.e_fundflowitem,"
                + "rule_entity.e_settletype,rule_entity.e_explain,rule_entity.e_noticegroup";
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(noticegroup_dt, properties, new QFilter[] {ruleCommonFilter});
        if (EmptyUtil.isEmpty(rule)) {
            ruleCommonFilter = getRuleCommonFilter(cdmElectRecBill, true,handleScheme);
            rule = BusinessDataServiceHelper.loadSingleFromCache(noticegroup_dt, properties, new QFilter[] {ruleCommonFilter});
        }

        // An empty object is turned into null so the caller needs only a null check.
        if (EmptyUtil.isEmpty(rule)) {
            return null;
        }
        return rule;
    }



    /**
     * Combines enable = "1", an optional scheme condition on the rule entries, and an organisation
     * condition; isFaceAllOrg is unboxed below, so it must not be null.
     */
    private static QFilter getRuleCommonFilter(DynamicObject cdmElectRecBill,Boolean isFaceAllOrg,String handleScheme) {
        Object company = cdmElectRecBill.get("company.id");
        QFilter filter = new QFilter("enable", "=", "1");
        // With an empty scheme, rules with entries of any scheme qualify.
        if (StringUtils.isNotEmpty(handleScheme)) {
            filter.and(new QFilter("rule_entity.e_handlescheme","=",handleScheme));
        }

        if (!isFaceAllOrg) {
            filter.and(new QFilter("org_entry.u_org", "=", company));
        } else {
            // Selects rules whose organisation entry carries no organisation, treated here as the
            // fallback for all organisations.
            filter.and(QFilter.isNull("org_entry.u_org"));
        }

        return filter;
    }


    /**
     * 判断应收票据是否满足规则分录的数据过滤条件
     */
    private static boolean isMatchRule(DynamicObject entryRule, DynamicObject ElectRecBillDy, Map<String, DynamicProperty> fldProperties) {
        //初始化
        boolean isMatchRule = false;

        //获取数据过滤
        String filterStr = entryRule.getString("e_datafilter_TAG");
        if (!ObjectUtils.isEmpty(filterStr)) {
            // e_datafilter_TAG holds the condition as JSON for CRCondition.
            CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            //获取「应收票据」的实体
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");

            //获取数据过滤条件表达式，并判断该「应收票据」是否符合条件
            String baseFilterStr = filterObj.buildFullFormula(mainEntityType);
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(mainEntityType);
            if (!"".equals(baseFilterStr)) {
                try {
                    FormulaGetHandle<Boolean> basebillFilterHandle = new FormulaGetHandle(taskContext, baseFilterStr, Boolean.FALSE);
                    // The formula reads values from the bill row, using fldProperties to resolve
                    // field names to the row's properties.
                    Boolean baseBoolean = (Boolean)basebillFilterHandle.GetVchFldValue(fldProperties, ElectRecBillDy, null);
                    // A null result fails on unboxing inside the try and is caught, so it counts
                    // as no match.
                    if (baseBoolean) {
                        isMatchRule = true;
                    }
                }catch (Exception ee){
                    // An evaluation failure is logged and treated as no match, so later entries
                    // are still tried.
                    logger.error(ee);
                }
            }else{
                isMatchRule = true;;
            }
        }else{
            isMatchRule = true;;
        }
        return isMatchRule;
    }

    /**
     *
     * @param noticeRule 认领通知规则
     * @param fldProperties 获取规则语句需要的范本字段
     * @param filters 认领对象过滤条件
     */
    private static DynamicObjectCollection getDraftRecBillDy(DynamicObject noticeRule,Map<String, DynamicProperty> fldProperties, QFilter[] filters){
        //认领通知规则分录
        DynamicObjectCollection entryentity = noticeRule.getDynamicObjectCollection("rule_entity");
        //记录应收票据字段
        Set<String> ruleFieldSet = new HashSet<String>(8);
        // These survive the retainAll below only if they are among the entity field paths built
        // from metadata.
        ruleFieldSet.add("company.id");
        ruleFieldSet.add("id");
        if (EmptyUtil.isEmpty(entryentity)) {
        }else{
            for (DynamicObject entryrule : entryentity) {
                String filterStr = entryrule.getString("e_datafilter_TAG");
                if (!EmptyUtil.isEmpty(filterStr)) {
                    CRCondition filterObj = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
                    FilterCondition filterCondition = filterObj.getFilterCondition();
                    if (EmptyUtil.isNoEmpty(filterCondition)) {
                        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
                        for ( SimpleFilterRow filterRow : filterRows ) {
                            // Only field names from simple filter rows are collected; a field used
                            // in a formula but in no row is not selected.
                            ruleFieldSet.add(filterRow.getFieldName());
                        }
                    }
                }
            }
        }
        
        //获取原始单据范本的字段
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("cdm_receivablebill");
        // Paths go up to three levels: a plain field, basedata.field, or basedata.basedata.field;
        // a basedata property's own name is never added, only paths into it.
        List<String> selProps = new ArrayList<>();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty property : properties) {
            // Properties with a blank alias are skipped.
            if (StringUtils.isBlank(property.getAlias()))
                continue;
            // 一类基础资料包含id字段,规则语句中不会配置id字段，去掉id字段
            String propName = property.getName();
            // Names containing "_id" are dropped, as the comment above explains.
            if (propName.contains("_id"))
                continue;
            // 二类基础资料需要获取内部字段
            if (property instanceof BasedataProp) {
                BasedataProp bdProp = (BasedataProp)property;
                DataEntityPropertyCollection bdProperties = bdProp.getComplexType().getProperties();
                for (IDataEntityProperty prop : bdProperties) {
                    if (StringUtils.isBlank(prop.getAlias()))
                        continue;
                    String secPropName = propName + "." + prop.getName();
                    // One more level is expanded: for basedata a holding basedata b with field c,
                    // "a.b.c" is added but "a.b" is not.
                    if (prop instanceof BasedataProp) {
                        BasedataProp tProp = (BasedataProp)prop;
                        DataEntityPropertyCollection tProperties = tProp.getComplexType().getProperties();
                        for (IDataEntityProperty tp : tProperties) {
                            if (StringUtils.isBlank(tp.getAlias()))
                                continue;
                            selProps.add(secPropName + "." + tp.getName());
                        }
                    } else {
                        selProps.add(secPropName);
                    }
                }
            } else {
                selProps.add(propName);
            }
        }

        // Keeps metadata order; a rule field that matches no path built above is silently not
        // queried.
        selProps.retainAll(ruleFieldSet);
        //构造select字段
        String selectString = StringUtils.join(selProps.toArray(new Object[selProps.size()]), ",");
        //参加过滤的应收对象
        DynamicObjectCollection rows = null;
        // The single-id filter means at most one row comes back.
        try (DataSet dsn = QueryServiceHelper.queryDataSet(RecBillAutoClaimNoticeHelper.class.getName(), "cdm_receivablebill", selectString, filters, null)) {
            if (dsn != null && !dsn.isEmpty()) {
                rows = (DynamicObjectCollection)ORM.create().toPlainDynamicObjectCollection(dsn);
                if (rows != null && rows.size() > 0) {
                    // Properties are taken from the result's own type, so map keys match the selected
                    // column names exactly.
                    DynamicObjectType dType = rows.getDynamicObjectType();
                    for (String prop : selProps)
                        fldProperties.put(prop, dType.getProperty(prop));
                }
            }
        }
        // Null when the data set is null or empty, and fldProperties is then left unfilled.
        return rows;
    }

    /**
     * Overwrites the caller's map in place: the four id lists become null, isneednotice becomes
     * true and biztype is set. It then asks INoticeClaimSchemeInterface plugins to replace the
     * result. The first non-empty result is returned, otherwise the same mutated map.
     */
    @SdkDeprecated
    public static Map<String, Object> getNoticeObjectExt(Map<String, Object> data, String bizType) {
        data.put("usergroupids", (Object)null);
        data.put("orgids", (Object)null);
        data.put("roleids", (Object)null);
        data.put("userids", (Object)null);
        data.put("isneednotice", true);
        data.put("biztype", bizType);
        PluginProxy<INoticeClaimSchemeInterface> pluginProxy = PluginProxy.create(INoticeClaimSchemeInterface.class, "kd.sdk.tmc.cdm.extpoint.noticeclaim.INoticeClaimSchemeInterface");
        List<Map<String, Object>> resultList = (List) pluginProxy.callReplace(plugin -> plugin.noticeObjectExt(data));
        if (EmptyUtil.isNoEmpty(resultList) && EmptyUtil.isNoEmpty(resultList.get(0))) {
            logger.info("RecBillAutoClaimNoticeHelper.getNoticeObjectExt:" + resultList.get(0).toString());
            // Only the first element of the plugin result list is used; any others are ignored.
            return (Map)resultList.get(0);
        } else {
            logger.info("INoticeClaimSchemeInterface.noticeObjectExt result is empty");
            return data;
        }
    }




}
