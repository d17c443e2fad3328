/*
 * Drives the two rule helpers in "call" mode against seed E-rules.json, naming each helper class
 * and method with its arguments. It then checks the returned text, and for the match also the
 * receivable bills and cash receipts read back with load. Bill 1 is the one the amount rule takes
 * and bill 2 the one it rejects, so each test sets their results side by side.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import kd.bos.dataentity.entity.DynamicObject;
import org.junit.Test;

/** Jobs 95 (RecBillAutoClaimNoticeHelper) and 96 (RecBillAutoMatchHelper): rules with condition amount >= 500. */
public class RecBillRuleHelpersTest extends JobTestSupport {

    @Test
    public void claimNoticeRuleMatchesTheBigBillOnly() {
        // The argument after the method name is the bill id, and the quoted "claim" follows as a
        // further argument.
        String big = run("E-rules.json", "call", "kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper", "getClaimInfoByNoticeRule", "1", "\"claim\"");
        // A hit is printed as an object whose text carries id 52 and the payer name. Passing the
        // output as the message makes a failed check print the whole result.
        assertTrue(big, big.startsWith("returned: {") && big.contains("\"id\":52") && big.contains("Big payer"));
        String small = run("E-rules.json", "call", "kd.tmc.cdm.business.helper.RecBillAutoClaimNoticeHelper", "getClaimInfoByNoticeRule", "2", "\"claim\"");
        // The same call on bill 2 gives a null return, so the rule yields no claim info for it.
        assertTrue(small, small.startsWith("returned: null"));
    }

    @Test
    public void autoMatchPairsTheBillTheRuleTakesWithItsReceipt() {
        // Both bill ids go in as one list argument, and only the bills the rule takes should come
        // back paired.
        String out = run("E-rules.json", "call", "kd.tmc.cdm.business.helper.RecBillAutoMatchHelper", "autoMatch", "[1,2]");
        // The returned map has bill 1 as its only key, paired with receipt number D001, so bill 2
        // left no entry.
        assertTrue(out, out.startsWith("returned: {1:\"D001\"}"));
        DynamicObject bill = load("cdm_receivablebill", 1);
        assertEquals("1", bill.getString("rectype"));
        assertEquals("R_E1", bill.getString("rulename"));
        DynamicObject receipt = load("cas_recbill", 901);
        assertEquals("D001", receipt.getString("settletnumber"));
        // The receipt points back to bill 1 twice: through its draft info row and through its
        // draft bill base data row.
        assertEquals(1L, receipt.getDynamicObjectCollection("cas_draftinfo").get(0).getLong("draftbillinfo_id"));
        assertEquals(1L, receipt.getDynamicObjectCollection("draftbill").get(0).getLong("fbasedataid_id"));
        // Bill 2 gets no rule name and receipt 902 gets no draft rows, so the match wrote nothing
        // for the rejected bill.
        assertNull(load("cdm_receivablebill", 2).getString("rulename"));
        assertTrue(load("cas_recbill", 902).getDynamicObjectCollection("cas_draftinfo").isEmpty());
    }
}
