/*
 * Calls three ElcManagerImpl methods through run's "call" command, with records passed as
 * "@entity:id" references. The steps run in order: convert payable bill 601 into a pay deal,
 * register pay deal 3000000501 with the bank, and convert trade bill 402 with its receivable 311
 * into a receive deal.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** IElcManager (ElcManagerImpl) called as the submit services call it (seeds B-elec-pay.json, B-elec-rec.json). */
public class ElcManagerTest extends JobTestSupport {
    private static final String MANAGER = "kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl";

    @Test
    public void elcManagerConvertsAndRegisters() {
        // Finds the new deal by source id 601, leaving out the seeded deal 3000000501.
        run("B-elec-pay.json", "call", MANAGER, "payBillToElePayBill", "[\"@cdm_payablebill:601\"]");
        DynamicObject deal = QueryServiceHelper.queryOne("cdm_electronic_pay_deal", "id,tradetype,amount,applicantacctext,collectionacctext,sourcenumber",
                new QFilter[]{new QFilter("sourceid", "=", 601L), new QFilter("id", "!=", 3000000501L)});
        assertEquals("remitregister", deal.getString("tradetype"));
        assertEquals(20000, deal.getBigDecimal("amount").intValue());
        assertEquals("6222000011", deal.getString("applicantacctext"));
        assertEquals("7001", deal.getString("collectionacctext"));
        assertEquals("PB-601", deal.getString("sourcenumber"));

        // The register call returns SUCCESS for deal 501 and moves it to BANK_PROCESSING.
        String out = run("B-elec-pay.json", "call", MANAGER, "remitRegister", "[\"@cdm_electronic_pay_deal:3000000501\"]");
        assertTrue(out, out.contains("returned: [{\"billId\":3000000501,\"statusCode\":\"SUCCESS\"}]"));
        assertEquals("BANK_PROCESSING", load("cdm_electronic_pay_deal", 3000000501L).getString("ebstatus"));

        // The nested array pairs trade bill 402 with its list of receivables.
        run("B-elec-rec.json", "call", MANAGER, "draftTradeBillToEleRecBill",
                "[[\"@cdm_drafttradebill:402\", [\"@cdm_receivablebill:311\"]]]");
        // Receive deal 3000000210 carries the counterparty name and account, a local amount of
        // 6000, and source bill 402.
        DynamicObject rec = load("cdm_electronic_rec_deal", 3000000210L);
        assertEquals("New Holder Co", rec.getString("oppaccname"));
        assertEquals("7100", rec.getString("oppaccno"));
        assertEquals(6000, rec.getBigDecimal("locamt").intValue());
        assertEquals(402L, rec.getLong("sourcebillid"));
    }
}
