/*
 * One bill-tracking link that BotpHelper.getLinkedBill reads: source entity and bill id to target
 * entity and bill id.
 */
package kd.tmc.cdm.common.constant;

public class BFRow {
    private final String sEntityKey;
    private final Long sBillId;
    private final String tEntityKey;
    private final Long tBillId;

    public BFRow(String sEntityKey, Long sBillId, String tEntityKey, Long tBillId) {
        this.sEntityKey = sEntityKey;
        this.sBillId = sBillId;
        this.tEntityKey = tEntityKey;
        this.tBillId = tBillId;
    }
}
