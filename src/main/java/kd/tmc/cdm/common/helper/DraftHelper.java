/*
 * Draft bill helpers used across the payable, receivable and trade bill operations.
 * - Links with the cash module: getPayBillDatas loads the drafts a cash pay bill occupies (marking
 *   them occupied by it, or releasing them), updateDratBillCasEntry adds or deletes the draft's
 *   related-cash-bill row (releatedcasbillentrys) for one cash bill and saves the drafts it
 *   changed, checkReleatedByPayBillSelectEndorseBill finds the pay bill that selected an endorse
 *   bill's drafts, getBillIds and existsRecBillByBatch find linked cash bills, and
 *   callIfmTransBillPayStatus sets the pay status of an IFM transfer handling bill.
 * - Draft data: draft type tests (electronic, promissory), maturity from a business date,
 *   sub-ticket range overlap tests, the bill identity code and range fields, bank numbers filled
 *   from bank references (and back on import), the all-discount flag and the draft status that a
 *   trade type leads to.
 * - Trade bill lookups: pay-interest trade bills still in transit or partly transferred, and
 *   guarantee-discount registrations of a draft.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class DraftHelper {

    /** Bank reference field and the union number text field it fills, on drafts and trade bills. */
    private static final String[][] BANK_NO_FIELDS = {{"drawerbank", "drawerbankno"}, {"receiverbank", "receiverbankno"},
            {"accepterbank", "accepterbankno"}, {"deliveropenbank", "deliveropenbanknum"}, {"bank", "bankcode"},
            {"pledgeeopenbank", "pledgeeopenbanknumber"}};

    // ---------------------------------------------------------------- links with cash bills

    /**
     * Loads the drafts (cdm_draftbillf7). occupy marks each as endorse-paid and locked by the cash
     * pay bill; release clears that lock and returns only the drafts that were held by or linked
     * to the pay bill. With neither flag the drafts are returned unchanged.
     */
    public static Set<DynamicObject> getPayBillDatas(Set<Long> draftIds, long casBillId, boolean occupy, boolean release) {
        Set<DynamicObject> result = new LinkedHashSet<>();
        if (EmptyUtil.isEmpty(draftIds)) {
            return result;
        }
        DynamicObject[] drafts = TmcDataServiceHelper.load(draftIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
        for (DynamicObject draft : drafts) {
            if (occupy) {
                draft.set("isendorsepay", true);
                draft.set("locksourcebilltype", "cas_paybill");
                draft.set("locksourcebillid", casBillId);
                result.add(draft);
            } else if (release) {
                boolean locked = draft.getLong("locksourcebillid") == casBillId;
                if (locked) {
                    draft.set("isendorsepay", false);
                    draft.set("locksourcebilltype", null);
                    draft.set("locksourcebillid", 0L);
                }
                if (locked || findCasEntry(draft, "cas_paybill", casBillId) != null) {
                    result.add(draft);
                }
            } else {
                result.add(draft);
            }
        }
        return result;
    }

    /**
     * action "add" appends a releatedcasbillentrys row for the cash bill (number, date, amount and
     * times taken from it) to every draft that lacks one; "delete" removes that row. The drafts
     * that changed are saved and returned.
     */
    public static Set<DynamicObject> updateDratBillCasEntry(Set<DynamicObject> drafts, String casBillType, String action, long casBillId) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        if (EmptyUtil.isEmpty(drafts)) {
            return changed;
        }
        DynamicObject casBill = null;
        if ("add".equals(action) && QueryServiceHelper.exists(casBillType, casBillId)) {
            casBill = BusinessDataServiceHelper.loadSingle(casBillId, casBillType);
        }
        for (DynamicObject draft : drafts) {
            DynamicObjectCollection rows = draft.getDynamicObjectCollection("releatedcasbillentrys");
            if ("add".equals(action) && findCasEntry(draft, casBillType, casBillId) == null) {
                DynamicObject row = rows.addNew();
                row.set("rel_billtype", casBillType);
                row.set("rel_billid", casBillId);
                row.set("rel_isrefuse", false);
                if (casBill != null) {
                    row.set("rel_billno", casBill.getString("billno"));
                    row.set("rel_bizdate", casBill.getDate("bizdate"));
                    row.set("rel_billamount", "cas_recbill".equals(casBillType) ? casBill.getBigDecimal("actrecamt") : casBill.getBigDecimal("actpayamt"));
                    row.set("rel_createtime", casBill.getDate("createtime"));
                    row.set("rel_modifytime", casBill.getDate("modifytime"));
                }
                changed.add(draft);
            } else if ("delete".equals(action)
                    && rows.removeIf(row -> casBillType.equals(row.getString("rel_billtype")) && row.getLong("rel_billid") == casBillId)) {
                changed.add(draft);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return changed;
    }

    private static DynamicObject findCasEntry(DynamicObject draft, String casBillType, long casBillId) {
        for (DynamicObject row : draft.getDynamicObjectCollection("releatedcasbillentrys")) {
            if (casBillType.equals(row.getString("rel_billtype")) && row.getLong("rel_billid") == casBillId) {
                return row;
            }
        }
        return null;
    }

    /**
     * For an endorse trade bill, the id (as text) of a cash pay bill that selected one of its
     * drafts for payment; "" when there is none.
     */
    public static String checkReleatedByPayBillSelectEndorseBill(DynamicObject tradeBill) {
        if (!DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"))) {
            return "";
        }
        Set<Long> draftIds = new LinkedHashSet<>();
        for (DynamicObject draft : TradeBillHelper.entryDrafts(tradeBill)) {
            draftIds.add(draft.getLong("id"));
        }
        if (draftIds.isEmpty()) {
            return "";
        }
        DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id",
                new QFilter[]{new QFilter("draftbill.fbasedataid", "in", draftIds)});
        return payBills.isEmpty() ? "" : String.valueOf(payBills.get(0).getLong("id"));
    }

    /**
     * Ids of the bills of entityName linked to a draft: those listing it in their draftbill field
     * and those the bill-flow tracker links to it, as its source (isSource) or as its target.
     */
    public static List<Long> getBillIds(Object draftId, boolean isSource, String entityName) {
        Set<Long> ids = new LinkedHashSet<>();
        long id = Long.parseLong(String.valueOf(draftId));
        for (DynamicObject row : QueryServiceHelper.query(entityName, "id",
                new QFilter[]{new QFilter("draftbill.fbasedataid", "=", id)})) {
            ids.add(row.getLong("id"));
        }
        QFilter trackerFilter = isSource
                ? new QFilter("sentitykey", "=", entityName).and(new QFilter("tbillid", "=", id))
                : new QFilter("tentitykey", "=", entityName).and(new QFilter("sbillid", "=", id));
        for (DynamicObject row : QueryServiceHelper.query("botp_billtracker", "sbillid,tbillid", new QFilter[]{trackerFilter})) {
            ids.add(row.getLong(isSource ? "sbillid" : "tbillid"));
        }
        return new ArrayList<>(ids);
    }

    /** Receivable drafts (by id) for which a cash receipt (cas_recbill) has been received. */
    public static Map<Long, Boolean> existsRecBillByBatch(Object[] draftIds) {
        Map<Long, Boolean> result = new HashMap<>();
        if (EmptyUtil.isEmpty(draftIds)) {
            return result;
        }
        Set<Long> ids = new LinkedHashSet<>();
        for (Object draftId : draftIds) {
            ids.add(Long.valueOf(String.valueOf(draftId)));
        }
        QFilter paid = new QFilter("billstatus", "=", BillStatusEnum.PAYED.getValue());
        String[] paths = {"draftbill.fbasedataid.id", "cas_draftinfo.draftbillinfo.id"};
        for (String path : paths) {
            DynamicObjectCollection rows = QueryServiceHelper.query("cas_recbill", "id," + path + " as draftid",
                    new QFilter[]{paid, new QFilter(path, "in", ids)});
            for (DynamicObject row : rows) {
                if (ids.contains(row.getLong("draftid"))) {
                    result.put(row.getLong("draftid"), Boolean.TRUE);
                }
            }
        }
        return result;
    }

    /** Sets the pay status of the IFM transfer handling bill a payable draft came from; returns an error text or "". */
    public static String callIfmTransBillPayStatus(DynamicObject payableBill, String payStatus) {
        long transBillId = payableBill.getLong("sourcebillid");
        if (!QueryServiceHelper.exists("ifm_transhandlebill", transBillId)) {
            return String.format(ResManager.loadKDString("未找到来源的资金调拨处理单（%s）", "DraftHelper_0", "tmc-cdm-common"), transBillId);
        }
        try {
            DynamicObject transBill = BusinessDataServiceHelper.loadSingle(transBillId, "ifm_transhandlebill");
            transBill.set("paystatus", payStatus);
            SaveServiceHelper.save(new DynamicObject[]{transBill});
            return "";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    // ---------------------------------------------------------------- draft type and dates

    public static boolean isElectricDraft(DynamicObject draftBillType) {
        return draftBillType != null && BillMediumEnum.ELECTRIC.getValue().equals(draftBillType.getString("billmedium"));
    }

    /** Whether a draft type (record or id) has the promissory-note settlement type. */
    public static boolean isPromissory(Object draftBillType) {
        if (EmptyUtil.isEmpty(draftBillType)) {
            return false;
        }
        String settlementType;
        if (draftBillType instanceof DynamicObject) {
            settlementType = ((DynamicObject) draftBillType).getString("settlementtype");
        } else {
            DynamicObject type = QueryServiceHelper.queryOne("cdm_billtype", "id,settlementtype",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(String.valueOf(draftBillType)))});
            settlementType = type == null ? null : type.getString("settlementtype");
        }
        return SettleMentTypeEnum.PROMISSORY.getValue().equals(settlementType);
    }

    /**
     * Maturity date for a draft whose expiry was not given: the business date plus the draft type's
     * longest term (maxterm months on cdm_billtype, otherwise 12 months for electronic and 6 for
     * paper drafts).
     */
    public static Date dealDateByImport(DynamicObject draftBillType, Date bizDate) {
        if (bizDate == null || draftBillType == null) {
            return null;
        }
        int months = draftBillType.getInt("maxterm");
        if (months <= 0) {
            months = isElectricDraft(draftBillType) ? 12 : 6;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizDate);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    // ---------------------------------------------------------------- sub-ticket ranges

    /** Whether a stored range "from-to" overlaps [start, end]; blank, "0" or unparsable ranges never do. */
    public static boolean isRepeatDraftBillNo(String storedRange, Long start, Long end) {
        long[] range = parseRange(storedRange);
        return range != null && start != null && end != null && start <= range[1] && end >= range[0];
    }

    public static boolean isRepeatHoldEleDraft(String storedRange, long start, long end) {
        return isRepeatDraftBillNo(EleDraftHelper.tranSubRangeStyle(storedRange), start, end);
    }

    static long[] parseRange(String range) {
        if (EmptyUtil.isEmpty(range) || !range.contains("-")) {
            return null;
        }
        String[] parts = range.trim().split("-");
        try {
            return new long[]{Long.parseLong(parts[0].trim()), Long.parseLong(parts[1].trim())};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Fills the range fields (start and end flag, quantity) from subbillrange and the identity
     * code: the draft number, followed by "-" and the range for a split draft. A new bill (or one
     * without them) also keeps its amount and range as the original sub-ticket amount and range.
     */
    public static void setBillCodeinfo(DynamicObject bill, boolean isExist) {
        String draftBillNo = bill.getString("draftbillno");
        String subRange = bill.getString("subbillrange");
        long[] range = parseRange(subRange);
        if (range != null) {
            bill.set("subbillstartflag", range[0]);
            bill.set("subbillendflag", range[1]);
            bill.set("subbillquantity", range[1] - range[0] + 1);
        }
        if (EmptyUtil.isNoEmpty(draftBillNo)) {
            bill.set("billidentitycode", range != null ? draftBillNo + "-" + subRange.trim() : draftBillNo);
        }
        if (!isExist || EmptyUtil.isEmpty(bill.getBigDecimal("originalsubbillamount"))) {
            bill.set("originalsubbillamount", bill.getBigDecimal("amount"));
        }
        if ((!isExist || EmptyUtil.isEmpty(bill.getString("originalsubbillrang"))) && range != null) {
            bill.set("originalsubbillrang", subRange.trim());
        }
    }

    public static void setBillCodeinfo(DynamicObject bill) {
        setBillCodeinfo(bill, false);
    }

    // ---------------------------------------------------------------- bill fields

    /**
     * Fills each bank number field from its bank reference (bd_bebank union_number) when empty.
     * On an import (variable importtag_of_datasource) a bank number given without its reference
     * finds the bank instead.
     */
    public static void fillBankNoForImport(Map<String, String> variables, DynamicObject bill) {
        boolean isImport = variables != null && variables.containsKey("importtag_of_datasource");
        for (String[] pair : BANK_NO_FIELDS) {
            if (!bill.containsProperty(pair[0]) && !bill.containsProperty(pair[1])) {
                continue;
            }
            Object bankValue = bill.get(pair[0]);
            DynamicObject bank = bankValue instanceof DynamicObject ? (DynamicObject) bankValue : null;
            String bankNo = bill.getString(pair[1]);
            if (bank != null && EmptyUtil.isEmpty(bankNo)) {
                String unionNo = bank.getString("union_number");
                if (EmptyUtil.isEmpty(unionNo) && bank.getPkValue() != null) {
                    DynamicObject stored = QueryServiceHelper.queryOne("bd_bebank", "id,union_number",
                            new QFilter[]{new QFilter("id", "=", bank.getPkValue())});
                    unionNo = stored == null ? null : stored.getString("union_number");
                }
                if (EmptyUtil.isNoEmpty(unionNo)) {
                    bill.set(pair[1], unionNo);
                }
            } else if (bank == null && isImport && EmptyUtil.isNoEmpty(bankNo)) {
                DynamicObject found = EleDraftHelper.findBeBankByUnionNumber(bankNo);
                if (found != null) {
                    bill.set(pair[0], found);
                }
            }
        }
    }

    /** A discount trade bill is an all-amount discount when every draft's interest is paid by the buyer. */
    public static void setIsAllDiscountValue(DynamicObject tradeBill) {
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        boolean allDiscount = DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeBill.getString("tradetype")) && !entrys.isEmpty()
                && entrys.stream().allMatch(e -> e.getDynamicObject("draftbill") != null && e.getDynamicObject("draftbill").getBoolean("ispayinterest"));
        tradeBill.set("isalldiscount", allDiscount);
    }

    /** Draft status reached through a trade type, "" for a value that is not a trade type. */
    public static String tradeTypeStatus(String tradeType) {
        return DraftTradeTypeEnum.getByValue(tradeType) == null ? "" : DraftBillStatusEnum.getValue(tradeType);
    }

    public static boolean getCdmParameterBoolean(long orgId, String paramKey) {
        Object value = TmcParameterHelper.getAppParameter(AppMetadataCache.getAppInfo("cdm").getId(), orgId, paramKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    // ---------------------------------------------------------------- trade bill lookups

    /**
     * Whether a draft has a buyer-pays-interest trade bill that is still in transit (not audited)
     * or whose audited transfer amounts add up to less than the draft amount.
     */
    public static boolean isHavePayInterestTradeBill(Object draftId, BigDecimal amount) {
        long id = Long.parseLong(String.valueOf(draftId));
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_drafttradebill",
                "id,billstatus,entrys.draftbill.id,entrys.billamt",
                new QFilter[]{new QFilter("tradetype", "=", DraftTradeTypeEnum.PAYINTEREST.getValue()),
                        new QFilter("entrys.draftbill.id", "=", id)});
        BigDecimal transferred = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            if (row.getLong("entrys.draftbill.id") != id) {
                continue;
            }
            if (!BillStatusEnum.AUDIT.getValue().equals(row.getString("billstatus"))) {
                return true;
            }
            transferred = transferred.add(row.getBigDecimal("entrys.billamt"));
        }
        return transferred.signum() > 0 && amount != null && transferred.compareTo(amount) < 0;
    }

    /** Whether a draft is registered for guarantee discount (cdm_guarantee_discount) and not released again. */
    public static boolean isHaveEndorseTradeBill(Object draftId) {
        long id = Long.parseLong(String.valueOf(draftId));
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_guarantee_discount",
                "id,biztype,billentries.draftbill as draftid", new QFilter[]{new QFilter("billentries.draftbill", "=", id)});
        List<String> releaseTypes = Arrays.asList(GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue(), GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue());
        int balance = 0;
        for (DynamicObject row : rows) {
            if (row.getLong("draftid") == id) {
                balance += releaseTypes.contains(row.getString("biztype")) ? -1 : 1;
            }
        }
        return balance > 0;
    }
}
