// Stand-in for the host platform (kd.bos): what an operation reports (success, message, pks, bill numbers, errors).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult implements IOperationResult {
    private boolean success = true;
    private String message;
    private List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    /** The host shows the count; nothing here reads it. */
    public void setBillCount(int billCount) { }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<Object> successPkIds) { this.successPkIds = successPkIds; }
    /** pk -> bill number of the bills the operation went through. */
    public Map<Object, String> getBillNos() { return billNos; }
    public List<OperateErrorInfo> getAllErrorInfo() { return allErrorInfo; }
    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) { this.allErrorInfo = allErrorInfo; }
    public ValidateResultCollection getValidateResult() { return validateResult; }
    public boolean isNeedSign() { return false; }

    /** Adds an error; an error (not a warning) fails the operation and takes its bill out of the success pks. */
    @Override
    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
        if (errorInfo.getLevel() != ErrorLevel.Warning) {
            success = false;
            successPkIds.remove(errorInfo.getPkValue());
        }
    }

    /** The operation errors followed by the validation messages. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        for (ValidateResult r : validateResult.getValidateErrors()) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }
}
