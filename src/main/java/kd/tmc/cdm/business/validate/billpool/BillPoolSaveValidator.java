/*
 * Checks a bill pool before save. It must have at least one member row with a company, and its
 * name must not belong to a different pool. None of its companies, the header company plus the
 * member rows, may already sit in another enabled pool of the same type; for bank pools, only
 * pools of the same bank count. Missing members abort the whole batch with an exception. Name and
 * company conflicts are added as per-record errors, so every record is still examined.
 */
package kd.tmc.cdm.business.validate.billpool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillPoolTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保存票据池的校验器
 */
public class BillPoolSaveValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Selects the member rows, their company and the header fields; the code below also reads
        // name, type and bank.
        List<String> selector = new ArrayList<>();
        selector.add("entryentity");
        selector.add("entryentity.e_company");
        selector.add("number");
        selector.add("company");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject billPool = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntity = billPool.getDynamicObjectCollection("entryentity");
            // An empty member list and a list whose rows all lack a company get the same message.
            // For example, three rows with a blank company filter down to an empty list and fail
            // the second check.
            if (CollectionUtils.isEmpty(entryEntity)){
                throw new KDBizException(ResManager.loadKDString("池成员列表至少有一个池成员。","BillPoolSaveValidator_0", "tmc-cdm-business", new Object[0]));
            }
            List<DynamicObject> entrys = entryEntity.stream().filter(e -> EmptyUtil.isNoEmpty(e.getDynamicObject("e_company"))).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(entrys)){
                throw new KDBizException(ResManager.loadKDString("池成员列表至少有一个池成员。", "BillPoolSaveValidator_0", "tmc-cdm-business", new Object[0]));
            }
            // Looks up a pool by the name in the current locale. A match with the same primary key
            // is the record itself and is not an error, so resaving an unchanged pool passes.
            DynamicObject billPoolByName = BusinessDataServiceHelper.loadSingleFromCache("cdm_billpool",
                    new QFilter("name", "=", billPool.getLocaleString("name").getLocaleValue()).toArray());
            if (billPoolByName != null && !Objects.equals(billPool.getPkValue(), billPoolByName.getPkValue())){
                this.addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("已经存在名称为“%s”的票据池。", "BillPoolSaveValidator_1", "tmc-cdm-business", new Object[0]),
                        billPool.get("name")));
            }
            checkByType(extendedDataEntity, getQFilters(billPool));
        }
    }

    /**
     * 生成查询条件
     */
    private QFilter[] getQFilters(DynamicObject billPool) {
        QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        QFilter typeFilter = new QFilter("type", "=", billPool.get("type"));
        // Keeps the pool being saved out of the search, so its own stored members are not reported
        // as conflicts with itself.
        QFilter idFilter = new QFilter("id", "!=", billPool.getPkValue());
        QFilter qFilters = enableFilter.and(typeFilter).and(idFilter);
        if (Objects.equals(billPool.get("type"), BillPoolTypeEnum.BANK.getValue())){
            // Bank pools clash only with pools of the same bank, while other types clash with any
            // enabled pool of that type.
            qFilters.and(new QFilter("bank", "=", billPool.getDynamicObject("bank").getPkValue()));
        }
        return qFilters.toArray();
    }

    /**
     * 校验规则
     */
    private void checkByType(ExtendedDataEntity extendedDataEntity, QFilter[] qFilters) {
        // Each returned pool is compared on its own, so a company shared with two other pools
        // produces two errors.
        Map<Object, DynamicObject> billPools = BusinessDataServiceHelper.loadFromCache(
                "cdm_billpool",
                String.join(",", "name", "company", "entryentity.e_company"),
                qFilters);
        DynamicObject billPool = extendedDataEntity.getDataEntity();
        Set<DynamicObject> currSaveBillCompanySet = getCompanySet(billPool);
        for (DynamicObject innerBillPool : billPools.values()) {
            Set<DynamicObject> billCompanySet = getCompanySet(innerBillPool);
            Set<DynamicObject> intersectCompanySet = intersect(currSaveBillCompanySet, billCompanySet);
            if (!CollectionUtils.isEmpty(intersectCompanySet)){
                this.addErrorMessage(extendedDataEntity, buildErrorMessage(innerBillPool, intersectCompanySet));
            }
        }
    }

    /**
     * 生成提示信息
     */
    private String buildErrorMessage(DynamicObject innerBillPool, Set<DynamicObject> intersectCompanySet) {
        StringBuilder sb = new StringBuilder();
        for (DynamicObject company : intersectCompanySet) {
            // Appends one sentence per shared company with no separator, so the error lists them
            // back to back.
            sb.append(String.format(
                    ResManager.loadKDString("票据池“%1$s”已经存在“%2$s”，不能重复维护。", "BillPoolSaveValidator_2", "tmc-cdm-business", new Object[0]),
                    innerBillPool.get("name"),
                    company.get("name")));
        }
        return sb.toString();
    }

    /**
     * 取两个集合的交集
     */
    private Set<DynamicObject> intersect(Set<DynamicObject> currSaveBillCompanySet, Set<DynamicObject> billCompanySet) {
        Set<DynamicObject> set = new HashSet<>();
        for (DynamicObject currSaveCompany : currSaveBillCompanySet) {
            for (DynamicObject billCompany : billCompanySet) {
                // Compares primary keys because the two sets hold separately loaded objects; the
                // element kept is the other pool's company.
                if (Objects.equals(currSaveCompany.getPkValue(), billCompany.getPkValue())){
                    set.add(billCompany);
                }
            }
        }
        return set;
    }

    /**
     * 取票据池的资金组织集合
     */
    private Set<DynamicObject> getCompanySet(DynamicObject innerBillPool) {
        DynamicObjectCollection entry = innerBillPool.getDynamicObjectCollection("entryentity");
        Set<DynamicObject> companySet = entry.stream()
                .map(e -> e.getDynamicObject("e_company"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The header company is added to the member companies, so it also takes part in the
        // overlap check.
        companySet.add(innerBillPool.getDynamicObject("company"));
        return companySet;
    }
}
