/*
 * Runs submit, batchpush and batchsuretyrelease on the C-apmanual seed and reads back credit
 * limits, credit uses and bills. Submit occupies credit on limit 500 and confirms the use in the
 * same run. When the occupation fails, the bill's status and the limit's used amount stay as they
 * were.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Jobs 15, 51, 52: submit (credit limit), batchpush and batchsuretyrelease of invoice registrations. */
public class PayableBillApManualJobsTest extends JobTestSupport {

    /**
     * Finds the credit use whose source bill is the given registration, reading only the fields
     * the assertions need.
     */
    private static DynamicObject creditUse(long billId) {
        return QueryServiceHelper.queryOne("cfm_credituse", "id,amount,status,enddate",
                new QFilter[]{new QFilter("sourcebillid", "=", billId)});
    }

    @Test
    public void submitOccupiesAndConfirmsTheCreditLimit() {
        String out = run("C-apmanual.json", "op", "cdm_payablebill_ap_manual", "submit", "11,12");
        assertTrue(out, out.startsWith("success: true"));
        assertEquals("B", load("cdm_payablebill_ap_manual", 11).getString("billstatus"));
        // The used amount is 4000 here and 1000 when submit fails below, so bill 11 adds 3000, the
        // amount of its credit use.
        assertEquals(0, new BigDecimal("4000").compareTo(load("cfm_creditlimit", 500).getBigDecimal("usedamt")));
        DynamicObject use = creditUse(11);
        assertEquals("confirm", use.getString("status"));
        assertEquals(0, new BigDecimal("3000").compareTo(use.getBigDecimal("amount")));
        // latest expiry among the valid entries; the invalid one (2024-12-01) is left out
        assertEquals("2024-09-01", new SimpleDateFormat("yyyy-MM-dd").format(use.getDate("enddate")));
        assertEquals(null, creditUse(12)); // no credit limit: skipped
    }

    @Test
    public void failedOccupationFailsTheConfirmation() {
        String out = run("C-apmanual.json", "op", "cdm_payablebill_ap_manual", "submit", "13");
        assertTrue(out, out.startsWith("success: false") && out.contains("Error 13: 单据AP-13没有可确认的授信占用。"));
        assertEquals("A", load("cdm_payablebill_ap_manual", 13).getString("billstatus"));
        // The used amount stays at 1000, its value before this submit, and bill 13 stays in status
        // A.
        assertEquals(0, new BigDecimal("1000").compareTo(load("cfm_creditlimit", 500).getBigDecimal("usedamt")));
    }

    @Test
    public void batchPushAcceptsOnlyAuditedBills() {
        String out = run("C-apmanual.json", "op", "cdm_payablebill_ap_manual", "batchpush", "11,14");
        assertTrue(out, out.contains("successPkIds: [14]"));
        // Bill 11 fails the combined status rule, so only 14 is pushed.
        assertTrue(out, out.contains("Error 11: 只有单据状态为“已审核”且未提交开票登记的非作废数据才能提交开票登记。"));
    }

    @Test
    public void batchSuretyReleaseNeedsOneAuditedDepositedSuretyBill() {
        String out = run("C-apmanual.json", "op", "cdm_payablebill_ap_manual", "batchsuretyrelease", "11,14");
        assertTrue(out, out.contains("successPkIds: [14]"));
        assertTrue(out, out.contains("Error 11: 所选数据无保证金信息，不能操作存出保证金。"));
        // a payable bill without its own surety bill falls back to the one of its invoice registration (15)
        out = run("C-apmanual.json", "op", "cdm_payablebill", "batchsuretyrelease", "15,16");
        assertTrue(out, out.contains("successPkIds: [15]"));
        // Bill 16's surety bill fails both checks, being unaudited and not in a deposited state,
        // and both messages are reported.
        assertTrue(out, out.contains("Error 16: 存出保证金失败，仅支持存出已审核的保证金单据。"));
        assertTrue(out, out.contains("Error 16: 保证金存入单非“已存入”、“部分存出”状态，不允许存出保证金。"));
        assertFalse(out, out.contains("Error 15"));
    }
}
