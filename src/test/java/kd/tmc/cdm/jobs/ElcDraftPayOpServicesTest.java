/*
 * Runs the pay-side electronic draft operations payop, commitbe and syncpay against
 * B-elec-pay.json. Each test then checks the success list, the error lines, and the stored
 * tradetype, ebstatus and related fields of the deals and payable bills.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pay-side electronic draft operations: payop, commitbe and syncpay (seed B-elec-pay.json). */
public class ElcDraftPayOpServicesTest extends JobTestSupport {
    private static final String SEED = "B-elec-pay.json";

    @Test
    public void elcDraftBillBusinessPayOpServiceTakesBillsOfTheSameContractAlong() {
        // Only 504 and 506 are passed with opType remitreceive, yet the success list also holds
        // 505. Draft 506 is refused and keeps tradetype remitregister.
        String out = run(SEED, "op", "cdm_electronic_pay_deal", "payop", "3000000504,3000000506", "opType=remitreceive");
        assertTrue(out, out.contains("successPkIds: [3000000504, 3000000505]"));
        assertTrue(out, out.contains("Error 3000000506: 只有票据状态为“已承兑”且流通标识为“待收票”的票据才能进行提示收票。"));
        for (long id : new long[]{3000000504L, 3000000505L}) {
            assertEquals("remitreceive", load("cdm_electronic_pay_deal", id).getString("tradetype"));
            assertEquals("BANK_PROCESSING", load("cdm_electronic_pay_deal", id).getString("ebstatus"));
        }
        assertEquals("remitregister", load("cdm_electronic_pay_deal", 3000000506L).getString("tradetype"));
    }

    @Test
    public void elcDraftBillPayCommitBeServiceRegistersAndPrefixesErrorsWithThePayableBill() {
        // Deal 501 moves to BANK_PROCESSING, and the output shows a remit_register request.
        String out = run(SEED, "op", "cdm_electronic_pay_deal", "commitbe", "3000000501");
        assertTrue(out, out.startsWith("success: true"));
        assertEquals("BANK_PROCESSING", load("cdm_electronic_pay_deal", 3000000501L).getString("ebstatus"));
        assertTrue(out, out.contains("\"operationName\\\":\\\"remit_register\\\""));

        // Deal 508's error starts with the payable bill number "PB-608:", and its ebstatus stays a
        // single space.
        out = run(SEED, "op", "cdm_electronic_pay_deal", "commitbe", "3000000508");
        assertTrue(out, out.contains("Error 3000000508: PB-608:部分电子票据正在与银行交易中，更新失败，请刷新后重试。"));
        assertEquals(" ", load("cdm_electronic_pay_deal", 3000000508L).getString("ebstatus"));
    }

    @Test
    public void elcDraftSyncPayOpServiceRestoresFailedRetriesAndSyncsTheRest() {
        // Both deals succeed along different paths. Deal 502 becomes BANK_SUCCESS with its billno,
        // and that number is copied into payable bill 602's draftbillno. Deal 503 is set back to
        // EB_PROCESSING with batch 900003, tradetype remitregister and an empty bankmsg.
        String out = run(SEED, "op", "cdm_electronic_pay_deal", "syncpay", "3000000502,3000000503");
        assertTrue(out, out.contains("successPkIds: [3000000502, 3000000503]"));
        assertEquals("BANK_SUCCESS", load("cdm_electronic_pay_deal", 3000000502L).getString("ebstatus"));
        assertEquals("520240601000000000000000000002", load("cdm_electronic_pay_deal", 3000000502L).getString("billno"));
        assertEquals("sync_success", load("cdm_electronic_pay_deal", 3000000502L).getString("opstatus"));
        assertEquals("520240601000000000000000000002", load("cdm_payablebill", 602).getString("draftbillno"));
        assertEquals("EB_PROCESSING", load("cdm_electronic_pay_deal", 3000000503L).getString("ebstatus"));
        assertEquals("900003", load("cdm_electronic_pay_deal", 3000000503L).getString("batchseqid"));
        assertEquals("remitregister", load("cdm_electronic_pay_deal", 3000000503L).getString("tradetype"));
        assertEquals("", load("cdm_electronic_pay_deal", 3000000503L).getString("bankmsg"));
    }
}
