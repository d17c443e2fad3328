/*
 * Runs the receiving-side electronic draft operation after the platform's processing, passing all
 * selected bills unchanged to the inherited opService, with isPay reporting false. The operation
 * type comes from the constructor or, when that is empty, from the operation variable "opType".
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;

/**
 * @description 收票电票业务操作服务
 */
public class ElcDraftBusinessRecOpService extends AbstractElcDraftBillBusinessOpService {

    private String opType;

    public ElcDraftBusinessRecOpService(String opType) {
        this.opType = opType;
    }

    public ElcDraftBusinessRecOpService() {
    }

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        // The fetched value is stored in the field, so later calls on this instance reuse it.
        if (StringUtils.isEmpty(opType)) {
            opType = (String) getOperationVariable().get("opType");
        }
        List<DynamicObject> signInPkIds = Arrays.stream(dataEntities).collect(Collectors.toList());
        opService(opType, signInPkIds);
    }

    @Override
    protected boolean isPay() {
        return false;
    }

}
