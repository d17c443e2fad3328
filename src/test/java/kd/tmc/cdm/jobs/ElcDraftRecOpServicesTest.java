/*
 * Runs the receive-side electronic draft operations handleback, commitbe and receiveop against
 * B-elec-rec.json. It checks which deals succeed and what each operation writes to the deal, the
 * receivable bill and the draft trade bill.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Receive-side electronic draft operations: handleback, commitbe and receiveop (seed B-elec-rec.json). */
public class ElcDraftRecOpServicesTest extends JobTestSupport {
    private static final String SEED = "B-elec-rec.json";

    @Test
    public void elcDraftBillBackOpServiceReturnsFailedDraftAndFreesItsBills() {
        // Deal 202 is handed back. Its backflag becomes "1" and tradeoppname is emptied,
        // receivable 301 gets transfer status "success", electag false and circulation status
        // TF0301, and trade bill 401's first entry is flagged as well. Deal 203 is refused and
        // keeps backflag "0".
        String out = run(SEED, "op", "cdm_electronic_rec_deal", "handleback", "3000000202,3000000203");
        assertTrue(out, out.contains("successPkIds: [3000000202]"));
        assertTrue(out, out.contains("Error 3000000203: 操作类型不为“撤销”，仅电票交易状态为“交易失败”时才允许打回。"));
        assertEquals("1", load("cdm_electronic_rec_deal", 3000000202L).getString("backflag"));
        assertEquals("", load("cdm_electronic_rec_deal", 3000000202L).getString("tradeoppname"));
        assertEquals("0", load("cdm_electronic_rec_deal", 3000000203L).getString("backflag"));
        assertEquals("success", load("cdm_receivablebill", 301).getString("draftbilltranstatus"));
        assertEquals(false, load("cdm_receivablebill", 301).getBoolean("electag"));
        assertEquals("TF0301", load("cdm_receivablebill", 301).getString("elccirculatestatus"));
        assertEquals("1", load("cdm_drafttradebill", 401).getDynamicObjectCollection("entrys").get(0).getString("backflag"));
    }

    @Test
    public void elcDraftBillCommitBeServiceSendsEachTradeTypeAndReportsRollbacks() {
        // Deal 204 goes to BANK_PROCESSING with opstatus wait_sync, and receivable 302 is marked
        // noteendorse and EB_PROCESSING. Deal 205 is refused, and its ebstatus stays a single
        // space.
        String out = run(SEED, "op", "cdm_electronic_rec_deal", "commitbe", "3000000204,3000000205");
        assertTrue(out, out.contains("successPkIds: [3000000204]"));
        assertTrue(out, out.contains("Error 3000000205: 部分电子票据正在与银行交易中，请刷新后重试。"));
        assertEquals("BANK_PROCESSING", load("cdm_electronic_rec_deal", 3000000204L).getString("ebstatus"));
        assertEquals("wait_sync", load("cdm_electronic_rec_deal", 3000000204L).getString("opstatus"));
        assertEquals("noteendorse", load("cdm_receivablebill", 302).getString("tradetype"));
        assertEquals("EB_PROCESSING", load("cdm_receivablebill", 302).getString("ebstatus"));
        assertEquals(" ", load("cdm_electronic_rec_deal", 3000000205L).getString("ebstatus"));
        // The bank request for deal 204 uses operationName note_endorse.
        assertTrue(out, out.contains("\"operationName\\\":\\\"note_endorse\\\""));
    }

    @Test
    public void elcDraftBusinessRecOpServiceSignsInThroughTheReceiveCall() {
        // The operation passes opType=notesignin. Deal 205 is refused because its earlier
        // operation is not synced yet, and it stays EB_PROCESSING.
        String out = run(SEED, "op", "cdm_electronic_rec_deal", "receiveop", "3000000201,3000000205", "opType=notesignin");
        assertTrue(out, out.contains("successPkIds: [3000000201]"));
        assertTrue(out, out.contains("Error 3000000205: 请先同步电票操作状态后再进行下次操作。"));
        assertEquals("notesignin", load("cdm_electronic_rec_deal", 3000000201L).getString("tradetype"));
        assertEquals("BANK_PROCESSING", load("cdm_electronic_rec_deal", 3000000201L).getString("ebstatus"));
        // The request carries bizType noteReceivable.
        assertTrue(out, out.contains("\"bizType\\\":\\\"noteReceivable\\\""));
        assertEquals("EB_PROCESSING", load("cdm_electronic_rec_deal", 3000000205L).getString("ebstatus"));
    }
}
