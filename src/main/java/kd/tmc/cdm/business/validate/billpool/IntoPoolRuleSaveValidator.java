/*
 * Checks a bill pool into-pool rule before it is saved, using only the first entity of the batch.
 * It first looks for other enabled rules on the same pool, then walks the automatic rule rows and
 * requires each row to have both an applicable condition and a rule item name, or neither. Errors
 * are added and checking continues, so one save can report several problems.
 */
package kd.tmc.cdm.business.validate.billpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据入池规则-保存校验器
 */
public class IntoPoolRuleSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("entryentity_org");
        selector.add("u_companyid");
        selector.add("pool");
        return selector;
    }

    public void validate(final ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Only dataEntities[0] is examined, so the batch must hold at least one entity.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject dyObj = extendedDataEntity.getDataEntity();
        QFilter qfilter = new QFilter("enable", "=", "1");
        // The rule's pool must be filled in, since getPkValue is called on it directly.
        qfilter.and(new QFilter("pool", "=", dyObj.getDynamicObject("pool").getPkValue()));
        // Excluding the rule's own id keeps an already enabled rule from conflicting with its own
        // stored row when it is saved again.
        qfilter.and(new QFilter("id", "!=", dyObj.getPkValue()));
        Map<Object, DynamicObject> intoPoolRules = BusinessDataServiceHelper.loadFromCache("cdm_intopoolrule", "id,pool,entryentity_org,u_companyid", qfilter.toArray());
        if (EmptyUtil.isNoEmpty(intoPoolRules))
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("该票据池已经存在启用的入池规则", "IntoPoolRuleSaveValidator_2",
                    "tmc-cdm-business"));
        DynamicObjectCollection dynamicObjectCollection = dyObj.getDynamicObjectCollection("entryentity_ruleitem");
        // One-based row number for the messages; it advances for every row, valid or not, so it
        // matches the row's position in the grid.
        int count = 1;
        for (DynamicObject dy1 : dynamicObjectCollection) {
            String condition = dy1.getString("e_applicablecondition");
            String ruleItem = dy1.getString("e_ruleitemname");
            // Example: row 3 with a condition but no name reports row 3's missing name, a name
            // without a condition reports the missing condition, and a row with neither is
            // accepted.
            if (StringUtils.isNotEmpty(condition)) {
                if (StringUtils.isEmpty(ruleItem))
                    addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请按要求填写“自动入池规则”第%d行：“规则项名称”。", "IntoPoolRuleSaveValidator_3",
                            "tmc-cdm-business"), count));
            } else if (StringUtils.isNotEmpty(ruleItem)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请按要求填写“自动入池规则”第%d行：“适用条件”。", "IntoPoolRuleSaveValidator_4",
                        "tmc-cdm-business"), count));
            }
            count++;
        }
    }
}
