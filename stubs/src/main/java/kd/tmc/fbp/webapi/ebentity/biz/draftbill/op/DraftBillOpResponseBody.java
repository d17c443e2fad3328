// Stand-in for the base library (kd.tmc.fbp): body of a batch note operation answer
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

import java.util.ArrayList;
import java.util.List;

public class DraftBillOpResponseBody {
    private List<DraftRecBillNoteDetail> details = new ArrayList<>();

    public List<DraftRecBillNoteDetail> getDetails() { return details; }
    public void setDetails(List<DraftRecBillNoteDetail> details) { this.details = details; }
}
