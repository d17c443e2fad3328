/*
 * Runs save on four trade bills from G-save.json and submit on bills from G-submit.json. It checks
 * passing ids, every error each failing bill gets, and what was written. After save that is the
 * locked amount on drafts; after submit it is the bill status.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 76 (TradeBillSaveValidator on save) and 77 (TradeBillSubmitValidator on submit). */
public class TradeBillSaveSubmitValidatorsTest extends JobTestSupport {

    @Test
    public void saveReportsEveryBrokenRuleAndSavesTheGoodBill() {
        String out = run("G-save.json", "op", "cdm_drafttradebill", "save", "1,2,3,4");
        // Bill 1 saves. Bills 2, 3 and 4 each break several rules.
        assertTrue(out, out.contains("successPkIds: [1]"));
        assertTrue(out, out.contains("Error 2: 已经确认失败的业务处理单不允许操作“保存”。"));
        assertTrue(out, out.contains("Error 2: 所选票据的“票据类型”不一致，请重新选择。"));
        assertTrue(out, out.contains("Error 3: 所选票据的公司必须一致。"));
        assertTrue(out, out.contains("Error 3: 手续费金额不能超过合计金额。"));
        assertTrue(out, out.contains("Error 3: 贴现收款金额必须大于0。"));
        assertTrue(out, out.contains("Error 3: 票据号“N504”为不可拆分票据"));
        assertTrue(out, out.contains("Error 4: 保证金账号不能为空。"));
        assertTrue(out, out.contains("Error 4: 保证金金额不能大于金额。"));
        // longValue is used because lockedamount is a BigDecimal. Draft 501 ends with 1000 locked,
        // and draft 504, named in bill 3's errors, keeps 0.
        assertEquals(1000L, load("cdm_receivablebill", 501).getBigDecimal("lockedamount").longValue());
        assertEquals(0L, load("cdm_receivablebill", 504).getBigDecimal("lockedamount").longValue());
    }

    @Test
    public void submitReportsEveryBrokenRuleAndSubmitsTheGoodBill() {
        // 4: a refund whose draft's equaltradebillid is a discount bill, not an endorsement
        String out = run("G-submit.json", "op", "cdm_drafttradebill", "submit", "1,2,3,4");
        // Bills 1 and 4 submit.
        assertTrue(out, out.contains("successPkIds: [1, 4]"));
        // Bill 2 gets three errors and bill 3 gets three others.
        assertTrue(out, out.contains("Error 2: 已经确认失败的业务处理单不允许操作“提交”。"));
        assertTrue(out, out.contains("Error 2: 被背书人不能为空。"));
        assertTrue(out, out.contains("Error 2: 电子票据的对方户名不能为空。"));
        assertTrue(out, out.contains("Error 3: 票据号码 “N503” 当提交电票为“是”时"));
        assertTrue(out, out.contains("Error 3: 保证金账号不能为空。"));
        assertTrue(out, out.contains("Error 3: 扣款金额必须大于0。"));
        // Submitted bill 1 moves to status B. Refused bill 2 stays A.
        assertEquals("B", load("cdm_drafttradebill", 1).getString("billstatus"));
        assertEquals("A", load("cdm_drafttradebill", 2).getString("billstatus"));
    }

    /** 6: an endorsement whose second row has no draft. */
    @Test
    public void submitRefusesABillWithARowWithoutDraft() {
        // Bill 6 is refused for its row without a draft and stays in status A.
        String out = run("G-submit.json", "op", "cdm_drafttradebill", "submit", "6");
        assertTrue(out, out.contains("Error 6: 请选择票据。"));
        assertEquals("A", load("cdm_drafttradebill", 6).getString("billstatus"));
    }
}
