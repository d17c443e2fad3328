/*
 * Runs unaudit on three seeded trade bills and checks that only bill 1 is reversed to status A,
 * while bill 2, refused on three rules at once, stays audited at C.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 80: trade bills that may not be reversed keep their audit. */
public class TrdBillUnAuditValidatorTest extends JobTestSupport {

    @Test
    public void unAuditStopsBillsWithStatusAllocationTargetsOrUnreturnedDrafts() {
        String out = run("G-unaudit.json", "op", "cdm_drafttradebill", "unaudit", "1,2,3");
        assertTrue(out, out.contains("successPkIds: [1]"));
        // One bill can collect several errors, because each rule reports separately instead of
        // stopping at the first.
        assertTrue(out, out.contains("Error 2: 票据交易状态不为空且不为“交易失败”的业务处理单不允许反审核。"));
        assertTrue(out, out.contains("Error 2: 已关联票据调度的业务处理单不能反审核。"));
        assertTrue(out, out.contains("Error 2: 存在有效的下游单据，不允许反审核。"));
        assertTrue(out, out.contains("Error 3: 已失败重付或拒收退票的业务处理不能反审核"));
        assertTrue(out, out.contains("Error 3: 业务处理单V3关联的源单编号E901未操作“电票打回”"));
        assertEquals("A", load("cdm_drafttradebill", 1).getString("billstatus"));
        assertEquals("C", load("cdm_drafttradebill", 2).getString("billstatus"));
    }
}
