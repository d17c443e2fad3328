// Stand-in for the base library (kd.tmc.fbp): body of a batch note operation request
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

import java.util.ArrayList;
import java.util.List;

public class DraftBillOpRequestBody {
    private String batchSeqId;
    private String totalAmount;
    private int totalCount;
    private List<DraftRecBillNoteDetail> details = new ArrayList<>();

    public String getBatchSeqId() { return batchSeqId; }
    public void setBatchSeqId(String batchSeqId) { this.batchSeqId = batchSeqId; }
    public String getTotalAmount() { return totalAmount; }
    public void setTotalAmount(String totalAmount) { this.totalAmount = totalAmount; }
    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    public List<DraftRecBillNoteDetail> getDetails() { return details; }
    public void setDetails(List<DraftRecBillNoteDetail> details) { this.details = details; }
}
