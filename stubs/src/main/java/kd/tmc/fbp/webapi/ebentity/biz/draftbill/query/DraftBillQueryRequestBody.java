// Stand-in for the base library (kd.tmc.fbp): body of a note query request
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.query;

public class DraftBillQueryRequestBody {
    private String draftType;
    private String endDueDate;
    private String endIssueDate;
    private String grdBag;
    private String isNewECDS;
    private String noteNo;
    private String pageNum;
    private String startDueDate;
    private String startIssueDate;
    private String subRange;
    private String tranType;

    public String getDraftType() { return draftType; }
    public void setDraftType(String draftType) { this.draftType = draftType; }
    public String getEndDueDate() { return endDueDate; }
    public void setEndDueDate(String endDueDate) { this.endDueDate = endDueDate; }
    public String getEndIssueDate() { return endIssueDate; }
    public void setEndIssueDate(String endIssueDate) { this.endIssueDate = endIssueDate; }
    public String getGrdBag() { return grdBag; }
    public void setGrdBag(String grdBag) { this.grdBag = grdBag; }
    public String getIsNewECDS() { return isNewECDS; }
    public void setIsNewECDS(String isNewECDS) { this.isNewECDS = isNewECDS; }
    public String getNoteNo() { return noteNo; }
    public void setNoteNo(String noteNo) { this.noteNo = noteNo; }
    public String getPageNum() { return pageNum; }
    public void setPageNum(String pageNum) { this.pageNum = pageNum; }
    public String getStartDueDate() { return startDueDate; }
    public void setStartDueDate(String startDueDate) { this.startDueDate = startDueDate; }
    public String getStartIssueDate() { return startIssueDate; }
    public void setStartIssueDate(String startIssueDate) { this.startIssueDate = startIssueDate; }
    public String getSubRange() { return subRange; }
    public void setSubRange(String subRange) { this.subRange = subRange; }
    public String getTranType() { return tranType; }
    public void setTranType(String tranType) { this.tranType = tranType; }
}
