// Stand-in for the bank-enterprise gateway: the notes it keeps (seeded by kd.bos.host.Seed "notes") and the operations that change them.
package ebgateway;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * A note is a JSONObject with the keys of the query answer (noteNo, amount, currency, draftType,
 * issueDate, dueDate, drawer..., acceptor..., payee..., holderAccNo, holderBankName,
 * holderCnapsCode, noteStatus, cirStatus, transferFlag, grdBag, startNo, endNo, noteSidesInfo)
 * plus holderName and, while a counterparty has to sign, "pending" {op, code, fromAccNo,
 * fromAccName, toAccNo, toAccName, toCnaps, prevCir, date, origin: the batch detail record}
 * (op "endorse": the endorsee signs; op "receive": the payee signs after the drawer's remitreceive).
 * Split notes (grdBag "1") cover the units startNo..endNo, one unit = 0.01.
 * Note status: CS01 registered, CS02 accepted, CS03 received/held, CS04 settled, CS05 cancelled.
 * Circulation: TF0101 awaiting receipt, TF0301 circulating, TF0302 locked, TF0304 pledged, TF0501 ended.
 */
class Notes {
    static final BigDecimal HUNDRED = new BigDecimal(100);

    final List<JSONObject> list = new ArrayList<>();
    private long noteSeq;

    Notes(JSONArray seed) {
        for (int i = 0; seed != null && i < seed.size(); i++) {
            list.add(normalize(new JSONObject(seed.getJSONObject(i))));
        }
    }

    private static JSONObject normalize(JSONObject n) {
        BigDecimal amount = money(n.get("amount"));
        n.put("amount", amount == null ? null : amount.toPlainString());
        for (String k : new String[]{"issueDate", "dueDate"}) {
            n.put(k, date(n.getString(k)));
        }
        long[] r = range(n.getString("subRange"), n.getString("startNo"), n.getString("endNo"));
        if (r == null && "1".equals(n.getString("grdBag"))) {
            r = new long[]{1, units(n.getString("amount"))};
        }
        n.remove("subRange");
        setRange(n, r);
        putDefault(n, "currency", "CNY");
        putDefault(n, "draftType", "AC01");
        putDefault(n, "noteStatus", "CS03");
        putDefault(n, "cirStatus", "TF0301");
        putDefault(n, "transferFlag", "EM00");
        putDefault(n, "holderAccNo", n.getString("payeeAccNo"));
        putDefault(n, "holderName", n.getString("payeeAccName"));
        putDefault(n, "holderBankName", n.getString("payeeBankName"));
        putDefault(n, "holderCnapsCode", n.getString("payeeCnapsCode"));
        if (n.getJSONArray("noteSidesInfo") == null) {
            n.put("noteSidesInfo", new JSONArray());
        }
        return n;
    }

    /**
     * Applies one operation detail for account acct. Returns the detail record kept in the batch:
     * ebStatus BANK_SUCCESS (done), BANK_PROCESSING (waits for the counterparty) or BANK_FAIL,
     * with ebStatusMsg, the note (key "note", in memory only) and snapshot fields.
     */
    JSONObject apply(String op, String acct, String acctName, JSONObject d, JSONObject rec) {
        String noteNo = d.getString("billNo");
        switch (op) {
            case "noteendorse":
            case "notediscount":
            case "pledgenote":
            case "presentpayment": {
                JSONObject n = pick(noteNo, d, x -> acct.equals(x.getString("holderAccNo"))
                        && x.get("pending") == null && "CS03".equals(x.getString("noteStatus"))
                        && "TF0301".equals(x.getString("cirStatus")), true);
                if (n == null) {
                    return fail(rec, "票据不存在、不在该账户名下或当前状态不可操作");
                }
                if ("noteendorse".equals(op) && "EM01".equals(n.getString("transferFlag"))) {
                    return fail(rec, "票据不得转让");
                }
                snapshot(rec, n);
                if ("noteendorse".equals(op)) {
                    pend(n, rec, "endorse", "10", acct, acctName, d.getString("oppAccNo"), d.getString("oppAccName"), d.getString("oppCnapsCode"));
                    return processing(rec);
                }
                if ("notediscount".equals(op)) {
                    BigDecimal amt = new BigDecimal(n.getString("amount"));
                    long days = num(d.getString("addDate")) > 0 ? num(d.getString("addDate")) : days(today(), n.getString("dueDate"));
                    BigDecimal interest = interest(amt, dec(d.get("disCountRate")), days, 360);
                    rec.put("interest", interest.toPlainString());
                    rec.put("discountAmount", amt.subtract(interest).setScale(2, RoundingMode.HALF_UP).toPlainString());
                    side(n, "11", "notediscount", acct, acctName, d.getString("oppAccNo"), d.getString("oppAccName"), d.getString("oppCnapsCode"));
                    hold(n, d.getString("oppAccNo"), d.getString("oppAccName"), d.getString("oppBankName"), d.getString("oppCnapsCode"));
                } else if ("pledgenote".equals(op)) {
                    side(n, "12", "pledgenote", acct, acctName, d.getString("oppAccNo"), d.getString("oppAccName"), d.getString("oppCnapsCode"));
                    n.put("cirStatus", "TF0304");
                    n.put("pledgeeAccNo", d.getString("oppAccNo"));
                } else {
                    side(n, "14", "presentpayment", acct, acctName, n.getString("acceptorAccNo"), n.getString("acceptorAccName"), n.getString("acceptorCnapsCode"));
                    n.put("noteStatus", "CS04");
                    n.put("cirStatus", "TF0501");
                }
                return success(rec);
            }
            case "removepledge": {
                JSONObject n = pick(noteNo, d, x -> acct.equals(x.getString("holderAccNo")) && "TF0304".equals(x.getString("cirStatus")), false);
                if (n == null) {
                    return fail(rec, "票据不存在或未质押");
                }
                snapshot(rec, n);
                n.put("cirStatus", "TF0301");
                n.remove("pledgeeAccNo");
                return success(rec);
            }
            case "notesignin":
            case "notesigninreject": {
                JSONObject n = pick(noteNo, d, x -> x.get("pending") != null
                        && acct.equals(x.getJSONObject("pending").getString("toAccNo")), false);
                if (n == null) {
                    return fail(rec, "没有待该账户签收的票据");
                }
                snapshot(rec, n);
                JSONObject p = (JSONObject) n.remove("pending");
                JSONObject origin = (JSONObject) p.get("origin");
                if ("notesigninreject".equals(op)) {
                    n.put("cirStatus", p.getString("prevCir"));
                    settle(origin, "BANK_FAIL", "对方已拒绝签收");
                    return success(rec);
                }
                String what = p.getString("op");
                if ("endorse".equals(what)) {
                    side(n, "10", "noteendorse", p.getString("fromAccNo"), p.getString("fromAccName"), acct, p.getString("toAccName"), p.getString("toCnaps"));
                    hold(n, acct, first(acctName, p.getString("toAccName")), null, p.getString("toCnaps"));
                    n.put("cirStatus", "TF0301");
                } else {
                    hold(n, acct, first(acctName, p.getString("toAccName")), n.getString("payeeBankName"), n.getString("payeeCnapsCode"));
                    n.put("noteStatus", "CS03");
                    n.put("cirStatus", "TF0301");
                }
                settle(origin, "BANK_SUCCESS", "对方已签收");
                return success(rec);
            }
            case "notecancle": {
                JSONObject n = pick(noteNo, d, x -> x.get("pending") != null
                        && acct.equals(x.getJSONObject("pending").getString("fromAccNo")), false);
                if (n == null) {
                    return fail(rec, "没有可撤回的交易");
                }
                snapshot(rec, n);
                JSONObject p = (JSONObject) n.remove("pending");
                n.put("cirStatus", p.getString("prevCir"));
                settle((JSONObject) p.get("origin"), "BANK_FAIL", "交易已撤回");
                return success(rec);
            }
            case "remitregister": {
                if (noteNo != null && !noteNo.isEmpty() && find(noteNo) != null) {
                    return fail(rec, "票号已登记");
                }
                JSONObject n = register(d, acct, acctName, noteNo);
                snapshot(rec, n);
                if ("1".equals(d.getString("autoAccept"))) {
                    n.put("noteStatus", "CS02");
                }
                if ("1".equals(d.getString("autoReceive")) && "CS02".equals(n.getString("noteStatus"))) {
                    pend(n, rec, "receive", "03", acct, acctName, n.getString("payeeAccNo"), n.getString("payeeAccName"), n.getString("payeeCnapsCode"));
                    return processing(rec);
                }
                return success(rec);
            }
            case "remitrevocation":
            case "remitcancle": {
                JSONObject n = pick(noteNo, d, x -> acct.equals(x.getString("drawerAccNo")) && acct.equals(x.getString("holderAccNo"))
                        && Arrays.asList("CS01", "CS02").contains(x.getString("noteStatus")), false);
                if (n == null) {
                    return fail(rec, "票据不存在、非该账户出票或已交付");
                }
                snapshot(rec, n);
                JSONObject p = (JSONObject) n.remove("pending");
                if (p != null) {
                    n.put("cirStatus", p.getString("prevCir"));
                    settle((JSONObject) p.get("origin"), "BANK_FAIL", "交易已撤回");
                } else {
                    n.put("noteStatus", "CS05");
                    n.put("cirStatus", "TF0501");
                }
                return success(rec);
            }
            case "remitconfirm": {
                JSONObject n = pick(noteNo, d, x -> acct.equals(x.getString("drawerAccNo")), false);
                if (n == null) {
                    return fail(rec, "票据不存在或非该账户出票");
                }
                snapshot(rec, n);
                n.put("contractFile", first(d.getString("reserved2"), d.getString("reserved1")));
                return success(rec);
            }
            case "remitaccept":
            case "remitreceive": {
                JSONObject n = pick(noteNo, d, x -> acct.equals(x.getString("drawerAccNo")) && x.get("pending") == null
                        && acct.equals(x.getString("holderAccNo")), false);
                if (n == null) {
                    return fail(rec, "票据不存在、非该账户出票或有未完成的交易");
                }
                snapshot(rec, n);
                String ns = n.getString("noteStatus");
                if ("remitaccept".equals(op)) {
                    if (!"CS01".equals(ns)) {
                        return fail(rec, "票据不是待承兑状态");
                    }
                    side(n, "02", "remitaccept", acct, acctName, n.getString("acceptorAccNo"), n.getString("acceptorAccName"), n.getString("acceptorCnapsCode"));
                    n.put("noteStatus", "CS02");
                } else {
                    if (!"CS02".equals(ns)) {
                        return fail(rec, "票据未承兑，不能提示收票");
                    }
                    pend(n, rec, "receive", "03", acct, acctName, n.getString("payeeAccNo"), n.getString("payeeAccName"), n.getString("payeeCnapsCode"));
                    return processing(rec);
                }
                return success(rec);
            }
            case "ticketguarantee": {
                JSONObject n = pick(noteNo, d, x -> true, false);
                if (n == null) {
                    return fail(rec, "票据不存在");
                }
                snapshot(rec, n);
                side(n, "03", "ticketguarantee", acct, acctName, n.getString("holderAccNo"), n.getString("holderName"), n.getString("holderCnapsCode"));
                return success(rec);
            }
            case "nonnegotiablecancle": {
                JSONObject n = pick(noteNo, d, x -> acct.equals(x.getString("holderAccNo")), false);
                if (n == null) {
                    return fail(rec, "票据不存在或不在该账户名下");
                }
                snapshot(rec, n);
                n.put("transferFlag", "EM00");
                return success(rec);
            }
            default:
                return fail(rec, "不支持的票据操作：" + op);
        }
    }

    JSONObject find(String noteNo) {
        for (JSONObject n : list) {
            if (n.getString("noteNo").equals(noteNo)) {
                return n;
            }
        }
        return null;
    }

    /**
     * The note with this number that the predicate accepts and whose units cover the detail's
     * sub-range. With split allowed, a cover larger than asked (or than oppAmount) is split and
     * the asked part returned.
     */
    private JSONObject pick(String noteNo, JSONObject d, Predicate<JSONObject> who, boolean split) {
        long[] want = "1".equals(d.getString("grdBag")) ? range(d.getString("subRange"), d.getString("startNo"), d.getString("endNo")) : null;
        for (JSONObject n : new ArrayList<>(list)) {
            if (noteNo == null || !noteNo.equals(n.getString("noteNo")) || !who.test(n)) {
                continue;
            }
            if (want == null) {
                return n;
            }
            long s = num(n.getString("startNo"));
            long e = num(n.getString("endNo"));
            if (s > want[0] || want[1] > e) {
                continue;
            }
            if (split) {
                long end = want[1];
                BigDecimal opp = money(d.get("oppAmount"));
                if (opp != null && opp.signum() > 0 && want[0] + units(opp.toPlainString()) - 1 < end) {
                    end = want[0] + units(opp.toPlainString()) - 1;
                }
                if (want[0] > s) {
                    list.add(part(n, s, want[0] - 1));
                }
                if (end < e) {
                    list.add(part(n, end + 1, e));
                }
                setRange(n, new long[]{want[0], end});
            }
            return n;
        }
        return null;
    }

    private static JSONObject part(JSONObject n, long s, long e) {
        JSONObject copy = JSON.parseObject(n.toJSONString());
        setRange(copy, new long[]{s, e});
        return copy;
    }

    private JSONObject register(JSONObject d, String acct, String acctName, String noteNo) {
        JSONObject n = new JSONObject();
        if (noteNo == null || noteNo.isEmpty()) {
            noteNo = "5" + today() + String.format("%021d", ++noteSeq);
        }
        n.put("noteNo", noteNo);
        n.put("amount", first(d.getString("amount"), d.getString("draftAmount")));
        n.put("draftType", d.getString("draftType"));
        n.put("issueDate", first(date(d.getString("bookingDate")), today()));
        n.put("dueDate", date(d.getString("dueDate")));
        n.put("transferFlag", first(d.getString("transferFlag"), "EM00"));
        n.put("drawerAccNo", first(d.getString("drawerAccNo"), acct));
        n.put("drawerAccName", first(d.getString("drawerAccName"), acctName));
        n.put("drawerCnapsCode", d.getString("drawerCnapsCode"));
        n.put("drawerBankName", d.getString("drawerCnapsName"));
        n.put("acceptorAccNo", d.getString("acceptorAccNo"));
        n.put("acceptorAccName", d.getString("acceptorAccName"));
        n.put("acceptorCnapsCode", d.getString("acceptorBankCnaps"));
        n.put("acceptorBankName", d.getString("acceptorBankName"));
        n.put("payeeAccNo", d.getString("payeeAccNo"));
        n.put("payeeAccName", d.getString("payeeAccName"));
        n.put("payeeCnapsCode", d.getString("payeeCnapsCode"));
        n.put("payeeBankName", d.getString("payeeBankName"));
        n.put("contractNo", d.getString("contractNo"));
        n.put("autoAccept", d.getString("autoAccept"));
        n.put("autoReceive", d.getString("autoReceive"));
        n.put("remark", d.getString("desc"));
        n.put("grdBag", "1");
        n.put("holderAccNo", n.getString("drawerAccNo"));
        n.put("holderName", n.getString("drawerAccName"));
        n.put("holderCnapsCode", n.getString("drawerCnapsCode"));
        n.put("holderBankName", n.getString("drawerBankName"));
        n.put("noteStatus", "CS01");
        n.put("cirStatus", "TF0101");
        normalize(n);
        list.add(n);
        return n;
    }

    private static void pend(JSONObject n, JSONObject rec, String what, String code, String fromAcc, String fromName,
                             String toAcc, String toName, String toCnaps) {
        JSONObject p = new JSONObject();
        p.put("op", what);
        p.put("code", code);
        p.put("fromAccNo", fromAcc);
        p.put("fromAccName", fromName);
        p.put("toAccNo", toAcc);
        p.put("toAccName", toName);
        p.put("toCnaps", toCnaps);
        p.put("prevCir", n.getString("cirStatus"));
        p.put("date", today());
        p.put("origin", rec);
        n.put("pending", p);
        n.put("cirStatus", "TF0302");
    }

    private static void side(JSONObject n, String code, String subType, String fromAcc, String fromName,
                             String toAcc, String toName, String toCnaps) {
        JSONObject s = new JSONObject();
        s.put("noteNo", n.getString("noteNo"));
        s.put("businessCode", code);
        s.put("subType", subType);
        s.put("initiatorAcNo", fromAcc);
        s.put("initiatorName", fromName);
        s.put("opponentName", toName);
        s.put("opponentBankCnaps", toCnaps);
        s.put("accountNo", toAcc);
        s.put("amount", n.getString("amount"));
        s.put("currency", n.getString("currency"));
        s.put("transferFlag", n.getString("transferFlag"));
        s.put("signDate", today());
        n.getJSONArray("noteSidesInfo").add(s);
    }

    private static void hold(JSONObject n, String acc, String name, String bank, String cnaps) {
        n.put("holderAccNo", acc);
        n.put("holderName", name);
        n.put("holderBankName", bank);
        n.put("holderCnapsCode", cnaps);
    }

    private static void snapshot(JSONObject rec, JSONObject n) {
        rec.put("note", n);
        rec.put("billNo", n.getString("noteNo"));
        rec.put("oppAmount", n.getString("amount"));
        rec.put("grdBag", n.getString("grdBag"));
        rec.put("startNo", n.getString("startNo"));
        rec.put("endNo", n.getString("endNo"));
    }

    private static JSONObject success(JSONObject rec) {
        return settle(rec, "BANK_SUCCESS", "交易成功");
    }

    private static JSONObject processing(JSONObject rec) {
        return settle(rec, "BANK_PROCESSING", "待对方签收");
    }

    private static JSONObject fail(JSONObject rec, String msg) {
        return settle(rec, "BANK_FAIL", msg);
    }

    static JSONObject settle(JSONObject rec, String status, String msg) {
        if (rec != null) {
            rec.put("ebStatus", status);
            rec.put("ebStatusMsg", msg);
            rec.put("bankStatus", "BANK_SUCCESS".equals(status) ? "0" : "BANK_FAIL".equals(status) ? "1" : "2");
            rec.put("bankMsg", msg);
        }
        return rec;
    }

    // ---- values ----

    static String subRange(JSONObject n) {
        return "1".equals(n.getString("grdBag")) ? n.getString("startNo") + "," + n.getString("endNo") : "0";
    }

    private static void setRange(JSONObject n, long[] r) {
        if (r == null) {
            n.put("grdBag", "0");
            n.put("startNo", "0");
            n.put("endNo", "0");
        } else {
            n.put("grdBag", "1");
            n.put("startNo", String.valueOf(r[0]));
            n.put("endNo", String.valueOf(r[1]));
            n.put("amount", BigDecimal.valueOf(r[1] - r[0] + 1).divide(HUNDRED, 2, RoundingMode.UNNECESSARY).toPlainString());
        }
    }

    /** "a-b", "a,b" or zero-padded numbers, else startNo/endNo; null when none is a positive range. */
    static long[] range(String subRange, String startNo, String endNo) {
        if (subRange != null) {
            String[] parts = subRange.replaceAll("[^0-9]+", " ").trim().split(" ");
            if (parts.length == 2 && num(parts[0]) > 0 && num(parts[1]) >= num(parts[0])) {
                return new long[]{num(parts[0]), num(parts[1])};
            }
        }
        if (num(startNo) > 0 && num(endNo) >= num(startNo)) {
            return new long[]{num(startNo), num(endNo)};
        }
        return null;
    }

    static long units(String amount) {
        return new BigDecimal(amount).multiply(HUNDRED).longValue();
    }

    static long num(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static BigDecimal money(Object o) {
        if (o == null || String.valueOf(o).trim().isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(String.valueOf(o).trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static BigDecimal dec(Object o) {
        try {
            return o == null || String.valueOf(o).trim().isEmpty() ? null : new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** interest = amount * rate/100 * days / dayBasis, to the cent. */
    static BigDecimal interest(BigDecimal amount, BigDecimal rate, long days, int basis) {
        if (amount == null || rate == null || days <= 0) {
            return BigDecimal.ZERO.setScale(2);
        }
        return amount.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(HUNDRED.multiply(BigDecimal.valueOf(basis)), 2, RoundingMode.HALF_UP);
    }

    /** yyyyMMdd from yyyyMMdd or yyyy-MM-dd (null stays null). */
    static String date(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String digits = s.replace("-", "").trim();
        return digits.length() >= 8 ? digits.substring(0, 8) : digits;
    }

    static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    static long days(String from, String to) {
        if (date(from) == null || date(to) == null) {
            return 0;
        }
        return ChronoUnit.DAYS.between(LocalDate.parse(date(from), DateTimeFormatter.BASIC_ISO_DATE),
                LocalDate.parse(date(to), DateTimeFormatter.BASIC_ISO_DATE));
    }

    static String first(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }

    private static void putDefault(JSONObject n, String k, String v) {
        if (n.getString(k) == null || n.getString(k).isEmpty()) {
            n.put(k, v);
        }
    }
}
