package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

/** Jobs 89-91: the cash module's pay and receipt bills checking against and writing back to their source bills (seed F-writeback.json). */
public class WriteBackServicesTest extends JobTestSupport {
    private static final String SEED = "F-writeback.json";

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    /** Job 89: payoff TB-1 lets 1000 - 50 be paid, by a pay bill whose payer is TB-1's company. */
    @Test
    public void payBillsOfAPayoffTradeBill() {
        String out = run(SEED, "op", "cas_paybill", "save", "501,502");
        assertTrue(out, out.contains("successPkIds: [501]"));
        assertTrue(out, out.contains("Error 502: 付款处理单的“付款人”与上游业务单据的“资金组织”不一致，请检查。"));
        out = run(SEED, "op", "cas_paybill", "pay", "503");
        assertTrue(out, out.startsWith("success: true"));
        assertAmount("950", load("cdm_drafttradebill", 1).getBigDecimal("paidamount"));
    }

    /** Job 90: discount TB-2 lets 1000 less its interest 30 be received. */
    @Test
    public void recBillsOfADiscountTradeBill() {
        String out = run(SEED, "op", "cas_recbill", "save", "601,602");
        assertTrue(out, out.contains("successPkIds: [601]"));
        assertTrue(out, out.contains("Error 602: 收款处理单的收款金额1000超过上游业务单据的可收金额970，请检查。"));
        out = run(SEED, "op", "cas_recbill", "receivingrec", "603");
        assertTrue(out, out.startsWith("success: true"));
        assertAmount("970", load("cdm_drafttradebill", 2).getBigDecimal("receivedamount"));
    }

    /** Job 91: a receipt of receivable bill 32 must settle that draft and no other. */
    @Test
    public void recBillsOfAReceivableBill() {
        String out = run(SEED, "op", "cas_recbill", "save", "611,612");
        assertTrue(out, out.contains("successPkIds: [611]"));
        assertTrue(out, out.contains("Error 612: 收款处理单的“结算号”与上游业务单据的“票据id”不一致，请检查。"));
        out = run(SEED, "op", "cas_recbill", "receivingrec", "613");
        assertTrue(out, out.startsWith("success: true"));
        assertAmount("500", load("cdm_receivablebill", 32).getBigDecimal("receivedamount"));
    }
}
