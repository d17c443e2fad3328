/*
 * Checks two jobs on bank draft data by running them on the seed data through run from
 * JobTestSupport. The add-inventory operation builds a cdm_businessnventory bill per selected
 * record that sets bank-reported draft counts and amounts against ledger drafts and marks the bank
 * records it used. The cdm_bankdrafts save fills totals and entry fields and drops other
 * bank-draft bills of the same day. Results are read back through BusinessDataServiceHelper.load
 * and load(entity, id).
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Bank draft data: the business inventory build and the bank-draft save. */
public class BankDraftsJobsTest extends JobTestSupport {

    private static final String SEED = "A-bankdrafts.json";

    /**
     * Casts and compares by compareTo, so scale is ignored; a value that is not a BigDecimal
     * throws ClassCastException.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void addInventoryComparesBankDataWithLedgerDrafts() {
        // Inventory from record 1 must yield a single bill, for company 100.
        String out = run(SEED, "op", "cdm_addbusinessinventory", "addinventory", "1");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_businessnventory",
                "id,billno,company,recbankdraftcount,recbankdraftamount,recdraftcount,recdraftamount,recdiffereamount,"
                        + "paybankdraftcount,paybankdraftamount,paydraftcount,paydraftamount,paydiffereamount,rec_ncd_entryentity,pay_ncd_entryentity",
                new QFilter[0]);
        assertEquals(1, bills.length);
        DynamicObject inv = bills[0];
        assertEquals(100L, inv.getDynamicObject("company").getLong("id"));
        // Receive side: 2 bank drafts worth 500 against 1 ledger draft worth 250, so the
        // difference is 500 - 250 = 250.
        assertEquals(2, inv.getInt("recbankdraftcount"));
        assertAmount("500", inv.getBigDecimal("recbankdraftamount"));
        assertEquals(1, inv.getInt("recdraftcount"));
        assertAmount("250", inv.getBigDecimal("recdraftamount"));
        assertAmount("250", inv.getBigDecimal("recdiffereamount"));
        // Pay side: 1 bank draft against 1 ledger draft, with difference 0.
        assertEquals(1, inv.getInt("paybankdraftcount"));
        assertEquals(1, inv.getInt("paydraftcount"));
        assertAmount("0", inv.getBigDecimal("paydiffereamount"));
        DynamicObjectCollection rec = inv.getDynamicObjectCollection("rec_ncd_entryentity");
        // Ledger draft 31 appears in the receive entries and 32 in the pay entries.
        assertEquals(31L, rec.get(0).getDynamicObject("e_ncd_recdraft").getLong("id"));
        assertEquals(32L, inv.getDynamicObjectCollection("pay_ncd_entryentity").get(0).getDynamicObject("e_ncd_paydraft").getLong("id"));
        // Bank records 21 and 23 are marked B, while 24 and 25 keep a null inventory status.
        assertEquals("B", load("cdm_bankdraftdatasf7", 21).getString("e_inventorystatus"));
        assertEquals("B", load("cdm_bankdraftdatasf7", 23).getString("e_inventorystatus"));
        assertNull(load("cdm_bankdraftdatasf7", 24).getString("e_inventorystatus"));
        assertNull(load("cdm_bankdraftdatasf7", 25).getString("e_inventorystatus"));
    }

    @Test
    public void addInventoryBuildsOneBillPerSelectedRecord() {
        // Two selected records give two bills, for companies 100 and 200 in that order.
        run(SEED, "op", "cdm_addbusinessinventory", "addinventory", "1,2");
        DynamicObject[] bills = BusinessDataServiceHelper.load("cdm_businessnventory", "id,company", new QFilter[0]);
        assertEquals(2, bills.length);
        assertEquals(100L, bills[0].getDynamicObject("company").getLong("id"));
        assertEquals(200L, bills[1].getDynamicObject("company").getLong("id"));
    }

    @Test
    public void saveFillsTotalsAndEntriesAndReplacesSameDayData() {
        String out = run(SEED, "op", "cdm_bankdrafts", "save", "1");
        assertTrue(out, out.startsWith("success: true"));
        DynamicObject bill = load("cdm_bankdrafts", 1);
        // Totals: 350.50 over 2 entries.
        assertAmount("350.50", bill.getBigDecimal("totalamount"));
        assertEquals(2, bill.getInt("count"));
        DynamicObject unsplit = bill.getDynamicObjectCollection("bankdraftentry").get(0);
        assertEquals(100L, unsplit.getDynamicObject("e_org").getLong("id"));
        assertEquals(501L, unsplit.getDynamicObject("e_bankaccount").getLong("id"));
        assertEquals("receive", unsplit.getString("e_biztype"));
        // An unsplit draft gets range "0" and end flag 0, while the second entry's range reads
        // 1-9.
        assertEquals("0", unsplit.getString("e_subbillrange"));
        assertEquals(0L, unsplit.getLong("e_subbillendflag"));
        assertEquals("1-9", bill.getDynamicObjectCollection("bankdraftentry").get(1).getString("e_subbillrange"));
        // Bill 2 is removed, while bills 3 and 4 stay.
        assertNull(load("cdm_bankdrafts", 2));
        assertEquals("BD-3", load("cdm_bankdrafts", 3).getString("billno"));
        assertEquals("BD-4", load("cdm_bankdrafts", 4).getString("billno"));
    }

    @Test
    public void saveReplacesSameDayDataWhateverItsTimeOfDay() {
        run(SEED, "op", "cdm_bankdrafts", "save", "1");
        // Bill 5 is removed and bill 6 kept; per the test name, same-day matching ignores the time
        // of day.
        assertNull(load("cdm_bankdrafts", 5));
        assertEquals("BD-6", load("cdm_bankdrafts", 6).getString("billno"));
    }
}
