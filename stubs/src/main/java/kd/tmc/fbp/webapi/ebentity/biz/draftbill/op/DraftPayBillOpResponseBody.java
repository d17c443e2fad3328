// Stand-in for the base library (kd.tmc.fbp): body of a batch note operation answer
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

import java.util.ArrayList;
import java.util.List;

public class DraftPayBillOpResponseBody {
    private List<DraftPayBillNoteDetail> details = new ArrayList<>();

    public List<DraftPayBillNoteDetail> getDetails() { return details; }
    public void setDetails(List<DraftPayBillNoteDetail> details) { this.details = details; }
}
