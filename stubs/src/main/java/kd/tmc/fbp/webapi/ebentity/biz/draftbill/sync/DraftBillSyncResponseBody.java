// Stand-in for the base library (kd.tmc.fbp): body of a receivable-side sync answer
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

import java.util.ArrayList;
import java.util.List;

public class DraftBillSyncResponseBody {
    private String batchSeqId;
    private List<DraftBillSyncDetail> details = new ArrayList<>();

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public List<DraftBillSyncDetail> getDetails() { return details; }
    public void setDetails(List<DraftBillSyncDetail> details) { this.details = details; }
}
