/*
 * One attachment or invoice of a trade bill entry: file flag, url, name and type, and invoice
 * number, code, amount, date and check number, copied as they are into the bank request's file
 * info.
 */
package kd.tmc.cdm.common.bean;

/**
 * Plain holder of nine String properties whose getters and setters store and return each value
 * unchanged, so nothing is parsed, trimmed or checked on the way through; a property never set
 * stays null.
 */
public class DraftTradeAttachmentInfo {
    /**
     * The file flag is text rather than a boolean, so it keeps exactly what the JSON held and
     * reads null, not false, when the key is absent.
     */
    private String isFile;
    private String fileUrl;
    private String fileName;
    private String fileType;
    private String invcNo;
    private String invcCode;
    /**
     * The amount stays text with no number format or rounding applied, so "100.5" and "100.50" are
     * kept just as given.
     */
    private String invcAmt;
    /**
     * The date is not parsed here, so its format is whatever the stored JSON used.
     */
    private String invcDate;
    private String invcChkNo;

    public String getIsFile() {
        return isFile;
    }

    public void setIsFile(String isFile) {
        this.isFile = isFile;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getInvcNo() {
        return invcNo;
    }

    public void setInvcNo(String invcNo) {
        this.invcNo = invcNo;
    }

    public String getInvcCode() {
        return invcCode;
    }

    public void setInvcCode(String invcCode) {
        this.invcCode = invcCode;
    }

    public String getInvcAmt() {
        return invcAmt;
    }

    public void setInvcAmt(String invcAmt) {
        this.invcAmt = invcAmt;
    }

    public String getInvcDate() {
        return invcDate;
    }

    public void setInvcDate(String invcDate) {
        this.invcDate = invcDate;
    }

    public String getInvcChkNo() {
        return invcChkNo;
    }

    public void setInvcChkNo(String invcChkNo) {
        this.invcChkNo = invcChkNo;
    }
}
