// Stand-in for the bank-enterprise gateway: in process, no network; answers the kd.tmc.fbp EB executor from the notes and batches it keeps.
package ebgateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Seed;

/**
 * Request: {"header": {"bizType", "subBizType", "operationName", "acctNo", "acctName", "currency"},
 * "body": {...}}. Answer: {"success": true, "body": {...}} or {"success": false, "errorCode",
 * "message"}. bizType: noteReceivable / notePayable (batch operation, subBizType = the operation),
 * queryNoteReceivable / queryNotePayable (state of an earlier batch), queryNoteDetail (note query,
 * subBizType = hold, historyhold, reply, preregister, acceptnote or info), noteDiscountCal,
 * noteStatusUpdate, testconnect (answers "message" instead of a body). The notes come from
 * kd.bos.host.Seed "notes" on first use, batches of earlier runs from Seed "batches" ({batchSeqId:
 * [detail records as kept by operate]}). With Seed "gatewayDown": true the gateway cannot be
 * reached: every call throws, as a lost connection would.
 */
public final class Gateway {
    static final String UNKNOWN_BATCH = "tmc.bei.UNKNOWN_BATCH";
    static final int PAGE_SIZE = 10;
    private static final List<String> PENDING_CODES = Arrays.asList("02", "03", "10");

    private static Notes notes;
    /** batchSeqId -> detailSeqID -> detail record (see Notes.apply) */
    private static final Map<String, Map<String, JSONObject>> batches = new LinkedHashMap<>();
    private static long ebSeq;

    private Gateway() {
    }

    public static synchronized void reset() {
        notes = null;
        batches.clear();
        ebSeq = 0;
    }

    public static synchronized String call(String requestJson) {
        if (Seed.get().getBooleanValue("gatewayDown")) {
            throw new IllegalStateException("银企前置机无法连接");
        }
        if (notes == null) {
            notes = new Notes(Seed.get().getJSONArray("notes"));
            loadBatches(Seed.get().getJSONObject("batches"));
        }
        JSONObject request = JSON.parseObject(requestJson);
        JSONObject header = request.getJSONObject("header") == null ? new JSONObject() : request.getJSONObject("header");
        JSONObject body = request.getJSONObject("body") == null ? new JSONObject() : request.getJSONObject("body");
        String bizType = String.valueOf(header.getString("bizType"));
        try {
            switch (bizType) {
                case "noteReceivable":
                    return ok(operate(header, body, false));
                case "notePayable":
                    return ok(operate(header, body, true));
                case "queryNoteReceivable":
                case "queryNotePayable":
                    Map<String, JSONObject> batch = batches.get(body.getString("batchSeqId"));
                    if (batch == null) {
                        return error(UNKNOWN_BATCH, "银企不存在批次号为" + body.getString("batchSeqId") + "的交易");
                    }
                    return ok(sync(body.getString("batchSeqId"), batch, "queryNotePayable".equals(bizType)));
                case "queryNoteDetail":
                    return ok(query(header, body));
                case "noteDiscountCal":
                    return ok(discountCal(body));
                case "noteStatusUpdate":
                    return ok(updateStatus(body));
                case "testconnect":
                    JSONObject envelope = new JSONObject();
                    envelope.put("success", true);
                    envelope.put("message", "银企连接正常，票据数：" + notes.list.size());
                    return envelope.toJSONString();
                default:
                    return error("tmc.bei.UNKNOWN_BIZTYPE", "银企不支持的业务类型：" + bizType);
            }
        } catch (RuntimeException e) {
            return error("tmc.bei.GATEWAY_ERROR", String.valueOf(e.getMessage()));
        }
    }

    /** Seeded batches of earlier runs; a detail record's note is the kept note with its billNo. */
    private static void loadBatches(JSONObject seeded) {
        if (seeded == null) {
            return;
        }
        for (String batchId : seeded.keySet()) {
            Map<String, JSONObject> batch = batches.computeIfAbsent(batchId, k -> new LinkedHashMap<>());
            JSONArray recs = seeded.getJSONArray(batchId);
            for (int i = 0; i < recs.size(); i++) {
                JSONObject rec = new JSONObject(recs.getJSONObject(i));
                JSONObject n = rec.getString("billNo") == null ? null : notes.find(rec.getString("billNo"));
                if (n != null) {
                    rec.put("note", n);
                }
                if (rec.getJSONObject("req") == null) {
                    rec.put("req", new JSONObject());
                }
                batch.put(rec.getString("detailSeqID"), rec);
            }
        }
    }

