/*
 * Rule checks on receive-side electronic draft records, which may not be saved yet. isMatchRule
 * evaluates a stored rule condition (CRCondition JSON) directly on the record; an empty condition
 * matches. getClaimInfoByNoticeRule picks the enabled claim-notice rule (cdm_recbill_noticerule) of
 * the record's company, else one without organisation, and returns its first entry whose handling
 * scheme matches (any scheme when none is asked) and whose data filter the record meets.
 */
package kd.tmc.cdm.business.helper;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.builder.FormulaGetHandle;
import kd.tmc.fbp.common.builder.ISingleTaskContext;
import kd.tmc.fbp.common.builder.SingleTaskContext;

import org.apache.commons.lang3.StringUtils;

/**
 * 电票收票规则匹配
 */
public class ElectRecClaimRuleHelper {

    /**
     * Used only to record a condition that could not be evaluated.
     */
    private static final Log logger = LogFactory.getLog(ElectRecClaimRuleHelper.class);

    private static final String NOTICE_RULE = "cdm_recbill_noticerule";

    /**
     * Only these fields are loaded, so the entry returned to callers carries just these columns.
     */
    private static final String NOTICE_RULE_FIELDS = "enable,org_entry.u_org,rule_entity,rule_entity.e_rulesname,rule_entity.e_datafilter_TAG,"
            + "rule_entity.e_handlescheme,rule_entity.e_refuseremark,rule_entity.e_remark,rule_entity.e_receivingtype,"
            + "rule_entity.e_payertype,rule_entity.e_payer,rule_entity.e_fundflowitem,rule_entity.e_settletype,rule_entity.e_explain";

    /**
     * 根据「应收票据-认领通知规则」获取电票的认领规则分录
     */
    public static DynamicObject getClaimInfoByNoticeRule(DynamicObject eleBill, String handleScheme) {
        // A record without a company can only match a rule that has no organisation.
        DynamicObject company = eleBill.getDynamicObject("company");
        DynamicObject rule = null;
        if (company != null) {
            // Matches rules whose organisation entry lists the company's primary key.
            rule = loadRule(new QFilter("org_entry.u_org", "=", company.getPkValue()), handleScheme);
        }
        // The organisation-less rule is tried only when the company has no enabled rule (with the
        // asked scheme).
        if (rule == null) {
            rule = loadRule(QFilter.isNull("org_entry.u_org"), handleScheme);
        }
        if (rule == null) {
            return null;
        }
        // Entries are checked in stored order and the first match wins. The load filter only picks
        // a rule that has such a scheme entry, so the scheme is checked again per entry.
        for (DynamicObject entryRule : rule.getDynamicObjectCollection("rule_entity")) {
            if (StringUtils.isNotEmpty(handleScheme) && !handleScheme.equals(entryRule.getString("e_handlescheme"))) {
                continue;
            }
            if (isMatchRule(entryRule.getString("e_datafilter_TAG"), eleBill)) {
                return entryRule;
            }
        }
        // Once a company rule was found, a miss here is final: the organisation-less rule is not
        // tried as a further fallback.
        return null;
    }

    /**
     * 判断电票是否满足规则的数据过滤条件；条件为空时满足，条件无法计算时不满足。
     */
    public static boolean isMatchRule(String filterStr, DynamicObject eleBill) {
        // Null, empty and whitespace-only conditions match every record.
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }
        try {
            CRCondition condition = SerializationUtils.fromJsonString(filterStr, CRCondition.class);
            // Metadata is taken from the record's own entity name, so unsaved records of any
            // entity can be checked.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(eleBill.getDataEntityType().getName());
            String formula = condition.buildFullFormula(entityType);
            // A condition that builds no formula puts no limit on the record.
            if (StringUtils.isBlank(formula)) {
                return true;
            }
            ISingleTaskContext taskContext = new SingleTaskContext();
            taskContext.setSrcEntityType(entityType);
            // FALSE is the fallback value, and only an exact TRUE result counts as a match.
            FormulaGetHandle<Boolean> handle = new FormulaGetHandle<>(taskContext, formula, Boolean.FALSE);
            return Boolean.TRUE.equals(handle.GetVchFldValue(new HashMap<>(0), eleBill, null));
        } catch (Exception e) {
            logger.error("ElectRecClaimRuleHelper.isMatchRule failed: " + filterStr, e);
            return false;
        }
    }

    private static DynamicObject loadRule(QFilter orgFilter, String handleScheme) {
        // Only enabled rules are read.
        QFilter filter = new QFilter("enable", "=", "1").and(orgFilter);
        if (StringUtils.isNotEmpty(handleScheme)) {
            filter.and(new QFilter("rule_entity.e_handlescheme", "=", handleScheme));
        }
        // The caller treats a null result as "no rule for this organisation filter".
        return BusinessDataServiceHelper.loadSingleFromCache(NOTICE_RULE, NOTICE_RULE_FIELDS, new QFilter[]{filter});
    }
}
