/*
 * Each case runs one operation on several ids from the D-payable seed. It checks which ids come
 * back in successPkIds, which "Error <id>:" messages are written, and in some cases the stored
 * bill. Several cases expect more than one message for the same id, so these validators report
 * every broken rule of a bill instead of stopping at the first.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 56-61: payable bill save, submitele, trade, unaudit and payinterest checks, and the pledge application save check. */
public class PayableBillOpValidatorsTest extends JobTestSupport {

    private static final String SEED = "D-payable.json";

    @Test
    public void saveRejectsDuplicateDraftNoAndAmountOverTypeMaximum() {
        // 502 breaks both the unique draft number rule and the bill type's maximum amount. Only
        // 501 appears among the saved records.
        String out = run(SEED, "op", "cdm_payablebill", "save", "501,502");
        assertTrue(out, out.contains("successPkIds: [501]"));
        assertTrue(out, out.contains("Error 502: 票据号码已存在。"));
        assertTrue(out, out.contains("Error 502: 票据金额不能超过票据类型规定的最大金额。"));
        assertTrue(out, out.contains("cdm_payablebill 501:"));
        assertFalse(out, out.contains("cdm_payablebill 502:"));
    }

    /** The duplicate check is off for company 301 by its own ignorejudgere "rec,pay" (no app-level value). */
    @Test
    public void saveReadsTheCompanysOwnIgnoreDuplicateParameter() {
        assertTrue(run(SEED, "op", "cdm_payablebill", "save", "503").contains("successPkIds: [503]"));
    }

    @Test
    public void submitEleLetsOnlyAuditedUnsubmittedElectronicBillsThrough() {
        // Only 520 passes: 521 was already submitted, and 522's bill type does not have the
        // electronic medium.
        String out = run(SEED, "op", "cdm_payablebill", "submitele", "520,521,522");
        assertTrue(out, out.contains("successPkIds: [520]"));
        assertTrue(out, out.contains("Error 521: 已经提交电票，不允许再次提交。"));
        assertTrue(out, out.contains("Error 522: 提交电票，票据类型的票据介质必须为电票。"));
        assertTrue(load("cdm_payablebill", 520).getBoolean("electag"));
        // The refused bill keeps electag false, so the flag is set only on bills that pass.
        assertFalse(load("cdm_payablebill", 522).getBoolean("electag"));
    }

    @Test
    public void tradeCollectsEveryBrokenRule() {
        // Bill 531 breaks six rules at once, and the loop requires the message of each one.
        String out = run(SEED, "op", "cdm_payablebill", "trade", "530,531");
        assertTrue(out, out.contains("successPkIds: [530]"));
        for (String msg : new String[]{"票据存在锁定金额", "单据状态必须为“已审核”", "所选票据的公司必须一致",
                "票据已关联未付款的付款单", "票据已结清", "票据状态必须为“已登记”"}) {
            assertTrue(out, out.contains("Error 531: " + msg));
        }
    }

    @Test
    public void unauditStopsEndorsedElectronicAndDownstreamLinkedBills() {
        String out = run(SEED, "op", "cdm_payablebill", "unaudit", "540,541,542");
        assertTrue(out, out.contains("successPkIds: [540]"));
        assertTrue(out, out.contains("Error 541: 单据编号为PB-541的单据为背书单据"));
        assertTrue(out, out.contains("Error 541: 单据PB-541存在非暂存状态的下游应收票据"));
        assertTrue(out, out.contains("Error 542: 已提交电票，无法反审核。"));
        assertEquals("A", load("cdm_payablebill", 540).getString("billstatus"));
        // 541 keeps status C because it is refused, while 540 goes back to A.
        assertEquals("C", load("cdm_payablebill", 541).getString("billstatus"));
    }

    /** 520: electronic medium, drawer company with electronic bills on, never sent to the bank (no transaction status). */
    @Test
    public void unauditLetsABillWithoutTransactionStatusThrough() {
        String out = run(SEED, "op", "cdm_payablebill", "unaudit", "520");
        assertTrue(out, out.contains("successPkIds: [520]"));
        assertEquals("A", load("cdm_payablebill", 520).getString("billstatus"));
    }

    @Test
    public void payInterestRejectsHandlingElectronicBill() {
        // 551 is still in bank processing, which gives two messages: one for the handling state
        // and one for the trade status not being success.
        String out = run(SEED, "op", "cdm_payablebill", "payinterest", "550,551");
        assertTrue(out, out.contains("successPkIds: [550]"));
        assertTrue(out, out.contains("Error 551: 电子票据正在交易处理中，不能付息。"));
        assertTrue(out, out.contains("Error 551: 电子票据交易状态必须为“交易成功”"));
    }

    @Test
    public void payInterestChecksBillsAfterADraftTypeMismatch() {
        // 552's draft type differs from 550's, yet 553 is still checked and refused for its own
        // status. A type mismatch does not end the checks of later bills.
        String out = run(SEED, "op", "cdm_payablebill", "payinterest", "550,552,553");
        assertTrue(out, out.contains("successPkIds: [550]"));
        assertTrue(out, out.contains("Error 552: 所选票据的票据类型必须一致。"));
        assertTrue(out, out.contains("Error 553: 单据状态必须为“已审核”。"));
    }

    @Test
    public void pledgeSaveRejectsSplitAmountOutOfRange() {
        String out = run(SEED, "op", "cdm_pledgeapplybill", "save", "1,2");
        assertTrue(out, out.contains("successPkIds: [1]"));
        assertTrue(out, out.contains("Error 2: 子票包金额修改范围在 0.01 ~ 100之间。"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // occurrences. The range message must appear exactly once for bill 2.
        assertEquals(1, out.split("Error 2:", -1).length - 1);
    }
}
