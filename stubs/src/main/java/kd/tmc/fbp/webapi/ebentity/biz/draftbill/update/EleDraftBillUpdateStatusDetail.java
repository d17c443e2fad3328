// Stand-in for the base library (kd.tmc.fbp): one detail of a manual EB status correction
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.update;

public class EleDraftBillUpdateStatusDetail {
    private String batchSeqID;
    private String detailSeqID;
    private String ebStatus;
    private String ebStatusMsg;
    private String operator;
    private String updateReason;
    private String updateStatus;
    private int modifyStatus;

    public String getBatchSeqID() { return batchSeqID; }
    public void setBatchSeqID(String batchSeqID) { this.batchSeqID = batchSeqID; }
    public String getDetailSeqID() { return detailSeqID; }
    public void setDetailSeqID(String detailSeqID) { this.detailSeqID = detailSeqID; }
    public String getEbStatus() { return ebStatus; }
    public void setEbStatus(String ebStatus) { this.ebStatus = ebStatus; }
    public String getEbStatusMsg() { return ebStatusMsg; }
    public void setEbStatusMsg(String ebStatusMsg) { this.ebStatusMsg = ebStatusMsg; }
    public String getOperator() { return operator; }
    public void setOperator(String operator) { this.operator = operator; }
    public String getUpdateReason() { return updateReason; }
    public void setUpdateReason(String updateReason) { this.updateReason = updateReason; }
    public String getUpdateStatus() { return updateStatus; }
    public void setUpdateStatus(String updateStatus) { this.updateStatus = updateStatus; }
    public int getModifyStatus() { return modifyStatus; }
    public void setModifyStatus(int modifyStatus) { this.modifyStatus = modifyStatus; }
}
