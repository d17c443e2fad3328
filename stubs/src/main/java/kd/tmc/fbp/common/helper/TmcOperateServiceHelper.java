// Stand-in for the base library (kd.tmc.fbp): runs host operations; execOperate throws the decoded errors of a failed run, the other two return the result.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {
    /** pksOrBills: ids, or the bills themselves (a DynamicObject[]), which the operation then runs on. */
    public static OperationResult execOperate(String operateKey, String entity, Object[] pksOrBills, OperateOption option) {
        OperationResult result = executeOperate(operateKey, entity, pksOrBills, option);
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] pksOrBills, OperateOption option) {
        return executeOperate(operateKey, entity, pksOrBills, option);
    }

    public static OperationResult executeOperate(String operateKey, String entity, Object[] pksOrBills, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entity, pksOrBills, option == null ? OperateOption.create() : option);
    }

    /** The messages of all errors and validation results joined by "; ", else the result's message, else "". */
    public static String decodeErrorMsg(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getMessage() != null && !info.getMessage().isEmpty()) {
                messages.add(info.getMessage());
            }
        }
        if (messages.isEmpty() && result.getMessage() != null) {
            messages.add(result.getMessage());
        }
        return String.join("; ", messages);
    }
}
