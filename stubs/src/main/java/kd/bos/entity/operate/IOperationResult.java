// Stand-in for the host platform (kd.bos): the result an operation service sees in onReturnOperation.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {
    void addErrorInfo(OperateErrorInfo errorInfo);
}
