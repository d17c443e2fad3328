/*
 * Runs fail-repay and reject-refund on trade bills from G-repay.json. It checks the passing ids,
 * each failing bill's errors and the flags left on the stored bills.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 74 (TradeBillRePayValidator on failrepay) and 75 (TradeBillRejectRefundValidator on rejectrefund). */
public class TradeBillRepayValidatorsTest extends JobTestSupport {

    @Test
    public void failRepayNeedsARepayableEntry() {
        String out = run("G-repay.json", "op", "cdm_drafttradebill", "failrepay", "1,2,3");
        // Bill 1 passes fail-repay. Bill 2 gets two errors.
        assertTrue(out, out.contains("successPkIds: [1]"));
        assertTrue(out, out.contains("Error 2: 已发起过确认失败，不能进行失败重付。"));
        assertTrue(out, out.contains("Error 2: 仅允许操作已选票据的“票据交易状态”是“交易失败”"));
        assertTrue(out, out.contains("Error 3: 已经进行贴现失败打回的单据不能进行失败重付。"));
        // Bill 3 fails only on its discount return; no status error is reported for it.
        assertFalse(out, out.contains("Error 3: 仅允许"));
        // isrepay is set on the passing bill 1 and stays false on the refused bill 3.
        assertTrue(load("cdm_drafttradebill", 1).getBoolean("isrepay"));
        assertFalse(load("cdm_drafttradebill", 3).getBoolean("isrepay"));
    }

    @Test
    public void rejectRefundNeedsFailedStatusAndReturnedDrafts() {
        String out = run("G-repay.json", "op", "cdm_drafttradebill", "rejectrefund", "1,2,4");
        // Only bill 4 passes. Bill 1, which fail-repay accepted, is refused here because its
        // source bill E901 was never returned.
        assertTrue(out, out.contains("successPkIds: [4]"));
        assertTrue(out, out.contains("Error 1: 业务处理单F1关联的源单编号E901未操作“电票打回”"));
        assertTrue(out, out.contains("Error 2: 仅允许操作票据交易状态为“交易失败”或“部分成功”的数据。"));
        assertTrue(out, out.contains("Error 2: 确认失败的业务处理单不能操作拒收退票。"));
        assertTrue(out, out.contains("Error 2: 仅允许操作票据状态是“交易失败”的并且没有发生"));
        // Bill 1 keeps its "failing" transaction status after the refusal.
        assertEquals("failing", load("cdm_drafttradebill", 1).getString("draftbilltranstatus"));
    }
}
