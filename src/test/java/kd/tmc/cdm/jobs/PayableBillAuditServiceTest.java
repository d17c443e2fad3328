package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class PayableBillAuditServiceTest extends JobTestSupport {

    @Test
    public void auditFillsSupperBillAmountOnlyWhereEmpty() {
        String out = run("payablebill-audit.json", "op", "cdm_payablebill", "audit", "1,2,3");
        assertTrue(out, out.startsWith("success: true"));
        assertEquals("C", load("cdm_payablebill", 1).getString("billstatus"));
        assertEquals(0, new BigDecimal("1000").compareTo(load("cdm_payablebill", 1).getBigDecimal("supperbillamount")));
        assertEquals(0, new BigDecimal("3000").compareTo(load("cdm_payablebill", 2).getBigDecimal("supperbillamount")));
        assertEquals(0, new BigDecimal("400").compareTo(load("cdm_payablebill", 3).getBigDecimal("supperbillamount")));
    }
}
