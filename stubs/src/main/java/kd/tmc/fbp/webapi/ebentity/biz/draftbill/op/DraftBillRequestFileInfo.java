// Stand-in for the base library (kd.tmc.fbp): one attachment or invoice file sent with a note operation
package kd.tmc.fbp.webapi.ebentity.biz.draftbill.op;

public class DraftBillRequestFileInfo {
    private String fileName;
    private String fileType;
    private String fileUrl;
    private String invcAmt;
    private String invcChkNo;
    private String invcCode;
    private String invcDate;
    private String invcNo;
    private String isFile;

    private static String str(Object o) { return o == null ? null : String.valueOf(o); }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileType() { return fileType; }
    public void setFileType(Object fileType) { this.fileType = str(fileType); }
    public String getFileUrl() { return fileUrl; }
    public void setFileUrl(String fileUrl) { this.fileUrl = fileUrl; }
    public String getInvcAmt() { return invcAmt; }
    public void setInvcAmt(Object invcAmt) { this.invcAmt = str(invcAmt); }
    public String getInvcChkNo() { return invcChkNo; }
    public void setInvcChkNo(Object invcChkNo) { this.invcChkNo = str(invcChkNo); }
    public String getInvcCode() { return invcCode; }
    public void setInvcCode(Object invcCode) { this.invcCode = str(invcCode); }
    public String getInvcDate() { return invcDate; }
    public void setInvcDate(Object invcDate) { this.invcDate = str(invcDate); }
    public String getInvcNo() { return invcNo; }
    public void setInvcNo(Object invcNo) { this.invcNo = str(invcNo); }
    public String getIsFile() { return isFile; }
    public void setIsFile(String isFile) { this.isFile = isFile; }
}
