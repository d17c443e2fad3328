// Stand-in for the base library (kd.tmc.fbp): states a bank-enterprise answer can report
package kd.tmc.fbp.service.ebservice.enums;

public enum BankReturnStatusEnum {
    EB_PROCESSING, BANK_PROCESSING, BANK_SUCCESS, BANK_FAIL, BANK_UNKNOWN;

    public String getValue() {
        return name();
    }
}
