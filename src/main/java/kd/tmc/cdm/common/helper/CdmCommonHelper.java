/*
 * Small helpers shared by the draft operations. addOperateErrorMsg records a per-bill error on an
 * operation result and takes the bill out of the success list. getDraftBillExpireDate gives the
 * latest maturity date a draft may have: its issue date plus the longest term of its draft type
 * (DraftHelper.dealDateByImport).
 */
package kd.tmc.cdm.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class CdmCommonHelper {

    public static void addOperateErrorMsg(Object pkValue, String message, OperationResult operationResult) {
        operationResult.addErrorInfo(CasHelper.getOperateErrorInfo(pkValue, message, ""));
        if (operationResult.getSuccessPkIds() != null) {
            operationResult.getSuccessPkIds().removeIf(id -> String.valueOf(id).equals(String.valueOf(pkValue)));
        }
        operationResult.setSuccess(false);
    }

    public static Date getDraftBillExpireDate(DynamicObject draftBillType, DynamicObject bill) {
        return DraftHelper.dealDateByImport(draftBillType, bill.getDate("issuedate"));
    }
}
