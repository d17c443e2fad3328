/*
 * Base data lookups for counterparties. A customer or supplier (bd_customer / bd_supplier) that
 * stands for a company of the group carries that company in internal_company; getInternalOrg
 * returns it (reloading the record when the reference was loaded without it) and
 * isExistInternalBusinessUnit tells whether there is one.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataHelper {

    public static DynamicObject getInternalOrg(DynamicObject partner) {
        if (partner == null) {
            return null;
        }
        DynamicObject org = partner.getDynamicObject("internal_company");
        if (org == null && partner.getPkValue() != null) {
            DynamicObject full = BusinessDataServiceHelper.loadSingle(partner.getPkValue(), partner.getDataEntityType().getName());
            org = full == null ? null : full.getDynamicObject("internal_company");
        }
        return org;
    }

    public static boolean isExistInternalBusinessUnit(DynamicObject partner) {
        return getInternalOrg(partner) != null;
    }
}
