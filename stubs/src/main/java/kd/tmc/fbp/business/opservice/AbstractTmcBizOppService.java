// Stand-in for the base library (kd.tmc.fbp): bridges the host's operation phases to the TMC service hooks.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDException;

/**
 * beforeExecuteOperationTransaction -> beforeProcess, beginOperationTransaction -> process (before the
 * built-in save/submit/audit...), endOperationTransaction -> beforeCommit, afterExecuteOperationTransaction -> afterProcess.
 */
public abstract class AbstractTmcBizOppService extends AbstractOperationServicePlugIn {
    protected Map<String, String> operationVariable;

    @Override
    public void initialize(String entityKey, String operateKey, OperateOption option, OperationResult result) {
        super.initialize(entityKey, operateKey, option, result);
        operationVariable = option.getVariables();
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    /** Fields the service needs loaded (whole records load here, so this only informs). */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    @Override
    public void onPreparePropertys(List<String> fieldKeys) {
        fieldKeys.addAll(getSelector());
    }

    @Override
    public void beforeExecuteOperationTransaction(List<ExtendedDataEntity> dataEntities) {
        beforeProcess(dataEntities);
    }

    @Override
    public void beginOperationTransaction(DynamicObject[] dataEntities) {
        process(dataEntities);
    }

    @Override
    public void endOperationTransaction(DynamicObject[] dataEntities) {
        beforeCommit(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(DynamicObject[] dataEntities) {
        afterProcess(dataEntities);
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }
}
