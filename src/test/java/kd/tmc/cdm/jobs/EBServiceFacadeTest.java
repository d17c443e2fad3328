/*
 * Calls EBServiceFacadeImpl methods through run's "call" command and then reads the stored records
 * back. Each argument is written as a JSON literal or as an "@entity:id" reference. queryDraftBill
 * is checked for storing held notes, for the status it reports per bill, and for mock mode.
 * draftBillSync is checked on endorsements, split drafts and cancel replies, and
 * doDraftAllocationService on pay bills. splitSeed changes the B-elec-rec.json seed in memory,
 * which is then passed to Start.run in place of a file name.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The bank facade: query by account (two notes held by account 6222000012, seed B-elec-rec.json); draft allocation (A-allocation.json). */
public class EBServiceFacadeTest extends JobTestSupport {
    /**
     * Shared argument list for queryDraftBill. The account list [12] selects the account that
     * heldBySecondAccount reads back by conectno 6222000012; the other values are passed as they
     * stand.
     */
    private static final String[] QUERY = {"call", "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl", "queryDraftBill",
            "[\"AC01\"]", "{\"0\":[\"20\"]}", "[12]", "\"2024-06-30\"", "\"2024-07-01\"", "\"hold\"", "null"};

    /**
     * Sorted by billno, so index 0 and index 1 point to the same notes on every run.
     */
    private static DynamicObjectCollection heldBySecondAccount() {
        return QueryServiceHelper.query("cdm_electronicbill", "billno,amount,querydrafttype",
                new QFilter[]{new QFilter("conectno", "=", "6222000012")}, "billno");
    }

    @Test
    public void queryDraftBillCreatesTheHeldNotes() {
        String out = run("B-elec-rec.json", QUERY);
        assertTrue(out, out.contains("\"statusCode\":\"SUCCESS\""));
        DynamicObjectCollection bills = heldBySecondAccount();
        assertEquals(2, bills.size());
        assertEquals("130000000000000000000000000071", bills.get(0).getString("billno"));
        // compareTo is used instead of equals so that a stored scale such as 10000.00 still
        // matches 10000.
        assertEquals(0, new BigDecimal("10000").compareTo(bills.get(0).getBigDecimal("amount")));
        assertEquals("130000000000000000000000000072", bills.get(1).getString("billno"));
        assertEquals(0, new BigDecimal("2500.50").compareTo(bills.get(1).getBigDecimal("amount")));
        assertEquals("hold", bills.get(0).getString("querydrafttype"));
    }

    @Test
    public void queryDraftBillReportsEachUpdatedNoteUnderItsOwnBill() {
        // account 6222000011 holds notes 31, 41 and 61; those of 41 and 61 update local bills 208 and 211
        String out = run("B-elec-rec.json", "call", "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl", "queryDraftBill",
                "[\"AC01\"]", "{\"0\":[\"20\"]}", "[11]", "\"2024-06-30\"", "\"2024-07-01\"", "\"hold\"", "null");
        // Only the first output line is searched, so each bill's status must appear in the
        // returned value itself.
        String returned = out.split("\n")[0];
        assertTrue(out, returned.contains("{\"billId\":3000000208,\"statusCode\":\"SUCCESS\"}"));
        assertTrue(out, returned.contains("{\"billId\":3000000211,\"statusCode\":\"SUCCESS\"}"));
    }

    @Test
    public void draftBillSyncStoresEachSameNoteEndorsementUnderItsOwnCompany() {
        // Syncs draft 3000000213.
        String out = run("B-elec-rec.json", "call", "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl", "draftBillSync", "[3000000213]", "false");
        assertTrue(out, out.contains("\"statusCode\":\"SUCCESS\""));
        // the Branch's pending endorsement (3000000215) updates the Branch's receivable 321, adding none
        assertEquals(3000000215L, load("cdm_receivablebill", 321).getLong("sourcebillid"));
        // Exactly one receivable exists for note 81, which shows the sync updated bill 321 instead
        // of adding a new one.
        assertEquals(1, QueryServiceHelper.query("cdm_receivablebill", "id",
                new QFilter[]{new QFilter("draftbillno", "=", "130000000000000000000000000081")}).size());
    }

