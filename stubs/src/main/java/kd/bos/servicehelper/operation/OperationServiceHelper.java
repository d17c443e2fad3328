// Stand-in for the host platform (kd.bos): runs an operation on bills (ids, or DynamicObjects used as given); see kd.bos.host.Operations.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entity, Object[] idsOrBills, OperateOption option) {
        return Operations.execute(entity, operateKey, idsOrBills, option);
    }
}
