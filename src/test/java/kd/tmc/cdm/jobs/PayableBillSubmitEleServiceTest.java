/*
 * Submits two payable bills as electronic drafts and checks the first bill's flags and the pay
 * deal record created for it, found by sourceid.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Job 18: submitting a payable bill as an electronic draft creates its pay deal record and registers it at the bank. */
public class PayableBillSubmitEleServiceTest extends JobTestSupport {

    @Test
    public void submitEleCreatesAndCommitsThePayDeal() {
        String out = run("C-submitele.json", "op", "cdm_payablebill", "submitele", "41,42");
        assertTrue(out, out.contains("successPkIds: [41]"));
        assertTrue(out, out.contains("Error 42: 已经提交电票，不允许再次提交。"));
        DynamicObject bill = load("cdm_payablebill", 41);
        assertEquals(true, bill.getBoolean("electag"));
        // After submit, the bill waits for the bank in status handleing, which matches the deal's
        // BANK_PROCESSING.
        assertEquals("handleing", bill.getString("draftbilltranstatus"));
        DynamicObject deal = QueryServiceHelper.queryOne("cdm_electronic_pay_deal", "id,sourceid,tradetype,ebstatus,amount",
                new QFilter[]{new QFilter("sourceid", "=", 41L)});
        assertEquals("remitregister", deal.getString("tradetype"));
        assertEquals("BANK_PROCESSING", deal.getString("ebstatus"));
        // The deal amount must equal the bill amount in value; compareTo ignores scale.
        assertEquals(0, deal.getBigDecimal("amount").compareTo(bill.getBigDecimal("amount")));
        // The refused bill 42 gets no deal record at all.
        assertEquals(false, QueryServiceHelper.exists("cdm_electronic_pay_deal", new QFilter[]{new QFilter("sourceid", "=", 42L)}));
    }
}
