/*
 * Drives draft allocation bills through operations and service calls on the seed data, then checks
 * the stored results. Each test calls run from JobTestSupport with the seed file and either "op"
 * plus entity, operation and ids, or "call" plus class, method and arguments, and reads the text
 * it returns. Results are then read back through load(entity, id) and QueryServiceHelper queries
 * on the draft log. The tests cover adjust, submit and its lock release, the operation proxy's
 * confirm, and endorse creation with its account choice and its failures.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Draft allocation (pool transfer) bills: adjust, submit, header calculation, draft operation proxy, endorse creation. */
public class AllocationJobsTest extends JobTestSupport {

    /**
     * Seed data named in every run call; the ids the tests load are expected to be in it.
     */
    private static final String SEED = "A-allocation.json";

    /**
     * Compares with compareTo so scale does not matter: 150 equals 150.00, which assertEquals on
     * two BigDecimal values would reject.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void adjustClosesOnlyBillsWhoseEntriesAreAllFinished() {
        // Adjust runs over bills 1, 2 and 3; only bill 1 ends finished with sucamount 150, and the
        // output has no line for bill 2 or 3.
        String out = run(SEED, "op", "cdm_draftallocation", "adjust", "1,2,3");
        assertTrue(out, out.startsWith("success: true"));
        assertEquals("finished", load("cdm_draftallocation", 1).getString("transstatus"));
        assertAmount("150", load("cdm_draftallocation", 1).getBigDecimal("sucamount"));
        // Bill 2 keeps a null transstatus, since its entries are not all finished.
        assertEquals(null, load("cdm_draftallocation", 2).getString("transstatus"));
        assertFalse(out, out.contains("cdm_draftallocation 2:") || out.contains("cdm_draftallocation 3:"));
    }

    @Test
    public void submitLocksTheDraftsAndWritesLogIdsToEntries() {
        String out = run(SEED, "op", "cdm_draftallocation", "submit", "4");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject bill = load("cdm_draftallocation", 4);
        assertEquals("B", bill.getString("billstatus"));
        DynamicObject draft = load("cdm_draftbillf7", 11);
        // Locking moves 60 of draft 11's 100 out of the available amount: 40 available plus 60
        // locked still makes 100.
        assertAmount("40", draft.getBigDecimal("availableamount"));
        assertAmount("60", draft.getBigDecimal("lockedamount"));
        long logId = bill.getDynamicObjectCollection("entryentity").get(0).getLong("draftbilllogid");
        // The entry's draftbilllogid must lead to a log for draft 11 from source bill 4 whose deal
        // amount is the locked 60.
        DynamicObject log = QueryServiceHelper.queryOne("cdm_draftbill_log", "draftid,sourcebillid,dealamount",
                new QFilter[]{new QFilter("id", "=", logId)});
        assertEquals(11L, log.getLong("draftid"));
        assertEquals(4L, log.getLong("sourcebillid"));
        assertAmount("60", log.getBigDecimal("dealamount"));

        // A second submit with autoallocation=true clears the entry's log id to 0 and brings the
        // available amount back to the full 100.
        run(SEED, "op", "cdm_draftallocation", "submit", "4", "autoallocation=true");
        assertEquals(0L, load("cdm_draftallocation", 4).getDynamicObjectCollection("entryentity").get(0).getLong("draftbilllogid"));
        assertAmount("100", load("cdm_draftbillf7", 11).getBigDecimal("availableamount"));
    }

    @Test
    public void operateProxyConfirmCreatesMissingLogThenCompletes() {
        // Draft 81 comes without a log and with billamt 0; draft 82 comes with log 900 and billamt
        // 300.
        String out = run(SEED, "call", "kd.tmc.cdm.business.lock.DraftOperateServiceProxy", "confirm",
                "{\"dyTypename\":\"cdm_drafttradebill\",\"tradeBillId\":70,\"number\":\"TB-70\",\"tradetype\":\"endorse\","
                        + "\"draftOperateSubInfoList\":[{\"draftbillId\":81,\"billamt\":0},{\"draftbillId\":82,\"billlog\":900,\"billamt\":300}]}");
        // The expected fragments fix the key order of each result, so a change in the JSON field
        // order breaks this check.
        assertTrue(out, out.contains("\"draftbillId\":81,\"success\":true") && out.contains("\"billlog\":900,\"draftbillId\":82,\"success\":true"));
        DynamicObject onWay = load("cdm_draftbillf7", 81);
        // Draft 81 ends unlocked, not endorse-paid, with 0 locked and 500 used, although its
        // billamt was 0.
        assertEquals(0L, onWay.getLong("locksourcebillid"));
        assertFalse(onWay.getBoolean("isendorsepay"));
        assertAmount("0", onWay.getBigDecimal("lockedamount"));
        assertAmount("500", onWay.getBigDecimal("usedamount"));
        DynamicObjectCollection logs = QueryServiceHelper.query("cdm_draftbill_log", "id,dealamount,bizstatus",
                new QFilter[]{new QFilter("draftid", "=", 81L), new QFilter("sourcebillid", "=", 70L)});
        // Exactly one log for draft 81 and trade bill 70 must exist, the one confirm created, with
        // deal amount 500 and status success.
        assertEquals(1, logs.size());
        assertAmount("500", logs.get(0).getBigDecimal("dealamount"));
        assertEquals("success", logs.get(0).getString("bizstatus"));
        // Draft 82 uses its given log 900: 300 used and that log marked success.
        assertAmount("300", load("cdm_draftbillf7", 82).getBigDecimal("usedamount"));
        assertEquals("success", load("cdm_draftbill_log", 900).getString("bizstatus"));
    }

    @Test
    public void endorseCreateMakesAuditedTradeBillsLinksThemAndSumsTheHeader() {
        // Argument 601 is the entry of allocation 60; the last argument is false here and true in
        // the retry test.
        String out = run(SEED, "call", "kd.tmc.cdm.business.pool.actions.impl.EndorseCreateAction", "execute",
                "@cdm_draftallocation:60", "601", "false");
        assertTrue(out, out.startsWith("returned: true"));
        // CalculationHeadService: both entries (100 and 50) succeeded; the seed's sucamount is unset
        assertAmount("150", load("cdm_draftallocation", 60).getBigDecimal("sucamount"));
        DynamicObjectCollection rows = load("cdm_draftallocation", 60).getDynamicObjectCollection("entryentity");
        // Each entry must be success and linked through inendorsebill to an audited trade bill (C)
        // that points back through sourcebillentryid, endorses to 200 from company 100 into
        // account 6222502, and carries the entry's draft.
        for (DynamicObject row : rows) {
            assertEquals("success", row.getString("e_transoptionstatus"));
            DynamicObject trade = load("cdm_drafttradebill", row.getLong("inendorsebill"));
            assertEquals("C", trade.getString("billstatus"));
            assertEquals(row.getLong("id"), trade.getLong("sourcebillentryid"));
            assertEquals(200L, trade.getDynamicObject("beendorsor").getLong("id"));
            assertEquals(100L, trade.getDynamicObject("company").getLong("id"));
            assertEquals("6222502", trade.getString("bankacct"));
            assertEquals("Branch account", trade.getString("oppaccname"));
            assertEquals(row.getDynamicObject("e_draftbill").getLong("id"),
                    trade.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getLong("id"));
        }
        // upward step, indirect rule: the pool account is the setting of the draft bank's category
        run(SEED, "call", "kd.tmc.cdm.business.pool.actions.impl.EndorseCreateAction", "execute", "@cdm_draftallocation:61", "611", "false");
        long up = load("cdm_draftallocation", 61).getDynamicObjectCollection("entryentity").get(0).getLong("inendorsebill");
        // The upward step of bill 61 lands on 6222503, not on the 6222502 of bill 60.
        assertEquals("6222503", load("cdm_drafttradebill", up).getString("bankacct"));
    }

    /** The in-company 200 has no e-draft setting, so the debtor bank comes from its account 502 of the draft bank's category. */
    @Test
    public void endorseCreateFillsDebtorBankFromAnAccountOfTheDraftBanksCategory() {
        String out = run(SEED, "call", "kd.tmc.cdm.business.pool.actions.impl.EndorseCreateAction", "execute",
                "@cdm_draftallocation:62", "621", "false");
        assertTrue(out, out.startsWith("returned: true"));
        long tradeId = load("cdm_draftallocation", 62).getDynamicObjectCollection("entryentity").get(0).getLong("inendorsebill");
        DynamicObject trade = load("cdm_drafttradebill", tradeId);
        assertEquals("6222502", trade.getString("bankacct"));
        // Bank code 102100 and bank 8 come along with account 502.
        assertEquals("102100", trade.getString("bankcode"));
        assertEquals(8L, trade.getDynamicObject("bank").getLong("id"));
    }

