package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** Jobs 81-83: pushes into draft trade bills (seed F-convert.json; the pushed bill gets id 100001). */
public class TradeBillConvertPluginsTest extends JobTestSupport {
    private static final String SEED = "F-convert.json";
    private static final String TRADE = "cdm_drafttradebill";

    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    /** Job 81: 600 at 3.6% over 89 days plus 3 adjust days on a 360 basis is 5.52, 40% of it borne by the other party. */
    @Test
    public void discountApplyBillBecomesDiscountTradeBill() {
        String out = run(SEED, "push", "cdm_discountapplybill", TRADE, "51");
        assertTrue(out, out.startsWith("pushed: "));
        DynamicObject bill = load(TRADE, 100001);
        assertEquals("discount", bill.getString("tradetype"));
        assertAmount("12", bill.getBigDecimal("poundage"));
        assertEquals(1, bill.getInt("draftcount"));
        assertTrue(bill.getDynamicObjectCollection("entrys").get(0).getBoolean("isneedsplit"));
        DynamicObject disEntry = bill.getDynamicObjectCollection("discountentry").get(0);
        assertEquals(3, disEntry.getInt("dis_days"));
        assertAmount("5.52", disEntry.getBigDecimal("dis_roughlyinterest"));
        assertAmount("2.21", bill.getBigDecimal("payinterestamount"));
        assertAmount("3.31", bill.getBigDecimal("discount_interest"));
        assertAmount("596.69", bill.getBigDecimal("discamt"));
    }

    /** Job 82: endorsement takes the available amounts; the totals follow the entries. */
    @Test
    public void draftBillsBecomeOneEndorseTradeBill() {
        String out = run(SEED, "push", "cdm_receivablebill", TRADE, "41,42", "tradeType=endorse");
        assertTrue(out, out.startsWith("pushed: "));
        DynamicObject bill = load(TRADE, 100001);
        assertEquals("endorse", bill.getString("tradetype"));
        assertEquals(1001L, bill.getDynamicObject("billtype").getLong("id"));
        assertEquals("bd_supplier", bill.getString("payeetypetext"));
        assertTrue(bill.getBoolean("needelecattachment"));
        assertAmount("600", bill.getDynamicObjectCollection("entrys").get(0).getBigDecimal("billamt"));
        assertAmount("1100", bill.getBigDecimal("amount"));
        assertAmount("1500", bill.getBigDecimal("allbillsamount"));
        assertEquals(2, bill.getInt("draftcount"));
    }

    /** Job 82's rule for buyer-pays-interest: face amount less what earlier such bills transferred (300 of draft 41). */
    @Test
    public void payInterestTakesFaceAmountLessEarlierTrades() {
        run(SEED, "push", "cdm_receivablebill", TRADE, "41,42", "tradeType=payinterest");
        DynamicObjectCollection entries = load(TRADE, 100001).getDynamicObjectCollection("entrys");
        assertAmount("700", entries.get(0).getBigDecimal("billamt"));
        assertAmount("500", entries.get(1).getBigDecimal("billamt"));
    }

    /** Job 83: only the failed row of TB-61 is taken, and its split log leads to sub draft 43. */
    @Test
    public void rejectRefundTakesTheSplitSubDraftOfTheFailedRow() {
        String out = run(SEED, "push", TRADE, TRADE, "61");
        assertTrue(out, out.startsWith("pushed: "));
        DynamicObject bill = load(TRADE, 100001);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entrys");
        assertEquals(1, entries.size());
        assertEquals(43L, entries.get(0).getDynamicObject("draftbill").getLong("id"));
        assertAmount("600", entries.get(0).getBigDecimal("billamt"));
        assertTrue(bill.getBoolean("isrejectrefundgen"));
        assertEquals("drafttradebill", bill.getString("source"));
        assertEquals(61L, bill.getLong("sourcebillid"));
        assertEquals("receivebill", bill.getString("rptype"));
        assertAmount("600", bill.getBigDecimal("amount"));
    }

    /** Job 83: TB-63's row on split log 9102 becomes sub draft 43, its row on unsplit childless log 9103 keeps draft 42. */
    @Test
    public void rejectRefundKeepsTheRowOnAnUnsplitLogWithoutChild() {
        run(SEED, "push", TRADE, TRADE, "63");
        DynamicObjectCollection entries = load(TRADE, 100001).getDynamicObjectCollection("entrys");
        assertEquals(2, entries.size());
        assertEquals(42L, entries.get(0).getDynamicObject("draftbill").getLong("id"));
        assertEquals(43L, entries.get(1).getDynamicObject("draftbill").getLong("id"));
        assertAmount("1100", load(TRADE, 100001).getBigDecimal("amount"));
    }
}
