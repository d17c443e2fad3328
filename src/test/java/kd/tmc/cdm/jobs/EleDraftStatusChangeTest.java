/*
 * Runs the updatestatus operation on sign and rec deal records, with its parameters given as
 * name=value strings, and the audit of eb status change bills. It then checks the deals and the
 * receivable and trade bills they touch. A signed deal that succeeds is stored as a receivable
 * bill found through sourcebillid, and that bill's id is written back to the deal's sourceid. The
 * audit cases check that each change entry is marked success or fail while the change bill itself
 * still reaches status C.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The eb trade-status change: its audit and the updatestatus operation it runs (seed B-elec-rec.json). */
public class EleDraftStatusChangeTest extends JobTestSupport {
    private static final String SEED = "B-elec-rec.json";

    /**
     * Queries only the fields the assertions read, selecting the receivable by the deal id it came
     * from.
     */
    private static DynamicObject storedReceivable(long dealId) {
        return QueryServiceHelper.queryOne("cdm_receivablebill", "id,bizdate,draftbillno,amount",
                new QFilter[]{new QFilter("sourcebillid", "=", dealId)});
    }

    @Test
    public void eleDraftUpdateStatusServiceWritesBankAnsweredStatusesAndStoresSignIns() {
        // Every map is keyed by deal id. 208 is answered BANK_SUCCESS together with its note
        // status, cir status and business date, and 209 is answered BANK_FAIL. directUpdateIdList
        // is empty.
        String out = run(SEED, "op", "cdm_electronic_sign_deal", "updatestatus", "3000000208,3000000209",
                "updateEbStatus={3000000208:\"BANK_SUCCESS\",3000000209:\"BANK_FAIL\"}", "directUpdateIdList=[]",
                "updateNoteStatus={3000000208:\"CS03\"}", "updateCirStatus={3000000208:\"TF0301\"}", "updateBizDates={3000000208:\"2024-06-05\"}");
        assertTrue(out, out.contains("successPkIds: [3000000208]"));
        // The bank does not know 209's batch, so 209 fails with this error, and its ebstatus ends
        // as BANK_UNKNOWN rather than the BANK_FAIL it was sent.
        assertTrue(out, out.contains("Error 3000000209: 130000000000000000000000000049:银企不存在该批次或明细"));
        DynamicObject signed = load("cdm_electronic_sign_deal", 3000000208L);
        assertEquals("BANK_SUCCESS", signed.getString("ebstatus"));
        assertEquals("TF0301", signed.getString("cirstatus"));
        assertEquals("操作状态变更单修改。", signed.getString("bankmsg"));
        DynamicObject rec = storedReceivable(3000000208L);
        assertEquals(rec.getLong("id"), signed.getLong("sourceid"));
        // The date given in updateBizDates becomes the receivable's bizdate.
        assertEquals("2024-06-05", new SimpleDateFormat("yyyy-MM-dd").format(rec.getDate("bizdate")));
        assertEquals("BANK_UNKNOWN", load("cdm_electronic_sign_deal", 3000000209L).getString("ebstatus"));
    }

    @Test
    public void eleDraftUpdateStatusServiceDatesTheRecDealsTradeBill() {
        // Deal 202 is listed in directUpdateIdList. Its business date must reach trade bill 401 as
        // bizfinishdate.
        String out = run(SEED, "op", "cdm_electronic_rec_deal", "updatestatus", "3000000202",
                "updateEbStatus={3000000202:\"BANK_SUCCESS\"}", "directUpdateIdList=[3000000202]",
                "updateNoteStatus={}", "updateCirStatus={}", "updateBizDates={3000000202:\"2024-06-05\"}");
        assertTrue(out, out.contains("successPkIds: [3000000202]"));
        assertEquals("2024-06-05", new SimpleDateFormat("yyyy-MM-dd").format(load("cdm_drafttradebill", 401).getDate("bizfinishdate")));
    }

    @Test
    public void eleEbStatusChangeAuditServiceForceSyncsThenChangesTheSourceDrafts() {
        // The audit succeeds as a whole even though its two deals are handled in different ways,
        // as the checks below show.
        String out = run(SEED, "op", "cdm_ebstatuschange", "audit", "701");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject change = load("cdm_ebstatuschange", 701);
        assertEquals("C", change.getString("billstatus"));
        for (DynamicObject entry : change.getDynamicObjectCollection("entryentity")) {
            assertEquals("success", entry.getString("operatestatus"));
        }
        // 208: its batch is known, so it is synced, then changed through the bank
        assertEquals("BANK_SUCCESS", load("cdm_electronic_sign_deal", 3000000208L).getString("ebstatus"));
        // After the sync, a receivable with amount 9000 must exist for deal 208.
        assertEquals(9000, storedReceivable(3000000208L).getBigDecimal("amount").intValue());
        // 209: the bank does not know its batch, so it is changed directly
        assertEquals("BANK_FAIL", load("cdm_electronic_sign_deal", 3000000209L).getString("ebstatus"));
    }

    @Test
    public void eleEbStatusChangeAuditServiceFailsTheEntryWhoseSourceDraftIsGone() {
        // The entry of change 702 points to a source draft that no longer exists. The audit still
        // succeeds and the bill still reaches C, with only that entry marked fail.
        String out = run(SEED, "op", "cdm_ebstatuschange", "audit", "702");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject change = load("cdm_ebstatuschange", 702);
        assertEquals("C", change.getString("billstatus"));
        assertEquals("fail", change.getDynamicObjectCollection("entryentity").get(0).getString("operatestatus"));
    }
}
