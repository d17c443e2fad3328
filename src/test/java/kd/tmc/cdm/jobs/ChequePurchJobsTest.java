/*
 * Runs the cheque purchase save against A-cheque.json and checks two things: the validator's
 * errors for each bill, and the records that the one passing bill expands into. The second test
 * passes op_from_isc=true and expects a save to succeed for bill 4, which the first test's run
 * rejects.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Cheque purchase save: the validator on four bills, and the expansion of the one that passes. */
public class ChequePurchJobsTest extends JobTestSupport {

    @Test
    public void saveValidatesAndExpandsIntoOneRecordPerChequeNumber() {
        // Bill 2 lacks a starting serial, bill 3 cannot yield enough bills, and bill 4 clashes
        // with an existing cheque number at City Bank. Only bill 1 saves.
        String out = run("A-cheque.json", "op", "cdm_cheque_purch", "save", "1,2,3,4");
        assertTrue(out, out.contains("successPkIds: [1]\n"));
        assertTrue(out, out.contains("Error 2: 请按要求填写“票号起始流水号”。"));
        assertTrue(out, out.contains("Error 3: 从“票号起始流水号“能创建的单据小于20张。"));
        assertTrue(out, out.contains("Error 4: 已存在开户行“City Bank”票据编号“NO0200”的支票信息。"));

        DynamicObject first = load("cdm_cheque_purch", 1);
        assertEquals("NO0098", first.getString("billno"));
        List<String> numbers = new ArrayList<>();
        // Reads back every record sharing bill 1's batchno. Each must carry bank 7, chequestatus
        // "0" and billstatus "A".
        for (DynamicObject c : QueryServiceHelper.query("cdm_cheque_purch", "billno,batchno,bank,chequestatus,billstatus",
                new QFilter[]{new QFilter("batchno", "=", first.getString("batchno"))})) {
            numbers.add(c.getString("billno"));
            assertEquals(7L, c.getLong("bank"));
            assertEquals("0", c.getString("chequestatus"));
            assertEquals("A", c.getString("billstatus"));
        }
        // sort(null) uses the natural String order, so the comparison below does not depend on the
        // order the query returns rows in. Three numbers, NO0098 to NO0100, are expected.
        numbers.sort(null);
        assertEquals("[NO0098, NO0099, NO0100]", numbers.toString());
        // The rejected bill 4 keeps no billno.
        assertEquals(null, load("cdm_cheque_purch", 4).getString("billno"));
    }

    @Test
    public void validatorIsSkippedForCallsFromIsc() {
        // The extra "op_from_isc=true" argument makes the same bill 4 pass the save.
        String out = run("A-cheque.json", "op", "cdm_cheque_purch", "save", "4", "op_from_isc=true");
        assertTrue(out, out.startsWith("success: true"));
        // Two records other than id 9 must now hold NO0199 or NO0200.
        assertEquals(2, QueryServiceHelper.query("cdm_cheque_purch", "id",
                new QFilter[]{new QFilter("billno", "in", new String[]{"NO0199", "NO0200"}), new QFilter("id", "!=", 9L)}).size());
    }
}
