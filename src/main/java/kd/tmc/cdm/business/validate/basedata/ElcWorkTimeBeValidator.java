/*
 * Blocks the operation for any record whose company gets an error message from
 * EleBillCommonHelper.isCorrectTimeToEB. The distinct company ids of the whole batch are gathered
 * first, so the helper is called once. Each record is then matched back to its company's message,
 * which the helper returns keyed by organization id.
 */
package kd.tmc.cdm.business.validate.basedata;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ElcWorkTimeBeValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list instead of replacing it, so "company" is loaded along
        // with whatever the base validator selects.
        List<String> selector = super.getSelector();
        selector.add("company");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Records with no company are left out, and the set drops repeats, so ten bills of one
        // company send a single id.
        Set<Long> companyIds = Arrays.stream(dataEntitys).filter(s -> EmptyUtil.isNoEmpty(s.getDataEntity().getDynamicObject("company"))).
                map(s -> s.getDataEntity().getDynamicObject("company").getLong("id")).collect(Collectors.toSet());

        // 返回结果为：key -> 组织ID，value -> 错误消息
        Map<Long, String> correctTimeToEB;

        correctTimeToEB = EleBillCommonHelper.isCorrectTimeToEB(companyIds);

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject payableBill = dataEntity.getDataEntity();
            DynamicObject company = payableBill.getDynamicObject("company");
            if (EmptyUtil.isNoEmpty(company)) {
                String message = correctTimeToEB.get(company.getLong("id"));
                // A missing or empty message for the company means the record passes.
                if (EmptyUtil.isNoEmpty(message)){
                    this.addErrorMessage(dataEntity, message);
                }
            }
        }
    }
}
