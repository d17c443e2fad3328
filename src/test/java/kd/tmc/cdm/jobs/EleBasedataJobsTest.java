/*
 * Runs three jobs through Start.run on one seed and checks the text each run returns: the notice
 * rule save check, the gateway connection test of a direct-connection setting, and the sync that
 * creates settings for a bank account. A run's overall result is read from a leading "success:
 * true" or "success: false", and each fault from a line "Error <id>: <message>". The sync case
 * also queries the stored settings.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Start;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.Test;

/** Notice rule save check, gateway connection test and the direct-connection setting sync (seed H-basedata.json). */
public class EleBasedataJobsTest extends JobTestSupport {
    private static final String SEED = "H-basedata.json";

    @Test
    public void eleNoticeRuleSaveValidatorReportsAllFaultsOfOneRule() {
        // Rule 53 breaks four checks at once, and all four messages must be in the same output, so
        // the validator cannot stop at its first fault.
        String out = run(SEED, "op", "cdm_ele_notice_rule", "save", "53");
        assertTrue(out, out.startsWith("success: false"));
        assertTrue(out, out.contains("Error 53: 第1行，“拒收”操作要求“拒收意见”必填。"));
        assertTrue(out, out.contains("Error 53: 第2行，“通知认领”要求“通知方案”必填。"));
        assertTrue(out, out.contains("Error 53: 资金组织(Head office)重复"));
        assertTrue(out, out.contains("Error 53: 组织“Head office,Branch”已存在有效的规则，不能重复维护。"));
        assertTrue(run(SEED, "op", "cdm_ele_notice_rule", "save", "54").startsWith("success: true"));
        out = run(SEED, "op", "cdm_ele_notice_rule", "save", "55");
        // Rule 54 saves on its own, but 55 is refused because a rule that applies to all
        // organisations already exists.
        assertTrue(out, out.contains("Error 55: 已经存在全部组织适用的规则，不能重复维护。"));
        assertTrue(run(SEED, "op", "cdm_ele_notice_rule", "save", "52").startsWith("success: true"));
        // Saving two ids in one operation is refused as a multi-selection, and the error is
        // reported against the first id, 53.
        assertTrue(run(SEED, "op", "cdm_ele_notice_rule", "save", "53,54").contains("Error 53: 请选择单条数据进行处理。"));
    }

    @Test
    public void testConnectValidatorFailsTheOperationWhenTheGatewayIsDown() {
        assertTrue(run(SEED, "op", "cdm_electicdirconset", "testconnect", "410").startsWith("success: true"));
        // seed returns the parsed JSON, so a flag can be added before the run. With gatewayDown
        // set, the same testconnect on setting 410 must end with a connection-failure message.
        JSONObject down = seed(SEED);
        down.put("gatewayDown", true);
        String out = Start.run(down, "op", "cdm_electicdirconset", "testconnect", "410");
        assertTrue(out, out.contains("message: 银企连接失败：银企前置机无法连接"));
    }

    @Test
    public void eleTicDirConSetSyncAddImplCreatesTwoSettingsForANewAccountOnly() {
        String impl = "kd.tmc.cdm.business.service.eleticdirconset.impl.EleTicDirConSetSyncAddImpl";
        String out = run(SEED, "call", impl, "eleTicDirConSetSync", "@bd_accountbanks:400");
        assertTrue(out, out.contains("\"message\":\"success\""));
        DynamicObjectCollection rows = QueryServiceHelper.query("cdm_electicdirconset",
                "company.id company, directconnchannel.id channel, status, isnewgenerbill",
                new QFilter[]{new QFilter("defaultaccount.id", "=", 400L)});
        assertEquals(2, rows.size());
        assertEquals(100L, rows.get(0).getLong("company"));
        assertEquals(310L, rows.get(0).getLong("channel"));
        assertEquals("C", rows.get(0).getString("status"));
        // One of the two new rows has isnewgenerbill true and the other false, because the two
        // flags must differ.
        assertTrue(rows.get(0).getBoolean("isnewgenerbill") != rows.get(1).getBoolean("isnewgenerbill"));
        // Account 401 already has a setting, so the call answers "exist". The output must not
        // mention cdm_electicdirconset, which shows that nothing was written to it.
        out = run(SEED, "call", impl, "eleTicDirConSetSync", "@bd_accountbanks:401");
        assertTrue(out, out.contains("\"message\":\"exist\""));
        assertFalse(out, out.contains("cdm_electicdirconset"));
    }
}
