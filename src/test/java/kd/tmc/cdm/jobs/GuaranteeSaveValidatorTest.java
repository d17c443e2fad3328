/*
 * Saves two un-guarantee records in one operation. Record 11 is refused with its duplicate-pair
 * message and is not written, while 12 is saved and keeps status A.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 69: an un-guarantee record whose guarantee/draft pair another stored record covers is not saved. */
public class GuaranteeSaveValidatorTest extends JobTestSupport {

    @Test
    public void samePairAsStoredRecordStopsTheSave() {
        String out = run("G-guarantee.json", "op", "cdm_guarantee_discount", "save", "11,12");
        assertTrue(out, out.contains("successPkIds: [12]"));
        assertTrue(out, out.contains("Error 11: 票据已存在对应保贴的解除保贴记录，请检查。"));
        assertTrue(out, out.contains("cdm_guarantee_discount 12:"));
        assertTrue(out, !out.contains("cdm_guarantee_discount 11:"));
        assertEquals("A", load("cdm_guarantee_discount", 12).getString("billstatus"));
    }
}
