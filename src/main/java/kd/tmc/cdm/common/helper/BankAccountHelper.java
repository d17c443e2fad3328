/*
 * Bank account (bd_accountbanks) filters shared by the draft services. getNormalBankStatusFilter
 * keeps accounts whose account status is normal, so closed or frozen accounts are never offered
 * as endorsee or counterpart accounts.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.orm.query.QFilter;

public class BankAccountHelper {

    /** Account status value of a bd_accountbanks record that may be used. */
    public static final String ACCT_STATUS_NORMAL = "normal";

    public static QFilter getNormalBankStatusFilter() {
        return new QFilter("acctstatus", "=", ACCT_STATUS_NORMAL);
    }
}
