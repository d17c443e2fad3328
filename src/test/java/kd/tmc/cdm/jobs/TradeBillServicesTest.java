/*
 * Runs the trade bill operations on seed F-tradebill.json, plus G-changeaudit.json for one test.
 * It checks what they do to drafts, draft logs, allocations, pay bills, surety bills and bill
 * trackers. Some tests seed with run and then call OperationServiceHelper directly on ids or on
 * loaded objects, which lets them read the operation result or the changed objects. The last two
 * tests check EndorseDraftTrade's change-bill filters. One builds an IDataModel over a loaded
 * change bill; the other uses run in "call" mode with a record reference.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.cdm.business.abstracts.tradebill.EndorseDraftTrade;

/** Jobs 22-27 and 92: the trade bill operations and the endorsement change draft filters (seed F-tradebill.json). */
public class TradeBillServicesTest extends JobTestSupport {
    /**
     * The main seed, shared by all tests but one.
     */
    private static final String SEED = "F-tradebill.json";
    private static final String TRADE = "cdm_drafttradebill";

    /**
     * compareTo ignores scale, so "400" matches a stored 400.00.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    /**
     * Returns the draft's log rows whose deleteflag is "0", used to count live logs before and
     * after an operation.
     */
    private static DynamicObjectCollection liveLogsOf(long draftId) {
        return QueryServiceHelper.query("cdm_draftbill_log", "id",
                new QFilter[]{new QFilter("draftid", "=", draftId), new QFilter("deleteflag", "=", "0")});
    }

    /** Job 27: two bills each taking 600 of draft 11 (1000); the second save's lock is refused. */
    @Test
    public void saveLocksTheDraftAndRefusesASecondLockOverItsAmount() {
        // Bill 1 takes 600 of draft 11's 1000, leaving 1000 - 600 = 400 available and 600 locked.
        // It makes one live log, whose id goes onto the bill's entry.
        String out = run(SEED, "op", TRADE, "save", "1");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject draft = load("cdm_draftbillf7", 11);
        assertAmount("400", draft.getBigDecimal("availableamount"));
        assertAmount("600", draft.getBigDecimal("lockedamount"));
        DynamicObjectCollection logs = liveLogsOf(11);
        assertEquals(1, logs.size());
        DynamicObject bill = load(TRADE, 1);
        assertEquals(logs.get(0).getLong("id"), bill.getDynamicObjectCollection("entrys").get(0).getLong("billlogid"));
        assertEquals("Supplier One", bill.getString("beendorsortext"));
        assertAmount("1000", bill.getBigDecimal("allbillsamount"));

        // Bill 2 also asks for 600 while only 400 is left, so the whole save fails with the
        // log-lock message.
        OperationResult second = OperationServiceHelper.executeOperate("save", TRADE, new Object[]{2L}, OperateOption.create());
        assertFalse(second.isSuccess());
        assertEquals("占用更新日志失败。", second.getMessage());
        // Draft 11 is re-read to show the refused save changed nothing: still 400 and 600, still
        // one live log. Bill 2's entry holds log id 0.
        draft = load("cdm_draftbillf7", 11);
        assertAmount("400", draft.getBigDecimal("availableamount"));
        assertAmount("600", draft.getBigDecimal("lockedamount"));
        assertEquals(1, liveLogsOf(11).size());
        assertEquals(0L, load(TRADE, 2).getDynamicObjectCollection("entrys").get(0).getLong("billlogid"));
    }

    /** Job 22: the audit recomputes the amounts on the bills it is given, except for bills from allocation. */
    @Test
    public void auditRecomputesAllBillsAmountAndInterest() {
        // The seed is loaded by a call to clearChanged on kd.bos.host.Store. The two bills are
        // then loaded as objects.
        run(SEED, "call", "kd.bos.host.Store", "clearChanged");
        DynamicObject payInterest = load(TRADE, 3);
        DynamicObject fromAlloc = load(TRADE, 4);
        // The loaded objects are passed instead of ids, and the checks read the recomputed amounts
        // from those same objects.
        OperationResult result = OperationServiceHelper.executeOperate("audit", TRADE, new Object[]{payInterest, fromAlloc}, OperateOption.create());
        assertTrue(result.isSuccess());
        assertAmount("1500", payInterest.getBigDecimal("allbillsamount"));
        assertAmount("50", payInterest.getBigDecimal("discount_interest"));
        // Bill 4 comes from allocation and keeps a total of 0, so the recompute skipped it.
        assertAmount("0", fromAlloc.getBigDecimal("allbillsamount"));
        DynamicObject stored3 = load(TRADE, 3);
        DynamicObject stored4 = load(TRADE, 4);
        // Stored bill 3 is audited (C). It gets a nonzero batch sequence that differs from bill
        // 4's.
        assertEquals("C", stored3.getString("billstatus"));
        assertNotEquals(0L, stored3.getLong("batchseqid"));
        assertNotEquals(stored3.getLong("batchseqid"), stored4.getLong("batchseqid"));
    }