    /** A batch operation: every detail is applied to the notes and answered; the batch is kept. */
    private static JSONObject operate(JSONObject header, JSONObject body, boolean pay) {
        String op = norm(Notes.first(header.getString("subBizType"), header.getString("operationName")));
        JSONArray details = array(body, "details");
        String acct = header.getString("acctNo");
        if ((acct == null || acct.isEmpty()) && !details.isEmpty()) {
            JSONObject d0 = details.getJSONObject(0);
            acct = pay ? d0.getString("drawerAccNo") : d0.getString("discountAccNo");
        }
        String acctName = header.getString("acctName");
        String batchId = body.getString("batchSeqId");
        if (batchId == null || batchId.isEmpty()) {
            batchId = "GW" + (++ebSeq);
        }
        Map<String, JSONObject> batch = batches.computeIfAbsent(batchId, k -> new LinkedHashMap<>());
        JSONArray answers = new JSONArray();
        for (int i = 0; i < details.size(); i++) {
            JSONObject d = details.getJSONObject(i);
            JSONObject rec = new JSONObject();
            String ebSeqId = "EB" + (++ebSeq);
            rec.put("detailSeqID", d.getString("detailSeqID"));
            rec.put("detailBizNo", d.getString("detailBizNo"));
            rec.put("ebSeqID", ebSeqId);
            rec.put("flowSerialNo", Notes.first(d.getString("flowSerialNo"), ebSeqId));
            rec.put("isNewECDS", d.getString("isNewECDS"));
            rec.put("operationName", op);
            rec.put("otherInfo", d.getString("otherInfo"));
            rec.put("req", d);
            rec.put("bankRefKey", d.getString("bankRefKey"));
            rec.put("bankRefDate", d.getString("bankRefDate"));
            rec.put("billNo", d.getString("billNo"));
            rec.put("oppAmount", Notes.first(d.getString("oppAmount"), Notes.first(d.getString("amount"), d.getString("draftAmount"))));
            long[] r = "1".equals(d.getString("grdBag")) ? Notes.range(d.getString("subRange"), d.getString("startNo"), d.getString("endNo")) : null;
            rec.put("grdBag", r == null ? "0" : "1");
            rec.put("startNo", r == null ? "0" : String.valueOf(r[0]));
            rec.put("endNo", r == null ? "0" : String.valueOf(r[1]));
            notes.apply(op, acct == null ? "" : acct, acctName, d, rec);
            batch.put(String.valueOf(d.getString("detailSeqID")), rec);

            JSONObject a = new JSONObject(d);
            boolean failed = "BANK_FAIL".equals(rec.getString("ebStatus"));
            a.put("billNo", rec.getString("billNo"));
            a.put("ebSeqID", ebSeqId);
            a.put("ebStatus", failed ? "BANK_FAIL" : "BANK_PROCESSING");
            a.put("ebStatusMsg", failed ? rec.getString("ebStatusMsg") : "银行已受理");
            a.put("bankStatus", failed ? "1" : "2");
            a.put("bankMsg", a.getString("ebStatusMsg"));
            a.put("flowSerialNo", rec.getString("flowSerialNo"));
            a.put("rqstSerialNo", d.getString("detailSeqID"));
            a.put("rspSerialNo", ebSeqId);
            answers.add(a);
        }
        JSONObject out = new JSONObject();
        out.put("batchSeqId", batchId);
        out.put("details", answers);
        return out;
    }

    /** The state of every detail of an earlier batch, with the live state of its note. */
    private static JSONObject sync(String batchId, Map<String, JSONObject> batch, boolean pay) {
        JSONArray out = new JSONArray();
        for (JSONObject rec : batch.values()) {
            JSONObject s = new JSONObject();
            for (String k : new String[]{"detailSeqID", "detailBizNo", "billNo", "ebSeqID", "ebStatus", "ebStatusMsg",
                    "bankStatus", "bankMsg", "flowSerialNo", "grdBag", "startNo", "endNo", "bankRefKey", "bankRefDate"}) {
                s.put(k, rec.getString(k));
            }
            s.put("subRange", Notes.subRange(rec));
            s.put("rqstSerialNo", rec.getString("detailSeqID"));
            s.put("rspSerialNo", rec.getString("ebSeqID"));
            JSONObject n = (JSONObject) rec.get("note");
            JSONObject req = rec.getJSONObject("req");
            if (n == null) {
                n = new JSONObject();
                n.put("draftType", req.getString("draftType"));
                n.put("transferFlag", req.getString("transferFlag"));
                n.put("acceptorCnapsCode", req.getString("acceptorBankCnaps"));
                n.put("issueDate", req.getString("bookingDate"));
                for (String k : new String[]{"acceptorAccNo", "acceptorAccName", "acceptorBankName", "payeeAccNo", "payeeAccName", "payeeBankName"}) {
                    n.put(k, req.getString(k));
                }
            } else {
                s.put("billNo", n.getString("noteNo"));
            }
            for (String k : new String[]{"noteStatus", "cirStatus", "draftType", "transferFlag", "acceptorBankName"}) {
                s.put(k, n.getString(k));
            }
            if (pay) {
                s.put("amount", rec.getString("oppAmount"));
                for (String k : new String[]{"desc", "reserved1", "reserved2", "reserved3", "reserveds"}) {
                    s.put(k, req.getString(k));
                }
                for (String k : new String[]{"acceptorAccNo", "acceptorAccName", "acceptorCnapsCode", "payeeAccNo",
                        "payeeAccName", "payeeBankName", "issueDate"}) {
                    s.put(k, n.getString(k));
                }
            } else {
                for (String k : new String[]{"oppAmount", "isNewECDS", "operationName", "otherInfo", "interest", "discountAmount"}) {
                    s.put(k, rec.getString(k));
                }
            }
            out.add(s);
        }
        JSONObject body = new JSONObject();
        body.put("batchSeqId", batchId);
        body.put("details", out);
        return body;
    }

