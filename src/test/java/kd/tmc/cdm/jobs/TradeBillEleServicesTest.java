package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Jobs 28 and 29: electronic submission of a trade bill and the refresh of its deal records (seed F-ele.json, gateway notes). */
public class TradeBillEleServicesTest extends JobTestSupport {
    private static final String SEED = "F-ele.json";

    /** Job 28: T1 endorses note N31 through the gateway, whose holder account 6001 accepts it. */
    @Test
    public void submitEleSendsTheEndorsementToTheBank() {
        String out = run(SEED, "op", "cdm_drafttradebill", "submitele", "1");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject bill = load("cdm_drafttradebill", 1);
        assertEquals("handleing", bill.getString("draftbilltranstatus"));
        assertTrue(bill.getBoolean("electag"));
        assertEquals("handleing", bill.getDynamicObjectCollection("entrys").get(0).getString("transtatus"));
        DynamicObject draft = load("cdm_receivablebill", 31);
        assertEquals("handleing", draft.getString("draftbilltranstatus"));
        assertEquals("EB_PROCESSING", draft.getString("ebstatus"));
        DynamicObject deal = load("cdm_electronic_rec_deal", 951);
        assertEquals("noteendorse", deal.getString("tradetype"));
        assertEquals("5551", deal.getString("batchseqid"));
        assertEquals("BANK_PROCESSING", deal.getString("ebstatus"));
        assertEquals("9001", deal.getString("oppaccno"));
        assertEquals("Supplier One", deal.getString("oppaccname"));
    }

    /** Job 29: T2's entry is in progress, so its deal record is synced from the bank's batch 5552. */
    @Test
    public void syncEbStatusRefreshesTheDealRecordFromTheBank() {
        String out = run(SEED, "op", "cdm_drafttradebill", "syncebstatus", "2");
        assertTrue(out, out.startsWith("success: true") && out.contains("successPkIds: [2, 952]"));
        DynamicObject deal = load("cdm_electronic_rec_deal", 952);
        assertEquals("BANK_SUCCESS", deal.getString("ebstatus"));
        assertEquals("sync_success", deal.getString("opstatus"));
    }
}
