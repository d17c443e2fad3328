// Stand-in for another module (cas, cash management): on save and submit of a pay or receipt bill, the check of the write-back service of its source bill.
package othermodules.cas;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class WriteBackValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity entity : dataEntities) {
            try {
                CasWriteBack.validate(getEntityKey(), getOperateKey(), entity.getDataEntity());
            } catch (RuntimeException e) {
                addErrorMessage(entity, e.getMessage());
            }
        }
    }
}
