package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EleBillDiscountHelperTest extends JobTestSupport {

    @Test
    public void discountTrialComputesInterestOverDaysToMaturityPlusAdjustment() {
        String out = run("A-discount.json", "call", "kd.tmc.cdm.business.service.EleBillDiscountHelper",
                "getBillDiscountByTradeBill", "@cdm_drafttradebill:70");
        assertTrue(out, out.contains("\"successFlg\":true"));
        // 91 days from 2024-04-10 to 2024-07-10 plus 3 adjustment days at 3.6% on 10000, 360-day basis
        assertTrue(out, out.contains("\"intDays\":\"94\"") && out.contains("\"intDaysAdjust\":\"3\""));
        assertTrue(out, out.contains("\"interest\":\"94.00\"") && out.contains("\"discountAmount\":\"9906.00\""));
        assertTrue(out, out.contains("\"noteNo\":\"N81\"") && out.contains("\"payRateType\":\"1\""));
    }

    /** Per-entry editing: N82 has no discount entry row, so only N81 goes to the bank with its row's days and rate. */
    @Test
    public void discountTrialLeavesOutBillsWithoutDiscountEntryRow() {
        String out = run("A-discount.json", "call", "kd.tmc.cdm.business.service.EleBillDiscountHelper",
                "getBillDiscountByTradeBill", "@cdm_drafttradebill:71");
        assertTrue(out, out.contains("\"successFlg\":true") && out.contains("\"noteNo\":\"N81\"") && out.contains("\"interest\":\"94.00\""));
        assertFalse(out, out.contains("N82"));
    }
}
