/*
 * Runs three receivable bill operations in "op" mode, each on its own seed: save, cancel notice
 * claim and cancel receipt. Each test checks the operation output and then the records it wrote or
 * deleted. For a batch, the output lists the ids that passed as successPkIds and one "Error <id>:"
 * line per failed check. So each test first checks the split between passing and failing ids, then
 * looks at stored data.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.Test;

/** Jobs 19-21: save, cancel notice claim and cancel receipt on receivable bills. */
public class ReceivableBillServicesTest extends JobTestSupport {

    @Test
    public void saveFillsDefaultsAndLinksCasRecBills() {
        // fromdraftschedule=Y is an operation option. This is the test that checks source draft
        // 410 at its end.
        String out = run("D-recsave.json", "op", "cdm_receivablebill", "save", "401,402", "fromdraftschedule=Y");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject elc = load("cdm_receivablebill", 401);
        // BigDecimal is compared with compareTo, not equals, so a value stored as 500.00 still
        // matches 500.
        assertEquals(0, new BigDecimal("500").compareTo(elc.getBigDecimal("supperbillamount")));
        assertEquals("TF0301", elc.getString("elccirculatestatus"));
        assertEquals("102100000001", elc.getString("drawerbankno"));
        // The identity code starts with the same draft number, 500100000401, that the paid receipt
        // gets as its settlement number below.
        assertEquals("500100000401-1-50000", elc.getString("billidentitycode"));
        // Bill 401 links back to cash receipt 951 through its related cash bill entries.
        assertEquals(951L, elc.getDynamicObjectCollection("releatedcasbillentrys").get(0).getLong("rel_billid"));
        // paid receipt: patched with the draft number and the draft rows
        DynamicObject paid = load("cas_recbill", 951);
        assertEquals("500100000401", paid.getString("settletnumber"));
        // getPkValue returns an Object, and the long literal is boxed to Long. The check therefore
        // holds only if the key comes back as a Long.
        assertEquals(401L, paid.getDynamicObjectCollection("cas_draftinfo").get(0).getDynamicObject("draftbillinfo").getPkValue());
        // audited receipt: received through receivingrec
        assertEquals("D", load("cas_recbill", 952).getString("billstatus"));
        DynamicObject paper = load("cdm_receivablebill", 402);
        assertEquals(0, new BigDecimal("900").compareTo(paper.getBigDecimal("supperbillamount")));
        // Bill 402 gets no circulation status, unlike bill 401 above.
        assertNull(paper.getString("elccirculatestatus"));
        // source draft of a scheduled save leaves its pool
        DynamicObject source = load("cdm_receivablebill", 410);
        // Scheduled save: the source draft loses its pool link, its endorse-pay flag and its lock
        // source id (0).
        assertNull(source.get("billpool"));
        assertFalse(source.getBoolean("isendorsepay"));
        assertEquals(0L, source.getLong("locksourcebillid"));
    }

    @Test
    public void saveLinksEveryBillOfOnePaidReceipt() {
        // Bills 401 and 403 are saved together without the schedule option, and both link to paid
        // receipt 951.
        String out = run("D-recsave.json", "op", "cdm_receivablebill", "save", "401,403");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject paid = load("cas_recbill", 951);
        DynamicObjectCollection draftBills = paid.getDynamicObjectCollection("draftbill");
        // Two rows means 403's row is added after 401's rather than replacing it. The index 1
        // checks below rely on that order.
        assertEquals(2, draftBills.size());
        assertEquals(403L, draftBills.get(1).getLong("fbasedataid_id"));
        DynamicObjectCollection draftInfos = paid.getDynamicObjectCollection("cas_draftinfo");
        assertEquals(2, draftInfos.size());
        assertEquals(403L, draftInfos.get(1).getDynamicObject("draftbillinfo").getPkValue());
        // Bill 403's row on the receipt carries 300 as its transfer amount.
        assertEquals(0, new BigDecimal("300").compareTo(draftInfos.get(1).getBigDecimal("transamount")));
    }

    @Test
    public void cancelNoticeClaimDeletesWaitingNoticeAndClearsItsBills() {
        // Four bills go in one batch. 301 and 302 pass, while 303 and 304 are refused with
        // different messages; the one for 304 is a longer form of the one for 303.
        String out = run("D-noticeclaim.json", "op", "cdm_receivablebill", "cancelnoticeclaim", "301,302,303,304");
        assertTrue(out, out.contains("successPkIds: [301, 302]"));
        assertTrue(out, out.contains("Error 303: 只有已发起收款认领通知"));
        assertTrue(out, out.contains("Error 304: 只有已发起收款认领通知且状态为待认领的单据"));
        // Claim notice 801 is deleted, and 802 survives because refused bill 304 still holds
        // notice number CN-2.
        assertFalse(QueryServiceHelper.exists("cas_claimcenterbill", 801L));
        assertTrue(QueryServiceHelper.exists("cas_claimcenterbill", 802L));
        for (long id : new long[]{301, 302}) {
            // Cleared fields are expected as empty strings, not null.
            assertEquals("", load("cdm_receivablebill", id).getString("claimnoticebillno"));
            assertEquals("", load("cdm_receivablebill", id).getString("rectype"));
        }
        assertEquals("CN-2", load("cdm_receivablebill", 304).getString("claimnoticebillno"));
        // Messages are picked by the "cancel" tag. Two bills passed, yet only one message is
        // expected: it refers to notice 801 and goes to role 7.
        DynamicObjectCollection msgs = QueryServiceHelper.query("msg_message", "bizdataid,userids,roleids",
                new QFilter[]{new QFilter("tag", "=", "cancel")});
        assertEquals(1, msgs.size());
        assertEquals("801", msgs.get(0).getString("bizdataid"));
        assertEquals("[7]", msgs.get(0).getString("roleids"));
    }

    @Test
    public void cancelRecBillDeletesSavedReceiptAndBlanksRecType() {
        // 201 and 202 pass. 203 is refused because it never went through rule or manual receipt
        // generation.
        String out = run("D-cancelrec.json", "op", "cdm_receivablebill", "cancelrecbill", "201,202,203");
        assertTrue(out, out.contains("successPkIds: [201, 202]"));
        assertTrue(out, out.contains("Error 203: 票据“N203”未操作按规则生单或手工生单"));
        // Receipts 901 and 902 are deleted and 903 is kept.
        assertFalse(QueryServiceHelper.exists("cas_recbill", 901L));
        assertFalse(QueryServiceHelper.exists("cas_recbill", 902L));
        assertTrue(QueryServiceHelper.exists("cas_recbill", 903L));
        // Bill 202's type and rule name are blanked to empty strings. Refused bill 203 keeps type
        // "1".
        assertEquals("", load("cdm_receivablebill", 202).getString("rectype"));
        assertEquals("", load("cdm_receivablebill", 202).getString("rulename"));
        assertEquals("1", load("cdm_receivablebill", 203).getString("rectype"));
    }
}
