/*
 * Return notes: an electronic draft that reaches a company it already passed through, i.e. one the
 * company issued itself. isReturnNote is true when the draft's drawer is the company (by name) or
 * the drawer account is one of the company's bank accounts.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReturnNoteSetHelper {

    public static boolean isReturnNote(DynamicObject company, DynamicObject draftBill) {
        if (company == null || draftBill == null) {
            return false;
        }
        String drawerName = draftBill.getString("issueticketertext");
        if (EmptyUtil.isNoEmpty(drawerName) && drawerName.trim().equals(String.valueOf(company.get("name")).trim())) {
            return true;
        }
        String drawerAcct = draftBill.getString("issueticketacctext");
        if (EmptyUtil.isEmpty(drawerAcct)) {
            return false;
        }
        QFilter acctFilter = new QFilter("bankaccountnumber", "=", drawerAcct).or(new QFilter("number", "=", drawerAcct));
        return QueryServiceHelper.exists("bd_accountbanks",
                new QFilter[]{new QFilter("company", "=", company.getPkValue()), acctFilter});
    }
}
