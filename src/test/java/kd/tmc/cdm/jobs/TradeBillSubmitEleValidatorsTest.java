/*
 * Runs the submitele operation on seeded cdm_drafttradebill records, then checks the printed
 * report for the ids that succeeded and for each bill's exact error lines, and reloads bills to
 * see what the operation stored.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 70 (TradeBilSubmitEleValidator) and 72 (TradeBillDiscountCustomValidator) on submitele. */
public class TradeBillSubmitEleValidatorsTest extends JobTestSupport {

    @Test
    public void badBillsCollectTheirErrorsAndGoodOnesAreSubmitted() {
        // All seven bills go in one batch so that the in-batch duplicate check can fire on bills 6
        // and 7, which share draft R506.
        String out = run("G-submitele.json", "op", "cdm_drafttradebill", "submitele", "1,2,3,4,5,6,7");
        assertTrue(out, out.contains("successPkIds: [1, 5]"));
        // 70: several rules on one bill, an unsupported operation, a draft shared in the batch
        assertTrue(out, out.contains("Error 2: 单据状态为已审核才允许提交电票。"));
        assertTrue(out, out.contains("Error 2: [N502]为非电票签收的应收票据，无法提交电票。"));
        assertTrue(out, out.contains("Error 2: 业务处理的票据中存在纸票，不能提交电票。"));
        assertTrue(out, out.contains("Error 3: 电票暂不支持当前业务操作。"));
        assertTrue(out, out.contains("Error 6: 业务处理单批量提交电票时不能包含同一张票据（R506）。"));
        assertTrue(out, out.contains("Error 7: 业务处理单批量提交电票时不能包含同一张票据（R506）。"));
        // 72: ICBC acceptor, electronic draft, invoice type 004 without check code
        assertTrue(out, out.contains("Error 4: 电票在受理机构贴现时，要求完整填写发票信息"));
        // Bill 5 passes both validators, so no error line may carry its id.
        assertFalse(out, out.contains("Error 5:"));
        assertTrue(load("cdm_drafttradebill", 1).getBoolean("electag"));
        assertTrue(load("cdm_drafttradebill", 5).getBoolean("electag"));
        // A refused bill is not marked electronic.
        assertFalse(load("cdm_drafttradebill", 4).getBoolean("electag"));
        assertEquals("handleing", load("cdm_receivablebill", 505).getString("draftbilltranstatus"));
    }

    @Test
    public void draftHeldByAnotherHandlingBillIsRefused() {
        // Run alone, bill 20 is refused because handling bill T21 in the seed already uses its
        // draft.
        String out = run("G-submitele.json", "op", "cdm_drafttradebill", "submitele", "20");
        assertTrue(out, out.contains("Error 20: 业务处理单的票据已被其他“电票处理中”的业务处理单“T21”使用，不允许“提交电票”。"));
        assertFalse(load("cdm_drafttradebill", 20).getBoolean("electag"));
    }
}
