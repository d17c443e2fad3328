/*
 * Recomputes an allocation bill's sucamount as the sum of e_subbillamt over entries whose
 * e_transoptionstatus equals the success value. With no successful rows the sum is zero. For
 * example, successful rows of 30 and 20 plus one failed row of 50 give 50.
 */
package kd.tmc.cdm.business.opservice.allocation.scheduling;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;

/**
 * 表头的相关计算
 *
 */
public class CalculationHeadService {

    /**
     * Only the static method is used; no instances are made.
     */
    private CalculationHeadService() {
    }

    public static void fillHeader(DynamicObject transferBill, List<Long> entryIdList) {
        //获取分录列表
        DynamicObjectCollection entryEntity = transferBill.getDynamicObjectCollection("entryentity");
        BigDecimal succeedAmount = BigDecimal.ZERO;
        for (DynamicObject row : entryEntity) {
            //如果操作状态为成功，成功金额加上分录的子票金额
            if (TransBillOpStatusEnum.SUCCESS.getValue().equals(row.getString("e_transoptionstatus"))) {
                succeedAmount = succeedAmount.add(row.getBigDecimal("e_subbillamt"));
            }
        }
        transferBill.set("sucamount", succeedAmount);
    }
}
