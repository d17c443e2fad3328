package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Job 17: invalidating payable bills unwinds the cash pay bill, application entry and IFM bill behind them. */
public class PayableBillInvalidServiceTest extends JobTestSupport {

    @Test
    public void invalidUnwindsTheSourcesAndRestoresOnFailure() {
        String out = run("C-payablebill.json", "op", "cdm_payablebill", "invalid", "31,32,33,34,35", "invalidreason=wrong");
        assertTrue(out, out.contains("successPkIds: [31, 32, 33, 35]"));
        DynamicObject bill = load("cdm_payablebill", 31);
        assertEquals("H", bill.getString("billstatus"));
        assertEquals("wrong", bill.getString("invalidreason"));
        assertEquals(0, bill.getDynamicObjectCollection("releatedcasbillentrys").size());
        DynamicObject cheque = load("cdm_cheque_book", 901);
        assertEquals("2", cheque.getString("chequestatus"));
        assertEquals(1L, cheque.getLong("invaliduser_id"));
        DynamicObject payBill = load("cas_paybill", 801);
        assertEquals("C", payBill.getString("billstatus")); // cancelpay
        assertEquals(0, payBill.getDynamicObjectCollection("cas_draftinfo").size());
        assertEquals(0, payBill.getDynamicObjectCollection("draftbill").size());
        // application entry 6011 is no longer payable; its surety entry now points to the application bill
        assertEquals(false, load("cdm_payablebill_ap_manual", 601).getDynamicObjectCollection("entryentity").get(0).getBoolean("payable"));
        DynamicObject suretyEntry = load("fbd_suretybill", 950).getDynamicObjectCollection("entry").get(0);
        assertEquals(601L, suretyEntry.getLong("debtbillid"));
        assertEquals("cdm_payablebill_ap_manual", suretyEntry.getString("debttype"));
        assertEquals("A", load("ifm_transhandlebill", 7001).getString("paystatus"));
        assertEquals(0, load("cdm_payablebill", 33).getDynamicObjectCollection("releatedcasbillentrys").size());
        assertEquals("H", load("cdm_payablebill", 35).getString("billstatus")); // no source at all
        // pay bill 802 cannot be cancelled: bill 34 is put back
        assertTrue(out, out.contains("Error 34: PB-34：单据PAY-802的状态（A）不允许执行该操作，需为[D]。"));
        assertEquals("A", load("cdm_payablebill", 34).getString("billstatus"));
        // and its surety entry still points to it
        assertEquals(34L, load("fbd_suretybill", 951).getDynamicObjectCollection("entry").get(0).getLong("debtbillid"));
    }
}
