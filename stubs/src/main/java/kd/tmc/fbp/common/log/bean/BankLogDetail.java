// Stand-in for the base library (kd.tmc.fbp): one bill line of a bank-enterprise log.
package kd.tmc.fbp.common.log.bean;

import java.math.BigDecimal;

public class BankLogDetail {
    private long acctBankId;
    private Object billId;
    private Object billNumber;
    private Long billOrgId;
    private String billType;
    private BigDecimal payAmt;
    private Long payBillId;

    public long getAcctBankId() { return acctBankId; }
    public void setAcctBankId(long acctBankId) { this.acctBankId = acctBankId; }
    public Object getBillId() { return billId; }
    public void setBillId(Object billId) { this.billId = billId; }
    public Object getBillNumber() { return billNumber; }
    public void setBillNumber(Object billNumber) { this.billNumber = billNumber; }
    public Long getBillOrgId() { return billOrgId; }
    public void setBillOrgId(Long billOrgId) { this.billOrgId = billOrgId; }
    public String getBillType() { return billType; }
    public void setBillType(String billType) { this.billType = billType; }
    public BigDecimal getPayAmt() { return payAmt; }

    public void setPayAmt(Object payAmt) {
        this.payAmt = payAmt == null ? null : payAmt instanceof BigDecimal ? (BigDecimal) payAmt : new BigDecimal(payAmt.toString());
    }

    public Long getPayBillId() { return payBillId; }
    public void setPayBillId(Long payBillId) { this.payBillId = payBillId; }
}
