/*
 * What a draft-pool transfer action works on: the transfer bill (cdm_draftallocation), the entry
 * whose step is being carried out, whether this is a resend after a failure, and the state given
 * by the entry's step.
 */
package kd.tmc.cdm.business.pool.actions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;

public class TransferActionContext {

    private final DynamicObject transferBill;
    private final DynamicObject transferEntry;
    private final boolean fromFailResend;
    private final TransferStateEnums currState;

    public TransferActionContext(DynamicObject transferBill, DynamicObject transferEntry, boolean fromFailResend) {
        this.transferBill = transferBill;
        this.transferEntry = transferEntry;
        this.fromFailResend = fromFailResend;
        this.currState = transferEntry == null ? null : TransferStateEnums.getByValue(transferEntry.getString("e_opbilltsteps"));
    }

    public DynamicObject getTransferBill() {
        return transferBill;
    }

    public DynamicObject getTransferEntry() {
        return transferEntry;
    }

    public boolean getFromFailResend() {
        return fromFailResend;
    }

    public TransferStateEnums getCurrState() {
        return currState;
    }
}
