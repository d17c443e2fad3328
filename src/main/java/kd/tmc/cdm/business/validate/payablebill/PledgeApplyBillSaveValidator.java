/*
 * Checks on save that every split sub-package amount in the entrys collection lies between 0.01
 * and the header amount. At most one message is added per bill, at the first row that breaks the
 * range.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class PledgeApplyBillSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Lower bound of the allowed row amount; equal values pass because the test below uses strict
     * comparisons.
     */
    private static final BigDecimal STANDARAMOUNT =  new BigDecimal("0.01");
    @Override
    public List<String> getSelector() {
        // Uses the base selector unchanged; validate reads entrys, billamt and amount.
        return super.getSelector();
    }

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject pledgeDynamicObject = data.getDataEntity();
            DynamicObjectCollection entrys =
                    pledgeDynamicObject.getDynamicObjectCollection("entrys");
            BigDecimal amount = pledgeDynamicObject.getBigDecimal("amount");
            // A bill with a missing or empty entrys collection gets no check.
            if (EmptyUtil.isNoEmpty(entrys)) {
                for (DynamicObject dynamicObject : entrys) {
                    BigDecimal billAmt = dynamicObject.getBigDecimal("billamt");
                    if (EmptyUtil.isNoEmpty(billAmt)) {
                        // Allowed range is 0.01 ≤ billamt ≤ amount; with amount 100, the values
                        // 0.01 and 100 pass, while 0.005 and 100.01 fail.
                        if (STANDARAMOUNT.compareTo(billAmt) > 0 || amount.compareTo(billAmt) < 0) {
                            validateSplitAmount(data, amount);
                            // The loop stops at the first bad row, so a bill gets one message
                            // however many rows are out of range.
                            break;
                        }
                    }else{
                        // A row whose billamt EmptyUtil reports as empty is treated as out of
                        // range.
                        validateSplitAmount(data,amount);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Formats the header amount into the message as the upper bound of the allowed range.
     */
    private void validateSplitAmount(ExtendedDataEntity data, BigDecimal amount) {
        addMessage(data, String.format(ResManager.loadKDString("子票包金额修改范围在 0.01 ~ %s之间。",
                "TradeBillTplEdit_29", "tmc-cdm-formplugin"), amount));
    }
}