    /** The notes the asked account holds (or must sign, drew, accepts), one page at a time. */
    private static JSONObject query(JSONObject header, JSONObject body) {
        String acct = String.valueOf(header.getString("acctNo"));
        String kind = norm(header.getString("subBizType"));
        String noteNo = body.getString("noteNo");
        String tranType = body.getString("tranType");
        boolean byNo = noteNo != null && !noteNo.isEmpty();
        long[] want = "1".equals(body.getString("grdBag")) ? Notes.range(body.getString("subRange"), null, null) : null;
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject n : notes.list) {
            JSONObject p = n.getJSONObject("pending");
            boolean match;
            if (byNo) {
                match = noteNo.equals(n.getString("noteNo")) && (want == null || "1".equals(n.getString("grdBag"))
                        && Notes.num(n.getString("startNo")) <= want[0] && want[1] <= Notes.num(n.getString("endNo")));
            } else if ("reply".equals(kind)) {
                match = p != null && acct.equals(p.getString("toAccNo"))
                        && (!PENDING_CODES.contains(tranType) || tranType.equals(p.getString("code")));
            } else if ("preregister".equals(kind)) {
                match = acct.equals(n.getString("drawerAccNo")) && Arrays.asList("CS01", "CS02").contains(n.getString("noteStatus"));
            } else if ("acceptnote".equals(kind)) {
                match = acct.equals(n.getString("acceptorAccNo"));
            } else {
                match = acct.equals(n.getString("holderAccNo")) && !Arrays.asList("CS04", "CS05").contains(n.getString("noteStatus"));
            }
            if (match && !byNo) {
                String draftType = body.getString("draftType");
                match = (draftType == null || draftType.isEmpty() || draftType.equals(n.getString("draftType")))
                        && within(n.getString("issueDate"), body.getString("startIssueDate"), body.getString("endIssueDate"))
                        && within(n.getString("dueDate"), body.getString("startDueDate"), body.getString("endDueDate"));
            }
            if (match) {
                hits.add(n);
            }
        }
        int page = Math.max(1, (int) Notes.num(body.getString("pageNum")));
        int totalPage = Math.max(1, (hits.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        JSONArray details = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            details.add(info(hits.get(i), "reply".equals(kind), body.getString("isNewECDS")));
        }
        JSONObject out = new JSONObject();
        out.put("details", details);
        out.put("totalPage", String.valueOf(totalPage));
        out.put("keepFlag", page < totalPage ? "0" : "1");
        out.put("concurrent", "1");
        return out;
    }

