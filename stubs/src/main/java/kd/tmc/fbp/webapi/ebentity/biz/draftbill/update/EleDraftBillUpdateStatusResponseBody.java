// Stand-in for the base library (kd.tmc.fbp): body of an EB status correction answer
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.update;

import java.util.ArrayList;
import java.util.List;

public class EleDraftBillUpdateStatusResponseBody {
    private List<EleDraftBillUpdateStatusDetail> details = new ArrayList<>();

    public List<EleDraftBillUpdateStatusDetail> getDetails() { return details; }
    public void setDetails(List<EleDraftBillUpdateStatusDetail> details) { this.details = details; }
}
