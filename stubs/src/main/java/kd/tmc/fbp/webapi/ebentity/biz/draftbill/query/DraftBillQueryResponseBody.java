// Stand-in for the base library (kd.tmc.fbp): body of a note query answer (one page)
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

import java.util.ArrayList;
import java.util.List;

public class DraftBillQueryResponseBody {
    private String concurrent;
    private String keepFlag;
    private String totalPage;
    private List<DraftBillInfo> details = new ArrayList<>();

    public String getConcurrent() { return concurrent; }
    public void setConcurrent(String concurrent) { this.concurrent = concurrent; }
    public String getKeepFlag() { return keepFlag; }
    public void setKeepFlag(String keepFlag) { this.keepFlag = keepFlag; }
    public String getTotalPage() { return totalPage; }
    public void setTotalPage(String totalPage) { this.totalPage = totalPage; }
    public List<DraftBillInfo> getDetails() { return details; }
    public void setDetails(List<DraftBillInfo> details) { this.details = details; }
}
