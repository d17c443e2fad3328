/*
 * Runs four scheduled electronic draft tasks by class name against B-elec-rec.json and checks what
 * each one writes to receivables and deals.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The scheduled electronic draft tasks (seed B-elec-rec.json). */
public class ElcDraftTasksTest extends JobTestSupport {
    private static final String SEED = "B-elec-rec.json";

    @Test
    public void tradeBillSyncEbStatusTaskStoresTheDealsOfUnfinishedTradeBills() {
        // Receivable 311 takes its deal's BANK_SUCCESS, noteendorse and "success".
        String out = run(SEED, "task", "kd.tmc.cdm.business.task.TradeBillSyncEbStatusTask");
        assertTrue(out, out.startsWith("task done"));
        assertEquals("BANK_SUCCESS", load("cdm_receivablebill", 311).getString("ebstatus"));
        assertEquals("noteendorse", load("cdm_receivablebill", 311).getString("tradetype"));
        assertEquals("success", load("cdm_receivablebill", 311).getString("draftbilltranstatus"));
        // TB-402's second entry has its own deal record, stored too
        assertEquals("BANK_SUCCESS", load("cdm_receivablebill", 312).getString("ebstatus"));
        assertEquals("success", load("cdm_receivablebill", 312).getString("draftbilltranstatus"));
        // TB-403's header is already success: its draft is left alone
        assertNull(load("cdm_receivablebill", 302).getString("tradetype"));
    }

    @Test
    public void elcDraftBackInfoSeriesCheckTaskCountsEachCheckUpToTheLimit() {
        // The task is given serieschecktimes=3. Afterwards deal 211's count is 2 and deal 212's
        // count is 3.
        run(SEED, "task", "kd.tmc.cdm.business.task.elecdraft.ElcDraftBackInfoSeriesCheckTask", "serieschecktimes=3");
        assertEquals(2, load("cdm_electronic_rec_deal", 3000000211L).getInt("serieschecktimes"));
        assertEquals(3, load("cdm_electronic_rec_deal", 3000000212L).getInt("serieschecktimes"));
        // draftinfoupdate refreshed 211 from the bank's note: amount and back-info continuity
        assertEquals(0, new java.math.BigDecimal("150").compareTo(load("cdm_electronic_rec_deal", 3000000211L).getBigDecimal("amount")));
        assertTrue(load("cdm_electronic_rec_deal", 3000000211L).getBoolean("backinfoseries"));
    }

    @Test
    public void noteSignInAutoTaskSignsBankDraftsWaitingForSignature() {
        // Sign deal 201 is sent as notesignin and moves to BANK_PROCESSING, while deal 208 ends at
        // BANK_EXCEPTION.
        String out = run(SEED, "task", "kd.tmc.cdm.business.task.elecdraft.NoteSignInAutoTask");
        assertTrue(out, out.contains("\"operationName\\\":\\\"note_sign_in\\\""));
        assertEquals("notesignin", load("cdm_electronic_sign_deal", 3000000201L).getString("tradetype"));
        assertEquals("BANK_PROCESSING", load("cdm_electronic_sign_deal", 3000000201L).getString("ebstatus"));
        assertEquals("BANK_EXCEPTION", load("cdm_electronic_sign_deal", 3000000208L).getString("ebstatus"));
    }

    @Test
    public void noteSignRejectAutoTaskRejectsThemThroughReceiveop() {
        // The same deal 201 is sent as notesigninreject, using a note_sign_in_reject request.
        String out = run(SEED, "task", "kd.tmc.cdm.business.task.elecdraft.NoteSignRejectAutoTask");
        assertTrue(out, out.contains("\"operationName\\\":\\\"note_sign_in_reject\\\""));
        assertEquals("notesigninreject", load("cdm_electronic_sign_deal", 3000000201L).getString("tradetype"));
        assertEquals("BANK_PROCESSING", load("cdm_electronic_sign_deal", 3000000201L).getString("ebstatus"));
    }
}
