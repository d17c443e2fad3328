/*
 * Save check for discount application bills. It applies only when the bill has entry rows. At
 * least one inquiry row must then be marked selected, and each entry's billamt must lie between
 * 0.01 and the bill's amount. Each bill gets at most one message: either the missing quote or the
 * first out-of-range amount.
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

/**
 *描述：贴现申请单保存校验.
 **/
public class DiscountApplyBillSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Lower bound of the allowed split amount. The upper bound is the bill's own amount.
     */
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");

    @Override
    public List<String> getSelector() {
        // No extra fields beyond those the parent requests.
        return super.getSelector();
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject discountApplyBill = data.getDataEntity();
            DynamicObjectCollection entrys = discountApplyBill.getDynamicObjectCollection("entrys");
            DynamicObjectCollection inquiryentrys = discountApplyBill.getDynamicObjectCollection("inquiryentrys");
            BigDecimal amount = discountApplyBill.getBigDecimal("amount");
            // A bill with no entry rows skips every check, including the quote selection.
            if (EmptyUtil.isNoEmpty(entrys)) {
                boolean isSelect = false;
                for (DynamicObject dynamicObject : inquiryentrys) {
                    if (dynamicObject.getBoolean("isselect")) {
                        isSelect = true;
                        break;
                    }
                }
                // continue skips the amount checks, so a missing quote and a bad amount are never
                // reported together.
                if (!isSelect) {
                    addMessage(data, ResManager.loadKDString("请在询价信息内选择一个报价选择。", "CdmBizResource_164", "tmc-cdm-common"));
                    continue;
                }
                for (DynamicObject dynamicObject : entrys) {
                    BigDecimal billAmt = dynamicObject.getBigDecimal("billamt");
                    if (EmptyUtil.isNoEmpty(billAmt)) {
                        // Both bounds are inclusive. Example with amount 100: billamt 0.005 or 150
                        // fails, while 0.01 and 100 pass. The break stops after the first failing
                        // row, so only one message is added.
                        if (STANDARAMOUNT.compareTo(billAmt) > 0 || amount.compareTo(billAmt) < 0) {
                            validateSplitAmount(data, amount);
                            break;
                        }
                    } else {
                        // A billamt that EmptyUtil reports as empty is treated as out of range and
                        // gets the same message.
                        validateSplitAmount(data, amount);
                        break;
                    }
                }
            }
        }
    }

    private void validateSplitAmount(ExtendedDataEntity data, BigDecimal amount) {
        // The amount is formatted into the message as the upper limit of the range.
        addMessage(data, String.format(ResManager.loadKDString("子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin"), amount));
    }


}
