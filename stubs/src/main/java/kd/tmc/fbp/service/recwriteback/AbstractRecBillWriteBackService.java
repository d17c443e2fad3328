// Stand-in for the base library (kd.tmc.fbp): the receipt write-back flow the cash module's receipt bill runs against its source bill.
package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cash module calls saveValidate / submitValidate when a receipt bill is saved or submitted,
 * and recWriteBack when the receipt is recorded. Subclasses find
 * the source bill and say its currency and the amount it lets be received.
 */
public abstract class AbstractRecBillWriteBackService {
    /** The field of the source bill that adds up what its receipt bills have received. */
    public static final String RECEIVED_AMOUNT = "receivedamount";

    protected abstract DynamicObject getSourceBill(RecBillWriteBackParam param);

    protected abstract Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill);

    public void saveValidate(RecBillWriteBackParam param) {
        doSaveValidateExecute(param, getSourceBill(param));
    }

    public void submitValidate(RecBillWriteBackParam param) {
        doSubmitValidateExecute(param, getSourceBill(param));
    }

    protected void doSaveValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        checkSourceBill(param, sourceBill);
    }

    protected void doSubmitValidateExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        checkSourceBill(param, sourceBill);
    }

    /** The source bill exists, has the receipt's currency, and the receipt amount stays within what it lets be received. */
    private void checkSourceBill(RecBillWriteBackParam param, DynamicObject sourceBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        if (sourceBill == null) {
            throw new KDBizException(String.format("收款处理单的上游业务单据（%s）不存在，请检查。", recBill.getSourceBillId()));
        }
        Long currencyId = getSourceBillCurrencyId(param, sourceBill);
        if (recBill.getCurrencyId() != null && currencyId != null && currencyId != 0L && !currencyId.equals(recBill.getCurrencyId())) {
            throw new KDBizException("收款处理单的“币种”与上游业务单据的币种不一致，请检查。");
        }
        BigDecimal receivable = getSourceBillRecAmount(param, sourceBill);
        if (receivable != null && recBill.getRecAmount().compareTo(receivable) > 0) {
            throw new KDBizException(String.format("收款处理单的收款金额%s超过上游业务单据的可收金额%s，请检查。",
                    recBill.getRecAmount().toPlainString(), receivable.toPlainString()));
        }
    }

    /** Adds the receipt's amount to the source bill's received amount. */
    public void recWriteBack(RecBillWriteBackParam param) {
        DynamicObject found = getSourceBill(param);
        if (found == null) {
            return;
        }
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(found.getPkValue(), found.getDataEntityType().getName());
        sourceBill.set(RECEIVED_AMOUNT, sourceBill.getBigDecimal(RECEIVED_AMOUNT).add(param.getRecBill().getRecAmount()));
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});
    }
}
