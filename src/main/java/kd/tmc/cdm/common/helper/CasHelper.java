/*
 * Helpers for the cash module's pay and receipt bills. addCasRecDraftInfoEntry adds one
 * cas_draftinfo row per receivable draft that a receipt does not list yet, with the draft, its
 * amount and currency. removePayApplyCasDraftInfo takes an invalidated payable draft off the pay
 * application (the cas_paybill the pay bill was raised from). getOperateErrorInfo builds an error
 * line for an operation result, and subString cuts text to a column length.
 */
package kd.tmc.cdm.common.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class CasHelper {

    public static void addCasRecDraftInfoEntry(DynamicObjectCollection draftInfoEntries, DynamicObject[] recBills) {
        Set<Object> listed = new HashSet<>();
        for (DynamicObject row : draftInfoEntries) {
            DynamicObject draft = row.getDynamicObject("draftbillinfo");
            if (draft != null) {
                listed.add(draft.getPkValue());
            }
        }
        for (DynamicObject recBill : recBills) {
            if (listed.add(recBill.getPkValue())) {
                DynamicObject row = draftInfoEntries.addNew();
                row.set("draftbillinfo", recBill);
                row.set("transamount", recBill.getBigDecimal("amount"));
                row.set("recbillcurrency", recBill.getDynamicObject("currency"));
            }
        }
    }

    public static OperateErrorInfo getOperateErrorInfo(Object pkValue, String message, String title) {
        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue, title);
        errorInfo.setMessage(message);
        return errorInfo;
    }

    public static void removePayApplyCasDraftInfo(DynamicObject payableBill, DynamicObject payBill) {
        long applyId = payBill.getLong("sourcebillid");
        if (!"cas_paybill".equals(payBill.getString("sourcebilltype")) || applyId == 0L
                || !QueryServiceHelper.exists("cas_paybill", applyId)) {
            return;
        }
        DynamicObject applyBill = TmcDataServiceHelper.loadSingle(applyId, "cas_paybill");
        long draftId = payableBill.getLong("id");
        boolean changed = applyBill.getDynamicObjectCollection("draftbill").removeIf(row -> isDraft(row.getDynamicObject("fbasedataid"), draftId));
        changed |= applyBill.getDynamicObjectCollection("cas_draftinfo").removeIf(row -> isDraft(row.getDynamicObject("draftbillinfo"), draftId));
        if (changed) {
            SaveServiceHelper.save(new DynamicObject[]{applyBill});
        }
    }

    private static boolean isDraft(DynamicObject draft, long draftId) {
        return draft != null && draft.getLong("id") == draftId;
    }

    public static String subString(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
