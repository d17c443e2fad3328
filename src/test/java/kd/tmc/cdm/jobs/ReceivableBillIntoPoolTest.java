/*
 * Checks the pool rule through the helper in "call" mode and through the scheduled task in "task"
 * mode, both on seed E-rules.json. It then reads the pool reference and the into-pool time back
 * from the stored bills.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 84 (ReceivableBillIntoPoolTask) and 100 (IntoPoolHelper): into-pool rule amount >= 500 of pool 600. */
public class ReceivableBillIntoPoolTest extends JobTestSupport {

    @Test
    public void helperPoolsOnlyTheBillTheRuleTakes() {
        // "false" is the helper's second argument after the id list. The helper reports a null
        // return.
        String out = run("E-rules.json", "call", "kd.tmc.cdm.business.service.IntoPoolHelper", "autoIntoPool", "[1,2]", "false");
        assertTrue(out, out.startsWith("returned: null"));
        // Bill 1 gets pool 600 and a time stamp.
        assertEquals(600L, load("cdm_receivablebill", 1).getLong("billpool_id"));
        assertNotNull(load("cdm_receivablebill", 1).getDate("intopooltime"));
        // Bill 2, which the rule rejects, keeps no pool.
        assertNull(load("cdm_receivablebill", 2).getDynamicObject("billpool"));
    }

    @Test
    public void taskForcesHeldOldBillsIntoThePool() {
        // lastday=30 is passed as the task parameter. Unlike the helper, the task also pools bill
        // 2.
        String out = run("E-rules.json", "task", "kd.tmc.cdm.business.task.ReceivableBillIntoPoolTask", "lastday=30");
        assertTrue(out, out.startsWith("task done"));
        assertEquals(600L, load("cdm_receivablebill", 1).getLong("billpool_id"));
        assertEquals(600L, load("cdm_receivablebill", 2).getLong("billpool_id"));
        // Bills 3 and 4 stay out of the pool and keep no into-pool time.
        assertNull(load("cdm_receivablebill", 3).getDynamicObject("billpool"));
        assertNull(load("cdm_receivablebill", 4).getDate("intopooltime"));
        // The output has no per-record line for bills 3 or 4, so the task wrote nothing for them.
        assertTrue(out, !out.contains("cdm_receivablebill 3:") && !out.contains("cdm_receivablebill 4:"));
    }
}