    private static JSONObject info(JSONObject n, boolean reply, String isNewECDS) {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"noteNo", "amount", "currency", "draftType", "issueDate", "dueDate", "noteStatus",
                "cirStatus", "transferFlag", "grdBag", "startNo", "endNo", "drawerAccNo", "drawerAccName", "drawerBankName",
                "drawerCnapsCode", "acceptorAccNo", "acceptorAccName", "acceptorBankName", "acceptorCnapsCode", "payeeAccNo",
                "payeeAccName", "payeeBankName", "payeeCnapsCode", "holderAccNo", "holderBankName", "holderCnapsCode",
                "autoAccept", "autoReceive", "remark", "explain", "contractNo", "invoiceNumer"}) {
            o.put(k, n.get(k));
        }
        o.put("subRange", Notes.subRange(n));
        o.put("contractNumber", n.getString("contractNo"));
        o.put("isNewECDS", isNewECDS);
        o.put("isNoteSidesError", "N");
        o.put("keepFlag", "0");
        o.put("settleWay", Notes.first(n.getString("settleWay"), "ST01"));
        o.put("clearType", Notes.first(n.getString("clearType"), "CT01"));
        JSONArray sides = n.getJSONArray("noteSidesInfo");
        JSONArray outSides = new JSONArray();
        for (int i = 0; i < sides.size(); i++) {
            JSONObject s = new JSONObject(sides.getJSONObject(i));
            s.put("resv1", String.valueOf(sides.size() - i));
            outSides.add(s);
        }
        o.put("noteSidesInfo", outSides);
        JSONObject p = n.getJSONObject("pending");
        if (p != null) {
            o.put("applicationDate", p.getString("date"));
            o.put("applicantAcName", p.getString("fromAccName"));
            o.put("indorseName", p.getString("toAccName"));
            if (reply) {
                o.put("preHolderName", p.getString("fromAccName"));
            }
        }
        return o;
    }

    /** interest = amount * rate/100 * days / dayBasis (360 unless 365 is asked), days = intDays (already adjusted) or today to due + intDaysAdjust; net = amount - interest. */
    private static JSONObject discountCal(JSONObject body) {
        JSONArray out = new JSONArray();
        JSONArray details = array(body, "details");
        for (int i = 0; i < details.size(); i++) {
            JSONObject d = new JSONObject(details.getJSONObject(i));
            BigDecimal amount = Notes.money(d.get("amount"));
            long days = Notes.num(d.getString("intDays")) > 0 ? Notes.num(d.getString("intDays"))
                    : Notes.days(Notes.today(), d.getString("dueDate")) + Notes.num(d.getString("intDaysAdjust"));
            int basis = Notes.num(Notes.first(d.getString("dayBasis"), body.getString("dayBasis"))) == 365 ? 365 : 360;
            BigDecimal interest = Notes.interest(amount, Notes.dec(d.get("discountRate")), days, basis);
            d.put("days", String.valueOf(days));
            d.put("interest", interest.toPlainString());
            d.put("discountAmount", amount == null ? null : amount.subtract(interest).setScale(2, RoundingMode.HALF_UP).toPlainString());
            out.add(d);
        }
        JSONObject res = new JSONObject();
        res.put("batchSeqId", body.getString("batchSeqId"));
        res.put("details", out);
        return res;
    }

    /** Manual correction of the EB state of earlier details: modifyStatus 12 success, 13 failure. */
    private static JSONObject updateStatus(JSONObject body) {
        JSONArray out = new JSONArray();
        JSONArray details = array(body, "details");
        for (int i = 0; i < details.size(); i++) {
            JSONObject d = new JSONObject(details.getJSONObject(i));
            Map<String, JSONObject> batch = batches.get(d.getString("batchSeqID"));
            JSONObject rec = batch == null ? null : batch.get(String.valueOf(d.getString("detailSeqID")));
            if (rec == null) {
                d.put("updateStatus", "BANK_FAIL");
                d.put("ebStatusMsg", "银企不存在该批次或明细");
            } else {
                String status = d.getIntValue("modifyStatus") == 13 ? "BANK_FAIL" : "BANK_SUCCESS";
                Notes.settle(rec, status, Notes.first(d.getString("updateReason"), "手工修改状态"));
                d.put("updateStatus", "BANK_SUCCESS");
                d.put("ebStatus", status);
                d.put("ebStatusMsg", "状态已修改为" + status);
            }
            out.add(d);
        }
        JSONObject res = new JSONObject();
        res.put("details", out);
        return res;
    }

    private static boolean within(String date, String from, String to) {
        String d = Notes.date(date);
        return d == null || (Notes.date(from) == null || d.compareTo(Notes.date(from)) >= 0)
                && (Notes.date(to) == null || d.compareTo(Notes.date(to)) <= 0);
    }

    private static JSONArray array(JSONObject body, String key) {
        return body.getJSONArray(key) == null ? new JSONArray() : body.getJSONArray(key);
    }

    private static String norm(String op) {
        return op == null ? "" : op.replace("_", "").replace("-", "").toLowerCase();
    }

    private static String ok(JSONObject body) {
        JSONObject envelope = new JSONObject();
        envelope.put("success", true);
        envelope.put("body", body);
        return envelope.toJSONString();
    }

    private static String error(String code, String message) {
        JSONObject envelope = new JSONObject();
        envelope.put("success", false);
        envelope.put("errorCode", code);
        envelope.put("message", message);
        return envelope.toJSONString();
    }
}
