// Stand-in for the base library (kd.tmc.fbp): body of a batch state (sync) request
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

public class DraftBillSyncRequestBody {
    private String batchSeqId;
    private String reserved1;

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public String getReserved1() { return reserved1; }
    public void setReserved1(String reserved1) { this.reserved1 = reserved1; }
}
