/*
 * Runs three receivable operations on bills 601 to 603 of one seed: generate by rule, match by
 * rule and notice claim. In every test bill 601 passes, bill 602 breaks several rules at once and
 * bill 603 is refused as already linked. Each expected message is checked on its own with
 * contains.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 62-64: checks before generate-by-rule, auto-match-by-rule and notice claim on receivable bills. */
public class ReceivableRuleValidatorsTest extends JobTestSupport {

    /**
     * The three tests share this seed, so each operation sees the same three bills.
     */
    private static final String SEED = "D-recrule.json";

    @Test
    public void autoGenRecBillNeedsMatchingRuleAndFreeBill() {
        String out = run(SEED, "op", "cdm_receivablebill", "autogenrecbill", "601,602,603");
        // Only 601 passes generation by rule.
        assertTrue(out, out.contains("successPkIds: [601]"));
        // Several errors are expected for 602 in one run, so the operation reports every failed
        // check, not only the first.
        assertTrue(out, out.contains("Error 602: N602：没有对应的生单规则或生单规则已被禁用。"));
        assertTrue(out, out.contains("Error 602: N602已发起“认领通知”"));
        assertTrue(out, out.contains("Error 602: 票据初始化数据不允许执行“按规则生单”。"));
        assertTrue(out, out.contains("Error 602: 票据N602 的票据状态为“已结清”"));
        assertTrue(out, out.contains("Error 603: 票据N603已关联收款处理"));
    }

    @Test
    public void autoMatchRecBillRejectsNoticedLinkedAndDisallowedStatus() {
        String out = run(SEED, "op", "cdm_receivablebill", "automatchrecbill", "601,602,603");
        // Match by rule again passes only 601. Bill 602 is refused for its notice and its status.
        assertTrue(out, out.contains("successPkIds: [601]"));
        assertTrue(out, out.contains("Error 602: 票据N602已发起“认领通知”"));
        assertTrue(out, out.contains("Error 602: 票据N602的票据状态为“已结清”"));
        assertTrue(out, out.contains("Error 603: “N603”已关联收款处理"));
    }

    @Test
    public void noticeClaimRejectsEachBrokenRule() {
        String out = run(SEED, "op", "cdm_receivablebill", "noticeclaim", "601,602,603");
        // For notice claim, 602 gets five separate errors and 603 gets one, since it is already
        // linked.
        assertTrue(out, out.contains("successPkIds: [601]"));
        assertTrue(out, out.contains("Error 602: 票据“N602”已关联收款"));
        assertTrue(out, out.contains("Error 602: 收款单下推的收票登记不支持发起“通知认领”。"));
        assertTrue(out, out.contains("Error 602: 票据调度产生的收票登记不能通知认领。"));
        assertTrue(out, out.contains("Error 602: 未审核的数据不能通知认领。"));
        assertTrue(out, out.contains("Error 602: 票据状态为已登记或已背书，且交易状态为交易成功的票据才可以通知认领。"));
        assertTrue(out, out.contains("Error 603: 票据已经关联收款处理，无需通知认领。"));
    }
}
