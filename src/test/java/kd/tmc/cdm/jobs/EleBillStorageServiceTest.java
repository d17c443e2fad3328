/*
 * Calls the pay and the receive storage services directly with a list of draft ids and a second
 * argument, then loads stored records to check what each service wrote. Pay storage copies bank
 * draft data onto the payable bill, the entry of its invoice registration and its credit use.
 * Receive storage creates a receivable bill for each draft it stores and links the draft back
 * through sourceid and sourcenumber. A draft that is not stored keeps sourceid 0, and that is how
 * these tests tell a skipped or failed draft from a stored one.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import kd.bos.dataentity.entity.DynamicObject;
import org.junit.Test;

/** Jobs 101 (PayEleBillStorageService) and 102 (RecEleBillStorageService). */
public class EleBillStorageServiceTest extends JobTestSupport {

    /**
     * Formats a stored java.util.Date as yyyy-MM-dd in the default time zone, so dates can be
     * compared as plain strings.
     */
    private static String day(java.util.Date d) {
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    @Test
    public void payStorageUpdatesTheNoteTheApplyEntryAndTheCreditUse() {
        // Here the second argument is the string false. Of ids 401 and 402, only one result comes
        // back, for bill 1.
        String out = run("E-storage.json", "call", "kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService", "storage", "[401,402]", "false");
        assertTrue(out, out.startsWith("returned: [{\"billId\":1,\"billNo\":\"PB-001\",\"success\":true}]"));
        DynamicObject note = load("cdm_payablebill", 1);
        assertEquals("success", note.getString("draftbilltranstatus"));
        assertEquals("E401", note.getString("draftbillno"));
        assertEquals(300000L, note.getLong("subbillquantity"));
        assertEquals("2024-08-01", day(note.getDate("draftbillexpiredate")));
        // The first entry of registration 80 must take issue date 2024-02-01 from the draft, and
        // credit use 90 must take the draft's expiry, 2024-08-01, as its end date.
        assertEquals("2024-02-01", day(load("cdm_payablebill_ap_manual", 80).getDynamicObjectCollection("entryentity").get(0).getDate("issuedate")));
        assertEquals("2024-08-01", day(load("cfm_credituse", 90).getDate("enddate")));
        // Payable bill 2 must not appear among the saved records that the output lists as "entity
        // id:".
        assertTrue(out, !out.contains("cdm_payablebill 2:"));
    }

    @Test
    public void recStorageRegistersTheLiveDraftAsAReceivableBill() {
        // For the receive service, the second argument is organisation 100, passed as a record
        // reference.
        String out = run("E-storage.json", "call", "kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService", "storage", "[301,302]", "@bos_org:100");
        assertTrue(out, out.startsWith("returned: [{\"billId\":") && out.contains("\"success\":true}]"));
        DynamicObject draft = load("cdm_electronic_sign_deal", 301);
        DynamicObject bill = load("cdm_receivablebill", draft.getLong("sourceid"));
        assertEquals(bill.getString("billno"), draft.getString("sourcenumber"));
        assertEquals("E301", bill.getString("draftbillno"));
        assertEquals("A", bill.getString("billstatus"));
        assertEquals("registered", bill.getString("draftbillstatus"));
        // compareTo ignores scale, so a stored 5000.00 passes where equals would fail.
        assertEquals(0, new java.math.BigDecimal("5000").compareTo(bill.getBigDecimal("amount")));
        assertEquals(11L, bill.getLong("draftbilltype_id"));
        assertEquals(500L, bill.getLong("bankaccount_id"));
        assertEquals(700L, bill.getLong("deliver_id"));
        assertEquals(301L, bill.getLong("sourcebillid"));
        // endorsement codes 10, 99, 18: the unknown code leaves no row
        assertEquals(2, bill.getDynamicObjectCollection("endorseentry").size());
        // Surviving rows keep their order, and the second one must be the pledge.
        assertEquals("pledge", bill.getDynamicObjectCollection("endorseentry").get(1).getString("endorsetype"));
        // Draft 302 is not stored, so its sourceid stays 0.
        assertEquals(0L, load("cdm_electronic_sign_deal", 302).getLong("sourceid"));
    }

    @Test
    public void recStorageReportsADraftWithoutBillTypeAsAFailedSaveInsteadOfThrowing() {
        // drafttype AC03 gives the rule no bill type
        String out = run("E-storage.json", "call", "kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService", "storage", "[304]", "@bos_org:100");
        // The missing bill type must come back as a result carrying errCode SAVE_EVENT_FAIL, not
        // as an exception that ends the run, and draft 304 stays unlinked.
        assertTrue(out, out.startsWith("returned: [{\"billId\":") && out.contains("\"errCode\":\"SAVE_EVENT_FAIL\""));
        assertEquals(0L, load("cdm_electronic_sign_deal", 304).getLong("sourceid"));
    }

    @Test
    public void recStorageGivesADraftWithoutBankStatusAnEmptyTranStatus() {
        String out = run("E-storage.json", "call", "kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService", "storage", "[301,303]", "@bos_org:100");
        assertTrue(out, out.startsWith("returned: [{\"billId\":") && !out.contains("\"success\":false"));
        assertEquals("E301", load("cdm_receivablebill", load("cdm_electronic_sign_deal", 301).getLong("sourceid")).getString("draftbillno"));
        // Draft 303 has no bank status, so its bill's draftbilltranstatus is the empty string.
        assertEquals("", load("cdm_receivablebill", load("cdm_electronic_sign_deal", 303).getLong("sourceid")).getString("draftbilltranstatus"));
    }

    @Test
    public void recStorageLinksTheSavedBillWhenAnotherBillOfTheBatchFailsTheSave() {
        // E305 has no acceptance date, so its bill fails the save validator and gets no number
        String out = run("E-storage.json", "call", "kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService", "storage", "[301,305]", "@bos_org:100");
        // Both outcomes sit in one result list. E301 is saved and linked even though E305 fails in
        // the same batch.
        assertTrue(out, out.contains("\"success\":true") && out.contains("\"errCode\":\"SAVE_EVENT_FAIL\""));
        assertEquals("E301", load("cdm_receivablebill", load("cdm_electronic_sign_deal", 301).getLong("sourceid")).getString("draftbillno"));
        assertEquals(0L, load("cdm_electronic_sign_deal", 305).getLong("sourceid"));
    }
}
