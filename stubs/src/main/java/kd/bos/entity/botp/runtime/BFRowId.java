// Stand-in for the host platform (kd.bos): identifies a bill in the BOTP tracker (table id of its entity + bill id).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long tableId;
    private final Long billId;

    public BFRowId(Long tableId, Long billId) {
        this.tableId = tableId;
        this.billId = billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getBillId() {
        return billId;
    }
}
