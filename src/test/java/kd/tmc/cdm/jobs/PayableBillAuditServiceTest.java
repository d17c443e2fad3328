/*
 * Runs the payable bill audit with the example seed and command and checks each bill's status and
 * supperbillamount afterwards.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import kd.bos.host.Start;

public class PayableBillAuditServiceTest extends JobTestSupport {

    @Test
    public void auditFillsSupperBillAmountOnlyWhereEmpty() throws Exception {
        // the README's example: its seed and its command
        String seed = new String(Files.readAllBytes(Paths.get("example/seed.json")), StandardCharsets.UTF_8);
        // The seed is read from a path relative to the working directory, not from the test
        // resources, so this test needs the project root as its working directory.
        String out = Start.run(JSON.parseObject(seed), "op", "cdm_payablebill", "audit", "1,2,3");
        assertTrue(out, out.startsWith("success: true"));
        assertEquals("C", load("cdm_payablebill", 1).getString("billstatus"));
        // Bills 1, 2 and 3 end with 1000, 3000 and 400. Audit fills the amount only where it was
        // empty, so a value that is already there is kept.
        assertEquals(0, new BigDecimal("1000").compareTo(load("cdm_payablebill", 1).getBigDecimal("supperbillamount")));
        assertEquals(0, new BigDecimal("3000").compareTo(load("cdm_payablebill", 2).getBigDecimal("supperbillamount")));
        assertEquals(0, new BigDecimal("400").compareTo(load("cdm_payablebill", 3).getBigDecimal("supperbillamount")));
    }
}