    /** Retry of AL-63: TB-90 of entry 631 audits, but the new bill of entry 632 fails its save (its log is confirmed failed), so the run fails and 632 stays unlinked. */
    @Test
    public void endorseCreateRetryFailsWhenTheNewTradeBillIsNotSaved() {
        // The run must throw KDBizException; reaching fail means the failed save went unnoticed.
        try {
            run(SEED, "call", "kd.tmc.cdm.business.pool.actions.impl.EndorseCreateAction", "execute", "@cdm_draftallocation:63", "632", "true");
            fail("the failed save must fail the run");
        } catch (KDBizException e) {
            // The expected text says the draft log was already confirmed failed.
            assertTrue(e.getMessage(), e.getMessage().contains("票据日志已经确认失败"));
        }
        // The second entry is marked fail and keeps inendorsebill 0.
        DynamicObject entry = load("cdm_draftallocation", 63).getDynamicObjectCollection("entryentity").get(1);
        assertEquals("fail", entry.getString("e_transoptionstatus"));
        assertEquals(0L, entry.getLong("inendorsebill"));
    }

    /** The in-company 300 has neither an e-draft setting nor an account, so the trade bill goes on with an empty bankacct and its save fails on the empty counterpart name. */
    @Test
    public void endorseCreateFailsTheBillWhenTheEndorseeHasNoAccount() {
        try {
            run(SEED, "call", "kd.tmc.cdm.business.pool.actions.impl.EndorseCreateAction", "execute", "@cdm_draftallocation:64", "641", "false");
            fail("the failed save must fail the run");
        } catch (KDBizException e) {
            // This is the text of CdmBizResource.getOppaccname, the empty counterpart name check.
            assertTrue(e.getMessage(), e.getMessage().contains("电子票据的对方户名不能为空"));
        }
        // No trade bill is linked to the entry after the failure.
        assertEquals(0L, load("cdm_draftallocation", 64).getDynamicObjectCollection("entryentity").get(0).getLong("inendorsebill"));
    }
}
