/*
 * Runs save, push, redeem and relatedprebill on the C-payablebill seed and checks the ids in
 * successPkIds and the "Error <id>:" messages.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 50, 53, 54, 55: save check of discount applications and the push, redeem and related-pre-bill checks. */
public class PayableBillValidatorsTest extends JobTestSupport {

    /**
     * Counts the literal occurrences of part: quoting disables regex meaning, and limit -1 keeps
     * trailing empty pieces. For example, "a Error 52 b Error 52" splits into "a ", " b " and "",
     * which gives 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void discountApplySaveChecksQuoteAndSplitAmounts() {
        String out = run("C-payablebill.json", "op", "cdm_discountapplybill", "save", "51,52,53,54");
        assertTrue(out, out.contains("successPkIds: [51, 54]"));
        assertTrue(out, out.contains("Error 52: 请在询价信息内选择一个报价选择。"));
        // Bill 52 must carry exactly one error, the quote message.
        assertEquals(out, 1, count(out, "Error 52"));
        assertTrue(out, out.contains("Error 53: 子票包金额修改范围在 0.01 ~ 100之间。"));
        assertEquals(out, 1, count(out, "Error 53"));
    }

    @Test
    public void pushNeedsAuditedBillWithoutLiveDerivedBill() {
        String out = run("C-payablebill.json", "op", "cdm_payablebill", "push", "61,62,63,65");
        // 62 and 63 are refused for their status, while 61 and 65 pass.
        assertTrue(out, out.contains("successPkIds: [61, 65]"));
        assertTrue(out, out.contains("Error 62: 只有单据状态为“已审核”"));
        assertTrue(out, out.contains("Error 63: 只有单据状态为“已审核”"));
    }

    @Test
    public void redeemChecksStatusRemainingAmountTypeAndSameAccepter() {
        String out = run("C-payablebill.json", "op", "cdm_payablebill", "redeem", "71,72,73");
        assertTrue(out, out.contains("successPkIds: [71]"));
        assertTrue(out, out.contains("Error 72: 单据状态为“已审核”且票据交易状态为“交易成功”的未兑付票据才允许操作。"));
        assertTrue(out, out.contains("Error 73: 仅支持“票据类型”所属类别为“商业承兑汇票”"));
        assertTrue(out, out.contains("Error 73: 请选择同一承兑人的应付票据发起票据兑付。"));
        assertTrue(out, out.contains("Error 73: 请选择同一币种的应付票据发起票据兑付。"));
        assertTrue(out, out.contains("Error 73: 票据PB-73的“出票资金组织”与“承兑人全称”为相同组织"));
    }

    @Test
    public void relatedPreBillChecksEachBillAndTheWholeSelection() {
        String out = run("C-payablebill.json", "op", "cdm_payablebill", "relatedprebill", "81,82");
        assertTrue(out, out.contains("successPkIds: [81]"));
        assertTrue(out, out.contains("Error 82: 已经完成出票的应付票据不能关联预出票票据。"));
        assertTrue(out, out.contains("Error 82: 请选择已审核状态且未关联电票的数据。"));
        out = run("C-payablebill.json", "op", "cdm_payablebill", "relatedprebill", "81,83");
        // With 81 and 83 together, the selection-wide checks on organisation and contract number
        // fail. So 81, which passed alongside 82, is refused as well, and nothing succeeds.
        assertTrue(out, out.contains("successPkIds: []"));
        assertTrue(out, out.contains("Error 83: 只有建行电子银行承兑汇票能关联预出票票据。"));
        assertTrue(out, out.contains("Error 81: 所选票据资金组织不一致，请重新选择。"));
        assertTrue(out, out.contains("Error 81: 所选票据交易合同号不一致，请重新选择。"));
    }
}
