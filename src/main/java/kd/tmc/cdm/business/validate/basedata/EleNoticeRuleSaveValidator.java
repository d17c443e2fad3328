/*
 * Checks a notice rule before save. Each rule row must carry the field its handling scheme needs,
 * and no organization may appear twice in the organization rows. No other enabled rule may cover
 * the same organization. A rule with no organization rows applies to all organizations, and only
 * one enabled rule of that kind may exist. Errors are added at ErrorLevel.Error rather than
 * thrown, so every check runs and all failures are reported together.
 */
package kd.tmc.cdm.business.validate.basedata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class EleNoticeRuleSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Selects the entry collections and the row fields read below, including the nested
        // org_entry.u_org reference whose id and name the duplicate checks use.
        List<String> sic = new ArrayList<>(8);
        sic.add("rule_entity");
        sic.add("org_entry");
        sic.add("e_handlescheme");
        sic.add("e_rulesname");
        sic.add("org_entry.u_org");

        sic.add("rule_entity.e_handlescheme");
        sic.add("rule_entity.e_savenotifi");
        sic.add("rule_entity.e_refuseremark");
        sic.add("rule_entity.e_datafilterdesc");
        sic.add("rule_entity.e_notifische");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // More than one record aborts the whole operation with an exception instead of a
        // per-record message, so the queries below only ever compare against one rule's id.
        if (extendedDataEntities.length > 1) {
            throw new KDBizException(ResManager.loadKDString("请选择单条数据进行处理。", "EleNoticeRuleSaveValidator_9", "tmc-cdm-business", new Object[0]));
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection ruleEntities = dataEntity.getDynamicObjectCollection("rule_entity");
            DynamicObjectCollection orgEntry = dataEntity.getDynamicObjectCollection("org_entry");
            // Held as the boxed Long, so it can be compared with Long.valueOf("0") and with the id
            // of a loaded rule below.
            Object id = dataEntity.getLong("id");
            // 处理方案为拒收或通知认领时，校验对应字段必填
            if (ruleEntities.size() > 0) {
                for (int i = 0; i < ruleEntities.size(); i++) {
                    String handleScheme = ruleEntities.get(i).getString("e_handlescheme");
                    String refuseRemark = ruleEntities.get(i).getString("e_refuseremark");
                    String notifySche = ruleEntities.get(i).getString("e_notifische");
                    // Row numbers in the messages are 1-based: the row at i = 2 is reported as row
                    // 3.
                    if ("notesigninreject".equals(handleScheme) && StringUtils.isEmpty(refuseRemark)) {
                        addMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("第%s行，“拒收”操作要求“拒收意见”必填。", "EleNoticeRuleSaveValidator_1", "tmc-cdm-business", new Object[0]), i + 1),
                                ErrorLevel.Error);
                    }
                    if ("noticeclaim".equals(handleScheme) && StringUtils.isEmpty(notifySche)) {
                        addMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("第%s行，“通知认领”要求“通知方案”必填。", "EleNoticeRuleSaveValidator_2", "tmc-cdm-business", new Object[0]), i + 1),
                                ErrorLevel.Error);
                    }
                }
            }
            if (orgEntry.size() > 0) {
                // 校验重复数据
                Map<Object, List<DynamicObject>> currOrgEntryMap = orgEntry.stream().collect(Collectors.groupingBy(e -> e.get("u_org.id")));
                Set<String> selfReOrgName = new HashSet<>(currOrgEntryMap.size());
                for (Map.Entry<Object, List<DynamicObject>> objectListEntry : currOrgEntryMap.entrySet()) {
                    List<DynamicObject> value = objectListEntry.getValue();
                    if (value.size() > 1) {
                        selfReOrgName.add(value.get(0).getString("u_org.name"));
                    }
                }
                // All duplicated names are joined with commas into a single message.
                if (selfReOrgName.size() > 0) {
                    addMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("资金组织(%s)重复", "EleNoticeRuleSaveValidator_3", "tmc-cdm-business", new Object[0]), String.join(",", selfReOrgName)),
                            ErrorLevel.Error);
                }
                // 校验org_entry.u_org在其他数据是否存在启用状态
                List<QFilter> qFilterList = new ArrayList<>(2);
                // When the id is 0, no id filter is added, so every enabled rule holding one of
                // these organizations counts. Otherwise the current rule is kept out of its own
                // search.
                if (!Long.valueOf("0").equals(id)) {
                    qFilterList.add(new QFilter("id", "!=", id));
                }
                List<Object> orgList = orgEntry.stream().map(e -> e.get("u_org.id")).collect(Collectors.toList());
                qFilterList.add(new QFilter("org_entry.u_org.id", "in", orgList));
                qFilterList.add(new QFilter("enable", "=", true));
                // Returns every enabled rule that lists at least one of this rule's organizations.
                DynamicObject[] existData = TmcDataServiceHelper.load("cdm_ele_notice_rule", "u_org", qFilterList.toArray(new QFilter[0]));
                if (existData.length > 0) {
                    Set<String> existOrgNameSet = new HashSet<>(8);
                    for (DynamicObject existDatum : existData) {
                        DynamicObjectCollection entryEntity = existDatum.getDynamicObjectCollection("org_entry");
                        // Collects every organization name on each conflicting rule, not only the
                        // ones shared with the current rule. The set drops names repeated across
                        // rules, and one message lists them all.
                        existOrgNameSet.addAll((Collection<String>) entryEntity.stream().map(e -> e.getString("u_org.name")).collect(Collectors.toSet()));
                    }
                    String existOrgNameS = String.join(",", existOrgNameSet);
                    addMessage(extendedDataEntity,
                            String.format(ResManager.loadKDString("组织“%s”已存在有效的规则，不能重复维护。", "EleNoticeRuleSaveValidator_4", "tmc-cdm-business", new Object[0]), existOrgNameS),
                            ErrorLevel.Error);
                }
            } else {
                // 校验全部组织数据是否已存在
                DynamicObject[] allOrgData = TmcDataServiceHelper.load("cdm_ele_notice_rule", "id", new QFilter[]{QFilter.isNull("org_entry"), new QFilter("enable", "=", true)});
                if (allOrgData.length > 0) {
                    DynamicObject allOrgDatum = allOrgData[0];
                    // Only the first match is compared with the current id; if it is this rule
                    // itself, saving again is allowed.
                    boolean isSelf = allOrgDatum.get("id").equals(id);
                    if (!isSelf) {
                        addMessage(extendedDataEntity,
                                ResManager.loadKDString("已经存在全部组织适用的规则，不能重复维护。", "EleNoticeRuleSaveValidator_5", "tmc-cdm-business", new Object[0]),
                                ErrorLevel.Error);
                    }
                }
            }
        }
    }

}
