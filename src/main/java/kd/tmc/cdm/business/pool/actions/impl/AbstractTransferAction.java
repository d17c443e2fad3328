/*
 * Base of the draft-pool transfer actions. execute takes the context (or builds it from a loaded
 * transfer bill and one of its entry ids), runs validate and, when it passes, doExecute; after a
 * successful run the transfer bill, whose entries the action updated in memory, gets its header
 * sums recomputed (CalculationHeadService) and is saved. The base
 * validation requires a transfer bill, an entry and the entry's draft. isSubmitEle tells whether
 * the entry's draft is electronic (RecEleDraftHelper.judgeOfEleOrPaperBill); doOperate runs an
 * operation without throwing and hands back its result.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.opservice.allocation.scheduling.CalculationHeadService;
import kd.tmc.cdm.business.pool.actions.TransferActionContext;
import kd.tmc.cdm.common.helper.RecEleDraftHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 票据池调度动作
 */
public abstract class AbstractTransferAction {

    protected TransferActionContext context;

    public boolean execute(TransferActionContext context) {
        this.context = context;
        if (!validate()) {
            return false;
        }
        boolean done = doExecute();
        if (done) {
            CalculationHeadService.fillHeader(context.getTransferBill(), Collections.singletonList(context.getTransferEntry().getLong("id")));
            SaveServiceHelper.save(new DynamicObject[]{context.getTransferBill()});
        }
        return done;
    }

    /**
     * Runs the action for one entry of a loaded transfer bill, as the transfer bill's step does.
     */
    public boolean execute(DynamicObject transferBill, Long entryId, Boolean fromFailResend) {
        DynamicObject transferEntry = transferBill.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("id") == entryId).findFirst().orElse(null);
        return execute(new TransferActionContext(transferBill, transferEntry, Boolean.TRUE.equals(fromFailResend)));
    }

    public boolean validate() {
        return context != null && context.getTransferBill() != null && context.getTransferEntry() != null
                && context.getTransferEntry().getDynamicObject("e_draftbill") != null;
    }

    protected abstract boolean doExecute();

    /**
     * 票据介质为电票（票据类型的票据介质为2）
     */
    protected boolean isSubmitEle() {
        DynamicObject draftBill = context.getTransferEntry().getDynamicObject("e_draftbill");
        return RecEleDraftHelper.judgeOfEleOrPaperBill(context.getTransferBill(), draftBill);
    }

    protected OperationResult doOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        return TmcOperateServiceHelper.execOperateWithoutThrow(operateKey, entity, bills, option);
    }
}
