// Stand-in for the base library (kd.tmc.fbp): bank-enterprise transfer state of a note operation
package kd.tmc.fbp.webapi.ebentity.biz.status;

public enum EbStatus {
    EB_PROCESSING, BANK_PROCESSING, BANK_SUCCESS, BANK_FAIL, BANK_EXCEPTION;

    public String getName() {
        return name();
    }
}
