// Stand-in for the host platform (kd.bos): base of operation services; the operation runner calls the phases in order.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractOperationServicePlugIn {
    protected OperationResult operationResult;
    private OperateOption option;
    private String entityKey;
    private String operateKey;

    /** Called by the runner before the phases. */
    public void initialize(String entityKey, String operateKey, OperateOption option, OperationResult result) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.operationResult = result;
    }

    public OperateOption getOption() { return option; }
    public OperationResult getOperationResult() { return operationResult; }
    public String getEntityKey() { return entityKey; }
    public String getOperateKey() { return operateKey; }

    public void onPreparePropertys(List<String> fieldKeys) {
    }

    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
    }

    public void beginOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void endOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
    }

    public void onReturnOperation(IOperationResult result) {
    }
}
