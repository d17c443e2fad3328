/*
 * Builds the shared query filters used when a trade bill picks draft bills. Currency, company and
 * draft type are matched only when the form has them set, and the draft must always be audited and
 * outside any bill pool. Subclasses supply their own list through the abstract method and can
 * start from this common one.
 */
package kd.tmc.cdm.business.abstracts.tradebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public abstract class AbstractDraftTrade {

    // 获取业务单据选择汇票单据时的查询过滤条件
    public abstract List<QFilter> getDraftQFilters(IDataModel dataModel);

    public List<QFilter> getCommonSelectDraftQFilters(IDataModel model) {
        DynamicObject data = model.getDataEntity(true);
        List<QFilter> qFilters = new ArrayList<>(10);

        // 币别
        DynamicObject currency = data.getDynamicObject("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            qFilters.add(new QFilter("currency", "=", currency.getPkValue()));
        }
        // 公司
        DynamicObject company = data.getDynamicObject("company");
        if (EmptyUtil.isNoEmpty(company)) {
            qFilters.add(new QFilter("company", "in", company.getPkValue()));
        }

        // 票据类型
        DynamicObject draftType = data.getDynamicObject("drafttype");
        if (EmptyUtil.isNoEmpty(draftType)) {
            qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
        }

        // 查询条件：已经审核的 不在票据池中的
        qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // A null pool and a pool id of 0 both count as not pooled, so the two conditions are
        // joined with OR inside one filter.
        qFilters.add(new QFilter("billpool", "is null", null).or(new QFilter("billpool", "=", 0)));

        return qFilters;
    }

}
