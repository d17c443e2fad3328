/*
 * Rejects enabling into-pool rules when their bill pool would end up with more than one enabled
 * rule. It groups the stored enabled rules by pool id, groups the not-yet-enabled rules in the
 * batch the same way, then flags each batch rule whose pool already has a stored rule or is shared
 * by another rule in the batch.
 */
package kd.tmc.cdm.business.validate.billpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据入池规则-启用校验器
 */
public class IntoPoolRuleEnableValidator extends AbstractTmcBizOppValidator {

    /**
     * Fields loaded onto each entity before validate runs; validate itself reads only enable and
     * pool.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("entryentity_org");
        selector.add("u_companyid");
        selector.add("enable");
        selector.add("pool");
        return selector;
    }

    public void validate(final ExtendedDataEntity[] dataEntities) throws KDBizException {
        QFilter qfilter = new QFilter("enable", "=", "1");
        Map<Object, DynamicObject> intoPoolRules = BusinessDataServiceHelper.loadFromCache("cdm_intopoolrule", "id,pool", qfilter.toArray());
        // Only the keys matter here: a pool id present means some enabled rule already uses that
        // pool. Rules without a pool are dropped so the grouping key never reads a null pool.
        Map<Long, List<DynamicObject>> historyRuleMap = intoPoolRules.values().stream().filter(dyObj -> EmptyUtil.isNoEmpty(dyObj.getDynamicObject("pool")))
                .collect(Collectors.groupingBy(o -> o.getDynamicObject("pool").getLong("id")));
        List<DynamicObject> dataEntityList = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Uses the same filter as the loop below, so every poolId looked up there maps to a list
        // with at least one entry.
        Map<Long, List<DynamicObject>> nowRuleMap = dataEntityList.stream()
                .filter(o -> !o.getBoolean("enable") && EmptyUtil.isNoEmpty(o.getDynamicObject("pool")))
                .collect(Collectors.groupingBy(o -> o.getDynamicObject("pool").getLong("id")));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject pool = data.getDynamicObject("pool");
            if (!data.getBoolean("enable") && EmptyUtil.isNoEmpty(pool)) {
                Long poolId = pool.getLong("id");
                int rules = nowRuleMap.get(poolId).size();
                // Example: two rules for pool 5 in one batch give a list of size 2, so both are
                // rejected even with no stored rule on pool 5; a single rule passes only if pool 5
                // has no stored enabled rule.
                if (historyRuleMap.containsKey(poolId) || rules > 1)
                    addErrorMessage(dataEntity, ResManager.loadKDString("该票据池已经存在启用的入池规则", "IntoPoolRuleEnableValidator_0",
                            "tmc-cdm-business"));
            }
        }
    }
}
