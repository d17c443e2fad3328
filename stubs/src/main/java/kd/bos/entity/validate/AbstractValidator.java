// Stand-in for the host platform (kd.bos): base of operation validators; messages go into a ValidateResult.
package kd.bos.entity.validate;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String entityKey;
    private String operateKey;
    private final ValidateResult validateResult = new ValidateResult();
    private final Set<ExtendedDataEntity> errorEntities = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Called by the runner before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public OperateOption getOption() { return option; }
    public String getEntityKey() { return entityKey; }
    public String getOperateKey() { return operateKey; }
    public ValidateResult getValidateResult() { return validateResult; }
    /** The bills that got an error (not only a warning); the runner drops them. */
    public Set<ExtendedDataEntity> getErrorEntities() { return errorEntities; }

    public void onPreparePropertys(List<String> fieldKeys) {
    }

    public abstract void validate();

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("", level, entity.getBillPkId(), entity.getBillNo());
        info.setMessage(message);
        validateResult.getAllErrorInfo().add(info);
        if (level != ErrorLevel.Warning) {
            errorEntities.add(entity);
        }
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }
}