    /** Job 23: draft 16 is swapped for draft 17 on trade bill TB-8. */
    @Test
    public void changeAuditSwapsTheDraftOfTheTradeBill() {
        String out = run(SEED, "op", "cdm_tradebillchange", "audit", "900");
        // Auditing change record 900 does the swap on TB-8.
        assertTrue(out, out.startsWith("success: true"));
        DynamicObjectCollection entries = load(TRADE, 8).getDynamicObjectCollection("entrys");
        assertEquals(1, entries.size());
        assertEquals(17L, entries.get(0).getDynamicObject("draftbill").getLong("id"));
        // The swapped entry takes the new log 9003 and has changeflag set.
        assertEquals(9003L, entries.get(0).getLong("billlogid"));
        assertTrue(entries.get(0).getBoolean("changeflag"));
        // Draft 16 is freed: 400 available, 0 locked, status success, and its old log 9002 flagged
        // deleted.
        DynamicObject replaced = load("cdm_draftbillf7", 16);
        assertAmount("400", replaced.getBigDecimal("availableamount"));
        assertAmount("0", replaced.getBigDecimal("lockedamount"));
        assertEquals("success", replaced.getString("draftbilltranstatus"));
        assertTrue(load("cdm_draftbill_log", 9002).getBoolean("deleteflag"));
        // The output shows tracker row 701 deleted and a new tracker row linking draft 17 to trade
        // bill 8.
        assertTrue(out, out.contains("botp_billtracker 701: deleted"));
        assertTrue(out, out.contains("\"sentitykey\":\"cdm_receivablebill\",\"sbillid\":17,\"tentitykey\":\"cdm_drafttradebill\",\"tbillid\":8"));
    }

    /** Job 23: one batch swaps the drafts of two trade bills made from two entries of one direct-dispatch allocation. */
    @Test
    public void changeAuditOfTwoAllocationTradeBillsInOneBatchSwapsBoth() {
        // Change records 951 and 952 are audited together in one batch from their own seed.
        String out = run("G-changeaudit.json", "op", "cdm_tradebillchange", "audit", "951,952");
        assertTrue(out, out.startsWith("success: true"));
        // Allocation 960's two entries now point at drafts 33 and 34, in entry order.
        DynamicObjectCollection allocEntries = load("cdm_draftallocation", 960).getDynamicObjectCollection("entryentity");
        assertEquals(33L, allocEntries.get(0).getDynamicObject("e_draftbill").getLong("id"));
        assertEquals(34L, allocEntries.get(1).getDynamicObject("e_draftbill").getLong("id"));
        DynamicObject payBill = load("cas_paybill", 970);
        assertEquals(33L, payBill.getDynamicObjectCollection("cas_draftinfo").get(0).getDynamicObject("draftbillinfo").getLong("id"));
        assertEquals(34L, payBill.getDynamicObjectCollection("cas_draftinfo").get(1).getDynamicObject("draftbillinfo").getLong("id"));
        // The pay bill's settlement number joins the two new draft numbers with ";", in entry
        // order.
        assertEquals("N-33;N-34", payBill.getString("settletnumber"));
        // Drafts 31 and 32 end with pool lock status "0".
        assertEquals("0", load("cdm_receivablebill", 31).getString("poollockstatus"));
        assertEquals("0", load("cdm_receivablebill", 32).getString("poollockstatus"));
    }

    /** Job 24: deleting TB-5 releases its lock, reverts its pay bill and drops its tracker row. */
    @Test
    public void deleteReleasesTheLockAndRevertsThePayBill() {
        // Deleting TB-5 also deletes tracker row 700, as the output shows.
        String out = run(SEED, "op", TRADE, "delete", "5");
        assertTrue(out, out.startsWith("success: true"));
        assertTrue(out, out.contains("cdm_drafttradebill 5: deleted") && out.contains("botp_billtracker 700: deleted"));
        DynamicObject draft = load("cdm_draftbillf7", 13);
        // Draft 13's 800 is fully available again: nothing locked, no lock source and no related
        // cash bill entries.
        assertAmount("800", draft.getBigDecimal("availableamount"));
        assertAmount("0", draft.getBigDecimal("lockedamount"));
        assertEquals(0L, draft.getLong("locksourcebillid"));
        assertTrue(draft.getDynamicObjectCollection("releatedcasbillentrys").isEmpty());
        assertTrue(load("cdm_draftbill_log", 9001).getBoolean("deleteflag"));
        // Pay bill 500 ends in status C.
        assertEquals("C", load("cas_paybill", 500).getString("billstatus"));
    }

