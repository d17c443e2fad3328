// Stand-in for the base library (kd.tmc.fbp): header of a bank-enterprise gateway request (what to do, for which account)
package kd.tmc.fbp.webapi.ebentity;

public class EBHeader {
    private String bizType;
    private String subBizType;
    private String operationName;
    private String acctNo;
    private String acctName;
    private String currency;

    public String getBizType() { return bizType; }
    public void setBizType(String bizType) { this.bizType = bizType; }
    public String getSubBizType() { return subBizType; }
    public void setSubBizType(String subBizType) { this.subBizType = subBizType; }
    public String getOperationName() { return operationName; }
    public void setOperationName(String operationName) { this.operationName = operationName; }
    public String getAcctNo() { return acctNo; }
    public void setAcctNo(String acctNo) { this.acctNo = acctNo; }
    public String getAcctName() { return acctName; }
    public void setAcctName(String acctName) { this.acctName = acctName; }
    public String getCurrency() { return currency; }
    public void setCurrency(String currency) { this.currency = currency; }
}
