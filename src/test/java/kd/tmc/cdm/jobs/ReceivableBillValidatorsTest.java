/*
 * Runs four receivable bill operations on the same five bills of E-validate.json through the
 * shared op helper: save, cancel receipt, hand generation and match. Each test checks which ids
 * pass and which errors each failing id gets. One bill can get several errors at once, so each
 * message is checked on its own with contains.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 65-68: the receivable bill validators of save, cancelrecbill, handgenrecbill and matchrecbill. */
public class ReceivableBillValidatorsTest extends JobTestSupport {

    /**
     * Every test runs on ids 1 to 5, so each expected successPkIds list is read against that fixed
     * set.
     */
    private static String op(String opKey) {
        return run("E-validate.json", "op", "cdm_receivablebill", opKey, "1,2,3,4,5");
    }

    @Test
    public void saveDropsTheBrokenSplitBill() {
        String out = op("save");
        // Save refuses only bill 2, which gets five separate errors.
        assertTrue(out, out.contains("successPkIds: [1, 3, 4, 5]"));
        assertTrue(out, out.contains("Error 2: 子票包金额不能大于票据金额。"));
        assertTrue(out, out.contains("Error 2: 子票包区间与对应的子票包数量不匹配，请修改。"));
        assertTrue(out, out.contains("Error 2: 电子票据必须填写银行账号。"));
        assertTrue(out, out.contains("Error 2: 到期日超过了票据类型允许的最大到期日。"));
        assertTrue(out, out.contains("Error 2: 商业承兑汇票或银行承兑汇票必须填写承兑日期。"));
        // Bills 1 and 3 get no error at all. With ids 1 to 5, "Error 1" cannot be mistaken for
        // another id.
        assertFalse(out, out.contains("Error 1") || out.contains("Error 3"));
        // The passing bill keeps its identity code, and the refused bill 2 has none stored.
        assertEquals("D001", load("cdm_receivablebill", 1).getString("billidentitycode"));
        assertNull(load("cdm_receivablebill", 2).getString("billidentitycode"));
    }

    @Test
    public void cancelRecBillNeedsRuleGenerationAndASavedReceipt() {
        String out = op("cancelrecbill");
        // Only 1 passes. Bills 2 and 4 fail the rule-generation check, and bill 3 fails on its
        // receipt's status.
        assertTrue(out, out.contains("successPkIds: [1]"));
        assertTrue(out, out.contains("Error 2: 票据“D002”未操作按规则生单或手工生单，不能“取消生单”。"));
        assertTrue(out, out.contains("Error 3: 收款单D003非暂存状态，不能“取消生单”。"));
        assertTrue(out, out.contains("Error 4: 票据“D004”未操作按规则生单或手工生单"));
        // Bill 1's receipt 901 is deleted, so load returns null. Receipt 902 is left in status C.
        assertNull(load("cas_recbill", 901));
        assertEquals("C", load("cas_recbill", 902).getString("billstatus"));
    }

    @Test
    public void handGenRejectsLinkedClaimedInitialAndDisallowedBills() {
        String out = op("handgenrecbill");
        // Bills 4 and 5 pass hand generation. Bill 2 gets three errors in one run.
        assertTrue(out, out.contains("successPkIds: [4, 5]"));
        assertTrue(out, out.contains("Error 1: 票据“D001”已关联收款，不能操作“按规则生单”。"));
        assertTrue(out, out.contains("Error 2: 票据“D002”已发起“认领通知”，不能操作“按规则生单”。"));
        assertTrue(out, out.contains("Error 2: 票据初始化数据不允许执行“按规则生单”。"));
        assertTrue(out, out.contains("Error 2: 票据D002 的票据状态为“已托收”，不支持按规则生单。"));
        assertTrue(out, out.contains("Error 3: 票据“D003”已关联收款"));
    }

    @Test
    public void matchAlsoRejectsABillThatALiveReceiptHolds() {
        String out = op("matchrecbill");
        // Only bill 4 passes. Bill 5, which hand generation accepted, is refused here because a
        // live receipt holds it.
        assertTrue(out, out.contains("successPkIds: [4]"));
        assertTrue(out, out.contains("Error 5: 票据“D005”已关联收款，不能操作“按规则匹配”。"));
        assertTrue(out, out.contains("Error 2: 票据D002的票据状态为“已托收”，不支持“按规则匹配”。"));
        assertTrue(out, out.contains("Error 1: 票据“D001”已关联收款"));
    }
}
