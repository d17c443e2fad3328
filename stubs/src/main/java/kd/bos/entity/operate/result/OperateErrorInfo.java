// Stand-in for the host platform (kd.bos): an error (or warning) of one bill in an operation result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {
    private String errorCode = "";
    private ErrorLevel level = ErrorLevel.Error;
    private Object pkValue;
    private String title;
    private String message;

    public OperateErrorInfo() {
    }

    /** errorCode, level, the bill's pk and a title (callers give the entity name). */
    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, String title) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.title = title;
    }

    public String getErrorCode() { return errorCode; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public ErrorLevel getLevel() { return level; }
    public void setLevel(ErrorLevel level) { this.level = level; }
    public Object getPkValue() { return pkValue; }
    public void setPkValue(Object pkValue) { this.pkValue = pkValue; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    @Override
    public String toString() {
        return level + " " + (title == null ? "" : title + " ") + pkValue + ": " + message;
    }
}
