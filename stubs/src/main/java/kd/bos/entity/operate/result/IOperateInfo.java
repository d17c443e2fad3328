// Stand-in for the host platform (kd.bos): one message of an operation result.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getErrorCode();

    ErrorLevel getLevel();
}
