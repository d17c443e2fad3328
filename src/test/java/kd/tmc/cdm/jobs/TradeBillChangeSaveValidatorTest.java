/*
 * Saves two ticket-change records from G-changesave.json. Record 31 gets three errors and is not
 * written, while record 32 saves.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 71: ticket-change records are checked against their trade bill before save. */
public class TradeBillChangeSaveValidatorTest extends JobTestSupport {

    @Test
    public void repaidDraftAllocationSourceAndAmountMismatchAreReported() {
        String out = run("G-changesave.json", "op", "cdm_tradebillchange", "save", "31,32");
        // Only 32 passes. The three errors on 31 cover a repaid or refused draft, an allocation
        // source and an amount mismatch.
        assertTrue(out, out.contains("successPkIds: [32]"));
        assertTrue(out, out.contains("Error 31: 已经失败重付或拒收退票的票据不支持换票操作。"));
        assertTrue(out, out.contains("Error 31: 来源系统为“票据调度”的业务处理单只允许一对一换票。"));
        assertTrue(out, out.contains("Error 31: 已换票据金额必须与被换票据金额相同。"));
        // The output has a line for record 32 and none for 31, so the refused record was not
        // written.
        assertTrue(out, out.contains("cdm_tradebillchange 32:"));
        assertTrue(out, !out.contains("cdm_tradebillchange 31:"));
    }
}
