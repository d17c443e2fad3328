/*
 * Small helpers shared by the draft operations. addOperateErrorMsg records a per-bill error on an
 * operation result and takes the bill out of the success list. getDraftBillExpireDate gives the
 * latest maturity date a draft may have: its issue date plus the longest term of its draft type
 * (maxterm months on cdm_billtype, otherwise 12 months for electronic and 6 for paper drafts).
 */
package kd.tmc.cdm.common.helper;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.tmc.cdm.common.enums.BillMediumEnum;

public class CdmCommonHelper {

    public static void addOperateErrorMsg(Object pkValue, String message, OperationResult operationResult) {
        OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, pkValue, "");
        errorInfo.setMessage(message);
        operationResult.addErrorInfo(errorInfo);
        if (operationResult.getSuccessPkIds() != null) {
            operationResult.getSuccessPkIds().removeIf(id -> String.valueOf(id).equals(String.valueOf(pkValue)));
        }
        operationResult.setSuccess(false);
    }

    public static Date getDraftBillExpireDate(DynamicObject draftBillType, DynamicObject bill) {
        Date issueDate = bill.getDate("issuedate");
        if (issueDate == null || draftBillType == null) {
            return null;
        }
        return addMonths(issueDate, getMaxTermMonths(draftBillType));
    }

    /** Longest term in months allowed by a draft type. */
    static int getMaxTermMonths(DynamicObject draftBillType) {
        int maxTerm = draftBillType.getInt("maxterm");
        if (maxTerm > 0) {
            return maxTerm;
        }
        return BillMediumEnum.ELECTRIC.getValue().equals(draftBillType.getString("billmedium")) ? 12 : 6;
    }

    static Date addMonths(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }
}
