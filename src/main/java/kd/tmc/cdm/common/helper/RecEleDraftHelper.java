/*
 * Receivable electronic draft checks for draft-pool transfers. judgeOfEleOrPaperBill tells
 * whether the draft a transfer bill moves is an electronic one (its draft type's medium, read
 * from the stored draft when the reference was loaded without it), so the create side needs an
 * electronic direct-connect account.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;

public class RecEleDraftHelper {

    public static Boolean judgeOfEleOrPaperBill(DynamicObject transferBill, DynamicObject draftBill) {
        if (transferBill == null || draftBill == null) {
            return Boolean.FALSE;
        }
        DynamicObject draftType = draftBill.getDynamicObject("draftbilltype");
        String billMedium = draftType == null ? null : draftType.getString("billmedium");
        if (billMedium == null) {
            DynamicObject stored = QueryServiceHelper.queryOne("cdm_draftbillf7", "id,draftbilltype.billmedium",
                    new QFilter[]{new QFilter("id", "=", draftBill.getLong("id"))});
            billMedium = stored == null ? null : stored.getString("draftbilltype.billmedium");
        }
        return BillMediumEnum.ELECTRIC.getValue().equals(billMedium);
    }
}
