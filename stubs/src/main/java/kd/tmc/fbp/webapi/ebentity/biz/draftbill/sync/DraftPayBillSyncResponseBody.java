// Stand-in for the base library (kd.tmc.fbp): body of a payable-side sync answer
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync;

import java.util.ArrayList;
import java.util.List;

public class DraftPayBillSyncResponseBody {
    private String batchSeqId;
    private List<DraftPayBillSyncDetail> details = new ArrayList<>();

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public List<DraftPayBillSyncDetail> getDetails() { return details; }
    public void setDetails(List<DraftPayBillSyncDetail> details) { this.details = details; }
}