    /** Job 25: completing the payoff bill TB-6 marks the surety debt of payable draft 21 paid off. */
    @Test
    public void drawBillSaveMarksSuretyDebtPaidOff() {
        String out = run(SEED, "op", TRADE, "drawbillsave", "6");
        assertTrue(out, out.startsWith("success: true"));
        // Only the first entry of surety bill 800 is checked.
        assertEquals("payoffed", load("fbd_suretybill", 800).getDynamicObjectCollection("entry").get(0).getString("debtstatus"));
    }

    /** Job 26: fail-repay of TB-7 resets its failed draft 14 and flags only the failed entry. */
    @Test
    public void failRepayResetsTheFailedDraft() {
        // TB-7 has two entries, and only the first one failed.
        String out = run(SEED, "op", TRADE, "failrepay", "7");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject bill = load(TRADE, 7);
        assertTrue(bill.getBoolean("isrepay"));
        assertTrue(bill.getDynamicObjectCollection("entrys").get(0).getBoolean("entryisrepay"));
        assertFalse(bill.getDynamicObjectCollection("entrys").get(1).getBoolean("entryisrepay"));
        // Draft 14 is set back to success with its electronic flag cleared.
        DynamicObject draft = load("cdm_receivablebill", 14);
        assertEquals("success", draft.getString("draftbilltranstatus"));
        assertFalse(draft.getBoolean("electag"));
        // pushdrafttradebill: a repay bill linked to TB-7 carrying only the failed entry
        DynamicObject link = QueryServiceHelper.queryOne("botp_billtracker", "tbillid", new QFilter[]{new QFilter("sbillid", "=", 7L)});
        // The repay bill is found through the tracker row whose source bill is 7.
        DynamicObject repay = load(TRADE, link.getLong("tbillid"));
        assertTrue(repay.getBoolean("isrepaygen"));
        // The repay bill holds just one entry, for draft 14.
        assertEquals(1, repay.getDynamicObjectCollection("entrys").size());
        assertEquals(14L, repay.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getPkValue());
        // deleting the repay bill gives TB-7 its failed entry back
        assertTrue(OperationServiceHelper.executeOperate("delete", TRADE, new Object[]{repay.getPkValue()}, OperateOption.create()).isSuccess());
        // Deleting the repay bill clears entryisrepay on TB-7's first entry again.
        assertFalse(load(TRADE, 7).getDynamicObjectCollection("entrys").get(0).getBoolean("entryisrepay"));
    }

    /** Job 92: drafts for change bill CH-910 whose draft 73 was saved and then taken off the screen. */
    @Test
    public void endorseChangeFiltersKeepSavedDraftsAndDropChosenOnes() {
        // The seed is loaded by the clearChanged call, and change bill 910 is then read into
        // memory.
        run(SEED, "call", "kd.bos.host.Store", "clearChanged");
        DynamicObject change = load("cdm_tradebillchange", 910);
        // Clearing havechange_entry only in memory leaves draft 73 saved on the stored bill but no
        // longer on the screen.
        change.getDynamicObjectCollection("havechange_entry").clear();
        // The model returns the loaded change bill and its entries, so the filters see the
        // in-memory state with the cleared entry.
        IDataModel model = new IDataModel() {
            public DynamicObject getDataEntity(boolean includeEntries) {
                return change;
            }

            public DynamicObjectCollection getEntryEntity(String entryKey) {
                return change.getDynamicObjectCollection(entryKey);
            }
        };
        // getInstance's result is cast to EndorseDraftTrade to reach getDraftChangeBillQFilters.
        List<QFilter> filters = ((EndorseDraftTrade) EndorseDraftTrade.getInstance()).getDraftChangeBillQFilters(model);
        // A TreeSet sorts the ids, so the string comparison does not depend on query order.
        Set<Long> ids = new TreeSet<>();
        for (DynamicObject row : QueryServiceHelper.query("cdm_draftbillf7", "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        // Drafts 71 and 73 are the only ones the filters let through.
        assertEquals("[71, 73]", ids.toString());
    }

    /** Job 92: the filters of change bill CH-920 take its currency and draft type. */
    @Test
    public void endorseChangeFiltersTakeTheBillsCurrencyAndDraftType() {
        // The "@cdm_tradebillchange:920" argument names a stored record that run passes in. The
        // returned filters are then checked as text.
        String out = run(SEED, "call", "kd.tmc.cdm.business.abstracts.tradebill.EndorseDraftTrade", "getDraftChangeBillQFilters",
                "@cdm_tradebillchange:920");
        // The filters hold the change bill's currency 1 and draft type 7.
        assertTrue(out, out.contains("\"property\":\"currency\",\"value\":1}"));
        assertTrue(out, out.contains("\"property\":\"draftbilltype\",\"value\":7}"));
    }
}
