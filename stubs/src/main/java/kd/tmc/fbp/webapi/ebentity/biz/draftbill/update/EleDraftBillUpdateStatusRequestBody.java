// Stand-in for the base library (kd.tmc.fbp): body of an EB status correction request
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.update;

import java.util.ArrayList;
import java.util.List;

public class EleDraftBillUpdateStatusRequestBody {
    private int totalCount;
    private List<EleDraftBillUpdateStatusDetail> details = new ArrayList<>();

    public int getTotalCount() { return totalCount; }
    public void setTotalCount(int totalCount) { this.totalCount = totalCount; }
    public List<EleDraftBillUpdateStatusDetail> getDetails() { return details; }
    public void setDetails(List<EleDraftBillUpdateStatusDetail> details) { this.details = details; }
}
