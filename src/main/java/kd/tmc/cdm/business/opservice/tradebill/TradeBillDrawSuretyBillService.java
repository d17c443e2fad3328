/*
 * Updates surety contract debt status for drafts settled by payoff trade bills. process gathers
 * draft ids from the entries of PAYOFF bills, and updateSuretyBillStatus keeps those recorded as
 * cdm_payablebill debts on fbd_suretybill entries. updateSuretyStatus then sends one
 * updateDebtStatus call per draft to the fbd suretyService.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.model.surety.SuretyDebtEntryStatusInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单-更新担保合同债务状态
 */
public class TradeBillDrawSuretyBillService extends AbstractTmcBizOppService {
    
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Long> draftBillIds = new HashSet<>();
        for (DynamicObject data : dataEntities) {
            boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(data.getString("tradetype"));
            if (isPayOff) {
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                // Entries with an empty draftbill are skipped, and the shared set collapses drafts
                // that repeat across bills.
                Set<Long> billIds = entrys.stream().filter(o -> EmptyUtil.isNoEmpty(o.getDynamicObject("draftbill")))
                        .map(o -> o.getDynamicObject("draftbill").getLong("id"))
                        .collect(Collectors.toSet());
                draftBillIds.addAll(billIds);
            }
        }
        updateSuretyBillStatus(draftBillIds);
    }

    /**
     * 根据票据id查询关联的担保合同，并更新其债务状态
     * @param draftBillIds 票据ids
     */
    private void updateSuretyBillStatus(Set<Long> draftBillIds) {

        // Empty input returns before any query is made.
        if(EmptyUtil.isEmpty(draftBillIds)){
            return;
        }
        // 查询票据关联的担保合同分录
        QFilter qFilter = new QFilter("entry.debtbillid", "in", draftBillIds)
                .and("entry.debttype", "=", "cdm_payablebill");
        DynamicObjectCollection suretyBills = QueryServiceHelper.query("fbd_suretybill",
                "entry.debtbillid debtbillid", new QFilter[]{qFilter});
        // Narrows the set to ids actually found on surety entries, without duplicates. With input
        // {1,2,3} and entries for 2, 2 and 3, drafts 2 and 3 are updated once each and 1 is
        // dropped.
        draftBillIds = suretyBills.stream().map(o -> o.getLong("debtbillid")).collect(Collectors.toSet());
        for (Long draftBillId : draftBillIds) {
            updateSuretyStatus(draftBillId);
        }
    }

    /**
     * 更新担保合同分录状态
     */
    private void updateSuretyStatus(Long billId) {
        // Builds one request per draft and sends it with a separate remote call; the call's result
        // is not read.
        SuretyDebtEntryStatusInfo param = new SuretyDebtEntryStatusInfo();
        param.setId(billId);
        param.setEntityName("cdm_payablebill");
        // 签收保存时为已付款，否则为已登记
        String operate = (String) getOperationVariable().get("operate");
        param.setBizStatus(
                "drawbillsave".equals(operate) ? DraftBillStatusEnum.PAYOFFED.getValue()
                        : DraftBillStatusEnum.REGISTERED.getValue());
        // 调用公共方法进行更新以及业务操作
        DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "updateDebtStatus", new Object[]{param});
    }
}