    /** B-elec-rec.json plus split draft 3000000216 (sub-tickets 1-10000, amount 100) whose batch 800016 the bank answered with the used range 1-9943. */
    private static JSONObject splitSeed(String tradeType, String oppAmount) {
        // seed returns the file's JSON. A split deal is appended under records, and the bank reply
        // is stored under batches, keyed by the deal's batchseqid 800016 and matched by
        // detailSeqID.
        JSONObject seed = seed("B-elec-rec.json");
        seed.getJSONObject("records").getJSONArray("cdm_electronic_rec_deal").add(JSON.parseObject("{\"id\":3000000216,"
                + "\"billno\":\"130000000000000000000000000091\",\"amount\":100,\"company\":100,\"currency\":1,\"drafttype\":\"AC01\","
                + "\"grdbag\":true,\"subrange\":\"1-10000\",\"initsubrange\":\"1-10000\",\"interfacetype\":\"0\",\"backflag\":\"0\","
                + "\"createtime\":\"2024-06-01 10:00:00\",\"conectno\":\"6222000011\",\"applicantacctext\":\"6222000011\",\"draftaccount\":11,"
                + "\"tradetype\":\"" + tradeType + "\",\"ebstatus\":\"BANK_PROCESSING\",\"batchseqid\":\"800016\",\"detailseqid\":\"3000000216\"}"));
        JSONObject detail = JSON.parseObject("{\"detailSeqID\":\"3000000216\",\"billNo\":\"130000000000000000000000000091\","
                + "\"ebStatus\":\"BANK_SUCCESS\",\"bankStatus\":\"1\",\"grdBag\":\"1\",\"startNo\":\"1\",\"endNo\":\"9943\",\"isNewECDS\":\"0\"}");
        // Put separately, so the cancel test can pass null and send a reply with no amount.
        detail.put("oppAmount", oppAmount);
        seed.getJSONObject("batches").put("800016", Collections.singletonList(detail));
        return seed;
    }

    @Test
    public void draftBillSyncGivesASplitDraftTheExactAmountOfItsRemainingSubTickets() {
        // Worked numbers: 10000 sub-tickets share an amount of 100, so each is worth 0.01. The
        // bank used 1-9943, which leaves 9944-10000, that is 57 sub-tickets worth 0.57, and a used
        // amount of 9943 × 0.01 = 99.43.
        String out = Start.run(splitSeed("noteendorse", "99.43"), "call", "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl", "draftBillSync", "[3000000216]", "false");
        assertTrue(out, out.contains("\"statusCode\":\"SUCCESS\""));
        assertEquals("9944-10000", load("cdm_electronic_rec_deal", 3000000216L).getString("subrange"));
        assertEquals(0, new BigDecimal("0.57").compareTo(load("cdm_electronic_rec_deal", 3000000216L).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("99.43").compareTo(load("cdm_electronic_rec_deal", 3000000216L).getBigDecimal("usedamount")));
    }

    @Test
    public void draftBillSyncAppliesASuccessfulCancelReplyWithoutAmount() {
        // A "notecancle" reply with no oppAmount still sets BANK_SUCCESS and the remaining range,
        // and creates no receivable for note 91.
        String out = Start.run(splitSeed("notecancle", null), "call", "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl", "draftBillSync", "[3000000216]", "false");
        assertTrue(out, out.contains("\"statusCode\":\"SUCCESS\""));
        assertEquals("BANK_SUCCESS", load("cdm_electronic_rec_deal", 3000000216L).getString("ebstatus"));
        assertEquals("9944-10000", load("cdm_electronic_rec_deal", 3000000216L).getString("subrange"));
        assertEquals(0, QueryServiceHelper.query("cdm_receivablebill", "id",
                new QFilter[]{new QFilter("draftbillno", "=", "130000000000000000000000000091")}).size());
    }

    @Test
    public void queryDraftBillInMockModeAnswersWithoutTheGateway() {
        JSONObject seed = seed("B-elec-rec.json");
        // Sets ismock to "true" in the seed's cdm parameters before the run.
        seed.getJSONObject("params").getJSONObject("cdm").put("ismock", "true");
        String out = Start.run(seed, QUERY);
        assertTrue(out, out.startsWith("returned: []"));
        // The quotes are escaped twice because the reply is embedded as a string inside the
        // output. An empty details list leaves account 6222000012 with no stored notes.
        assertTrue(out, out.contains("\\\"details\\\":[]"));
        assertEquals(0, heldBySecondAccount().size());
    }

    /** Job 93: pool drafts 15 and 16, already held by pay bill FK-700, are allocated to its org. */
    @Test
    public void doDraftAllocationServiceSubmitsTheAllocationOnThePayBillsLogs() {
        // Passes pay bill 700 as an "@cas_paybill:700" reference.
        String out = run("A-allocation.json", "call", "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl",
                "doDraftAllocationService", "@cas_paybill:700");
        // The result map has a true key listing drafts 15 and 16. The output must also show
        // billstatus "B" and draft log ids 910 and 911.
        assertTrue(out, out.startsWith("returned: {true:[{\"billId\":15,\"statusCode\":\"SUCCESS\"},{\"billId\":16,\"statusCode\":\"SUCCESS\"}]}"));
        assertTrue(out, out.contains("\"billstatus\":\"B\"") && out.contains("\"draftbilllogid\":910,") && out.contains("\"draftbilllogid\":911,"));
    }

    /** Pay bill FK-702 pays with draft 15, already held by its own org 100: no allocation is needed, and that is a success. */
    @Test
    public void doDraftAllocationServiceSucceedsWhenNoDraftNeedsAllocation() {
        String out = run("A-allocation.json", "call", "kd.tmc.cdm.business.ebservice.api.EBServiceFacadeImpl",
                "doDraftAllocationService", "@cas_paybill:702");
        // An empty list under true counts as success.
        assertTrue(out, out.startsWith("returned: {true:[]}"));
    }
}
