// Stand-in for the base library (kd.tmc.fbp): the pay write-back flow the cash module's pay bill runs against its source bill.
package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The cash module calls saveValidate / submitValidate when a pay bill is saved or submitted, and
 * payWriteBack when it is paid or the payment is cancelled. Subclasses find the source bill and
 * say its currency, the amount it lets be paid and the amount other pay bills already hold.
 */
public abstract class AbstractPayBillWriteBackService {
    /** The field of the source bill that adds up what its pay bills have paid. */
    public static final String PAID_AMOUNT = "paidamount";

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject sourceBill);

    /** The amount the source bill lets its pay bills pay; null means no limit. */
    protected abstract BigDecimal getSourceBillPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill);

    /** What other pay bills of the source bill already hold (null counts as zero). */
    protected abstract BigDecimal getSourceBillLockPayAmount(PayBillWriteBackParam param, DynamicObject sourceBill);

    public void saveValidate(PayBillWriteBackParam param) {
        doSaveValidateExecute(param, getSourceBill(param.getPayBill()));
    }

    public void submitValidate(PayBillWriteBackParam param) {
        doSubmitValidateExecute(param, getSourceBill(param.getPayBill()));
    }

    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkSourceBill(param, sourceBill);
    }

    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject sourceBill) {
        checkSourceBill(param, sourceBill);
    }

    /** The source bill exists, has the pay bill's currency, and this amount plus the held amount stays within what it lets be paid. */
    private void checkSourceBill(PayBillWriteBackParam param, DynamicObject sourceBill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        if (sourceBill == null) {
            throw new KDBizException(String.format("付款处理单的上游业务单据（%s）不存在，请检查。", payBill.getSourceBillId()));
        }
        Long currencyId = getSourceBillCurrencyId(sourceBill);
        if (payBill.getCurrencyId() != null && currencyId != null && currencyId != 0L && !currencyId.equals(payBill.getCurrencyId())) {
            throw new KDBizException("付款处理单的“币种”与上游业务单据的币种不一致，请检查。");
        }
        BigDecimal payable = getSourceBillPayAmount(param, sourceBill);
        if (payable != null) {
            BigDecimal locked = getSourceBillLockPayAmount(param, sourceBill);
            if (locked == null) {
                locked = BigDecimal.ZERO;
            }
            if (payBill.getPayAmount().add(locked).compareTo(payable) > 0) {
                throw new KDBizException(String.format("付款处理单的付款金额%s与其他付款处理单已占用的金额%s之和超过上游业务单据的可付金额%s，请检查。",
                        payBill.getPayAmount().toPlainString(), locked.toPlainString(), payable.toPlainString()));
            }
        }
    }

    /** Adds the pay bill's amount to the source bill's paid amount, or takes it off when the payment is cancelled. */
    public void payWriteBack(PayBillWriteBackParam param, boolean cancel) {
        DynamicObject found = getSourceBill(param.getPayBill());
        if (found == null) {
            return;
        }
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(found.getPkValue(), found.getDataEntityType().getName());
        BigDecimal amount = param.getPayBill().getPayAmount();
        BigDecimal paid = sourceBill.getBigDecimal(PAID_AMOUNT);
        sourceBill.set(PAID_AMOUNT, cancel ? paid.subtract(amount) : paid.add(amount));
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});
    }
}
