/*
 * Electronic draft helpers.
 * - Sub-ticket ranges: the product keeps a range as "from-to" ("1-100000"; "0" for a note that is
 *   not split), the bank side as "from,to". tranSubRangeStyle turns either form into the product
 *   form, tranSubRangeToYQ into the bank form, and the other tran* methods give its ends.
 *   Each sub-ticket is worth 0.01.
 * - splitSubrangeByModifyStatusSuccess narrows a record to the part it transferred (locamt) once
 *   an endorse, discount or pledge succeeded; splitBill aligns a split record's amount with its
 *   range.
 * - Bank lookups in bd_bebank by union number, name, or both; the batch id a record was
 *   committed under; operation results from bank answers; the bank log (fbp_banklog) state of
 *   records after a sync or a manual status change.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;

import org.apache.commons.lang3.tuple.Pair;

public class EleDraftHelper {

    private static final BigDecimal TICKETS_PER_YUAN = new BigDecimal(100);
    private static final String BANK_FIELDS = "id,number,name,union_number";

    // ---------------------------------------------------------------- sub-ticket ranges

    /** "000001,000100", "1,100" or "1-100" give "1-100"; other text (e.g. "0") is returned trimmed, null as "". */
    public static String tranSubRangeStyle(Object subRange) {
        if (subRange == null || EmptyUtil.isEmpty(subRange.toString().trim())) {
            return "";
        }
        String text = subRange.toString().trim();
        String[] parts = text.split("[,-]");
        if (parts.length != 2) {
            return text;
        }
        return stripZeros(parts[0]) + "-" + stripZeros(parts[1]);
    }

    private static String stripZeros(String number) {
        String digits = number.trim().replaceFirst("^0+", "");
        return digits.isEmpty() ? "0" : digits;
    }

    /** "1-100" gives the bank form "1,100". */
    public static String tranSubRangeToYQ(String subRange) {
        String style = tranSubRangeStyle(subRange);
        return style.contains("-") ? style.replace("-", ",") : style;
    }

    public static String tranSubRangeStartNo(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        return range == null ? "0" : String.valueOf(range.getLeft());
    }

    public static String tranSubRangeEndNo(String subRange) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(subRange);
        return range == null ? "0" : String.valueOf(range.getRight());
    }

    /** Both ends of a range as numbers, or null when it is not a range. */
    public static Pair<Long, Long> tranSubRangeToLeftRight(String subRange) {
        long[] range = DraftHelper.parseRange(tranSubRangeStyle(subRange));
        return range == null ? null : Pair.of(range[0], range[1]);
    }

    /**
     * After an endorse, discount or pledge of part of a split note (0 < locamt < amount) succeeded,
     * the record keeps only the transferred part: its range starts where it did and covers locamt,
     * and its amount becomes locamt. E.g. "1-100000" (1000.00) with locamt 500.00 gives "1-50000".
     */
    public static void splitSubrangeByModifyStatusSuccess(DynamicObject elecBill) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(elecBill.getString("subrange"));
        BigDecimal locAmt = elecBill.getBigDecimal("locamt");
        BigDecimal amount = elecBill.getBigDecimal("amount");
        if (!elecBill.getBoolean("grdbag") || range == null || locAmt.signum() <= 0 || locAmt.compareTo(amount) >= 0) {
            return;
        }
        if (EmptyUtil.isEmpty(elecBill.getString("initsubrange"))) {
            elecBill.set("initsubrange", elecBill.getString("subrange"));
        }
        long end = range.getLeft() + locAmt.multiply(TICKETS_PER_YUAN).longValue() - 1L;
        elecBill.set("subrange", range.getLeft() + "-" + end);
        elecBill.set("amount", locAmt);
    }

    /** For a split note, sets amount to what its range covers, e.g. "5001-10000" gives 50.00. */
    public static void splitBill(DynamicObject elecBill) {
        Pair<Long, Long> range = tranSubRangeToLeftRight(elecBill.getString("subrange"));
        if (!elecBill.getBoolean("grdbag") || range == null) {
            return;
        }
        if (EmptyUtil.isEmpty(elecBill.getString("initsubrange"))) {
            elecBill.set("initsubrange", elecBill.getString("subrange"));
        }
        elecBill.set("amount", BigDecimal.valueOf(range.getRight() - range.getLeft() + 1L).divide(TICKETS_PER_YUAN, 2, RoundingMode.UNNECESSARY));
    }

    // ---------------------------------------------------------------- banks

    public static DynamicObject findBeBankByUnionNumber(String unionNumber) {
        return EmptyUtil.isEmpty(unionNumber) ? null : firstBank(new QFilter("union_number", "=", unionNumber));
    }

    public static DynamicObject findBeBankByName(Object name) {
        return EmptyUtil.isEmpty(name) ? null : firstBank(new QFilter("name", "=", name.toString()));
    }

    public static DynamicObject findBeBankByNameAndNo(String name, String unionNumber) {
        if (EmptyUtil.isEmpty(name) || EmptyUtil.isEmpty(unionNumber)) {
            return null;
        }
        return firstBank(new QFilter("name", "=", name).and(new QFilter("union_number", "=", unionNumber)));
    }

    private static DynamicObject firstBank(QFilter filter) {
        DynamicObject[] banks = BusinessDataServiceHelper.load("bd_bebank", BANK_FIELDS, new QFilter[]{filter});
        return banks.length == 0 ? null : banks[0];
    }

    // ---------------------------------------------------------------- bank exchanges

    /** The batch id the record was last committed to the bank under. */
    public static String getCommitBeBatchId(DynamicObject elecBill) {
        return elecBill.getString("batchseqid");
    }

    /** Successful answers join the result's success ids, the others become error lines keyed by bill id. */
    public static void setEleDraftSyncOperationResult(OperationResult operationResult, List<NoteResult> noteResults) {
        if (operationResult == null || noteResults == null) {
            return;
        }
        List<Object> successIds = operationResult.getSuccessPkIds() == null ? new ArrayList<>() : new ArrayList<>(operationResult.getSuccessPkIds());
        for (NoteResult noteResult : noteResults) {
            if (EBResultStatusCode.SUCCESS.equals(noteResult.getStatusCode())) {
                if (!successIds.contains(noteResult.getBillId())) {
                    successIds.add(noteResult.getBillId());
                }
            } else {
                successIds.remove(noteResult.getBillId());
                OperateErrorInfo errorInfo = new OperateErrorInfo(String.valueOf(noteResult.getStatusCode()), ErrorLevel.Error, noteResult.getBillId(), "");
                errorInfo.setMessage(noteResult.getBillId() + ":" + noteResult.getErrMsg());
                operationResult.addErrorInfo(errorInfo);
                operationResult.setSuccess(false);
            }
        }
        operationResult.setSuccessPkIds(successIds);
    }

    /**
     * Records the records' bank status (ebstatus, bankmsg) in the bank log: after a sync the log
     * rows that name the record are updated; after a manual change, or when no row names it yet,
     * a new log row is written.
     */
    public static void updateBankLogWhenSyncOrUpdate(boolean isSync, boolean needUpdateBankLogState, DynamicObject[] elecBills) {
        if (!needUpdateBankLogState || elecBills == null) {
            return;
        }
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject bill : elecBills) {
            long billId = bill.getLong("id");
            DynamicObject[] found = isSync ? BusinessDataServiceHelper.load("fbp_banklog", "id,sourceid,details,ebstatus,bankmsg,modifytime",
                    new QFilter[]{new QFilter("sourceid", "=", billId).or(new QFilter("details", "like", "%\"billId\":" + billId + ",%"))
                            .or(new QFilter("details", "like", "%\"billId\":" + billId + "}%"))})
                    : new DynamicObject[0];
            if (found.length == 0) {
                DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fbp_banklog");
                JSONObject detail = new JSONObject();
                detail.put("billId", billId);
                detail.put("billNumber", bill.getString("billno"));
                detail.put("billType", bill.getDataEntityType().getName());
                log.set("entityname", bill.getDataEntityType().getName());
                log.set("billno", bill.getString("billno"));
                log.set("orgid", bill.getDynamicObject("company") == null ? null : bill.getDynamicObject("company").getLong("id"));
                log.set("sourceid", billId);
                log.set("details", JSON.toJSONString(Collections.singletonList(detail)));
                log.set("status", isSync ? "synced" : "updated");
                log.set("createtime", new Date());
                found = new DynamicObject[]{log};
            }
            for (DynamicObject log : found) {
                log.set("ebstatus", bill.getString("ebstatus"));
                log.set("bankmsg", bill.getString("bankmsg"));
                log.set("modifytime", new Date());
                logs.add(log);
            }
        }
        if (!logs.isEmpty()) {
            SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
        }
    }
}
