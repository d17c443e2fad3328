/*
 * Before a bill pool is enabled, checks that none of its companies already belongs to another
 * enabled pool of the same type. A pool's companies are its header company plus each member row's
 * e_company, and for bank pools only pools of the same bank count. Only a pool whose current
 * enable value equals the disabled value is checked. Each conflicting pool yields its own error
 * naming the shared companies.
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

public class BillPoolEnableValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("type");
        selector.add("bank");
        selector.add("company");
        selector.add("entryentity");
        selector.add("e_company");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        if (extendedDataEntities.length > 1) {
            // Batches are refused with an exception for the whole operation, so only one pool is
            // checked per call.
            throw new KDBizException(ResManager.loadKDString("不支持批量操作。", "BillPoolEnableValidator_0", "tmc-cdm-business", new Object[0]) );
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject billPool = extendedDataEntity.getDataEntity();
            if (Objects.equals(billPool.get("enable"), BaseEnableEnum.DISABLE.getValue())){
                checkByType(extendedDataEntity, getQFilters(billPool));
            }
        }
    }

    /**
     * 生成查询条件
     */
    private QFilter[] getQFilters(DynamicObject billPool) {
        // Matches enabled pools of the same type; bank pools are also narrowed to the same bank.
        // No id filter is added here.
        QFilter enableFilter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        QFilter typeFilter = new QFilter("type", "=", billPool.get("type"));
        QFilter qFilters = enableFilter.and(typeFilter);
        if (Objects.equals(billPool.get("type"), BillPoolTypeEnum.BANK.getValue())){
            qFilters.and(new QFilter("bank", "=", billPool.getDynamicObject("bank").getPkValue()));
        }
        return qFilters.toArray();
    }

    /**
     * 校验规则
     */
    private void checkByType(ExtendedDataEntity extendedDataEntity, QFilter[] qFilters) {
        // Loads only the fields that getCompanySet and buildErrorMessage read. The map is keyed by
        // primary key, and only its values are used.
        Map<Object, DynamicObject> billPools = BusinessDataServiceHelper.loadFromCache(
                "cdm_billpool",
                String.join(",", "name", "company", "entryentity.e_company"),
                qFilters);
        DynamicObject billPool = extendedDataEntity.getDataEntity();
        Set<DynamicObject> currSaveBillCompanySet = getCompanySet(billPool);
        for (DynamicObject innerBillPool : billPools.values()) {
            Set<DynamicObject> billCompanySet = getCompanySet(innerBillPool);
            // For example, this pool's companies {A, B} against pool X's {B, C} give {B}, and one
            // error for X naming B.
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
            // Appends one sentence per shared company with no separator, so two shared companies
            // give two sentences run together in a single message.
            sb.append(String.format(
                    ResManager.loadKDString("票据池“%1$s”已经存在“%2$s”，不能启用。", "BillPoolEnableValidator_1", "tmc-cdm-business", new Object[0]),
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
                // Matches by primary key, because the two sets hold separately loaded objects. The
                // element kept is the other pool's company, whose name the message shows.
                if (Objects.equals(currSaveCompany.getPkValue(), billCompany.getPkValue())){
                    set.add(billCompany);
                }
            }
        }
        return set;
    }

    private Set<DynamicObject> getCompanySet(DynamicObject innerBillPool) {
        DynamicObjectCollection entry = innerBillPool.getDynamicObjectCollection("entryentity");
        Set<DynamicObject> companySet = entry.stream()
                .map(e -> e.getDynamicObject("e_company"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // The header company joins the member companies, so a conflict is found even when the
        // shared company appears only as a header company.
        companySet.add(innerBillPool.getDynamicObject("company"));
        return companySet;
    }
}
