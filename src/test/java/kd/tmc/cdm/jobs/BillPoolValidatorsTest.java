/*
 * Drives bill-pool, into-pool-rule and pool-draft operations through run against the
 * A-billpool.json seed and checks the returned text. Each call passes several ids so that one
 * operation shows both refused and accepted records. assertOutcome is the shared checker: it
 * matches the list of successful primary keys and the per-record "Error <id>: message" lines.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Validators of bill pools, into-pool rules and pool draft locking: one bad and one good record per run. */
public class BillPoolValidatorsTest extends JobTestSupport {

    private static final String SEED = "A-billpool.json";

    /**
     * Checks the result exactly. successIds must match the whole bracketed list up to the newline,
     * and each expected error must appear as a full line. The number of "\nError " separators must
     * also equal the number of expected errors, so any extra, unexpected error fails the test.
     */
    private static void assertOutcome(String out, String successIds, String... errors) {
        assertTrue(out, out.contains("successPkIds: " + successIds + "\n"));
        for (String error : errors) {
            assertTrue(out, out.contains(error + "\n"));
        }
        // The -1 limit keeps trailing empty pieces, so the piece count is always the number of
        // separators plus one. For example, two error lines give three pieces, and 3 - 1 = 2.
        assertEquals(out, errors.length, out.split("\nError ", -1).length - 1);
    }

    @Test
    public void disableRefusedWhileDraftsSitInThePool() {
        // Pool 1 is refused because it still holds in-pool drafts, while pool 3 in the same call
        // disables.
        assertOutcome(run(SEED, "op", "cdm_billpool", "disable", "1,3"), "[3]",
                "Error 1: 票据池内存在已入池票据，请出池操作后，再禁用。");
    }

    @Test
    public void enableRefusedWhenACompanyIsInAnotherEnabledPool() {
        assertOutcome(run(SEED, "op", "cdm_billpool", "enable", "2"), "[]",
                "Error 2: 票据池“Pool A”已经存在“Branch”，不能启用。");
        // Enabling pool 3 alone succeeds. The two-id call below is then refused as a whole: it
        // produces a single "message:" line, not per-record errors.
        assertOutcome(run(SEED, "op", "cdm_billpool", "enable", "3"), "[3]");
        String batch = run(SEED, "op", "cdm_billpool", "enable", "2,3");
        assertTrue(batch, batch.contains("message: 不支持批量操作。"));
    }

    /** Enable sets the pool's enable to "1"; the next pool with that pool's company is then refused. */
    @Test
    public void enabledPoolRefusesTheNextPoolWithItsCompany() {
        // Once pool 3 is enabled, pool 2's conflict now names Pool C and Plant, where the previous
        // test's refusal named Pool A and Branch.
        run(SEED, "op", "cdm_billpool", "enable", "3");
        assertEquals("1", load("cdm_billpool", 3).getString("enable"));
        // Goes straight through OperationServiceHelper rather than run, and reads the errors from
        // the operation result's text.
        String errors = OperationServiceHelper.executeOperate("enable", "cdm_billpool", new Object[]{2L},
                OperateOption.create()).getAllErrorOrValidateInfo().toString();
        assertTrue(errors, errors.contains("Error 2: 票据池“Pool C”已经存在“Plant”，不能启用。"));
    }

    @Test
    public void saveChecksMembersNameAndCompanies() {
        // Pool 2 repeats a company and pool 5 repeats a name. Only pool 3 saves, and its name
        // stays "Pool C".
        String out = run(SEED, "op", "cdm_billpool", "save", "2,3,5");
        assertOutcome(out, "[3]", "Error 2: 票据池“Pool A”已经存在“Branch”，不能重复维护。", "Error 5: 已经存在名称为“Pool A”的票据池。");
        assertEquals("Pool C", load("cdm_billpool", 3).getString("name"));
        // Pool 6 has no pool member, so the save is refused with a "message:" line rather than an
        // "Error" line.
        String noMember = run(SEED, "op", "cdm_billpool", "save", "6");
        assertTrue(noMember, noMember.contains("message: 池成员列表至少有一个池成员。"));
    }

    @Test
    public void intoPoolRuleEnableAllowsOneEnabledRulePerPool() {
        // Shared message prefix. Rules 2, 3 and 4 clash with an already-enabled rule, so only rule
        // 5 is enabled.
        String rule = "该票据池已经存在启用的入池规则";
        assertOutcome(run(SEED, "op", "cdm_intopoolrule", "enable", "2,3,4,5"), "[5]",
                "Error 2: " + rule, "Error 3: " + rule, "Error 4: " + rule);
    }

    @Test
    public void intoPoolRuleSaveChecksOnlyTheFirstRule() {
        // Rule 2 collects three errors: the enabled-rule clash, plus missing required fields on
        // rows 1 and 2 of its auto-into-pool rule entries.
        String out = run(SEED, "op", "cdm_intopoolrule", "save", "2,5");
        assertOutcome(out, "[5]", "Error 2: 该票据池已经存在启用的入池规则",
                "Error 2: 请按要求填写“自动入池规则”第1行：“规则项名称”。", "Error 2: 请按要求填写“自动入池规则”第2行：“适用条件”。");
        // The output must not contain the text "cdm_intopoolrule 2:".
        assertFalse(out, out.contains("cdm_intopoolrule 2:"));
    }

    @Test
    public void poolDraftLockChecksStatusMembershipAndLockRule() {
        // Draft 41 is already locked, 42's funds organisation is not in the pool, and 44 has
        // reached its lock limit. Only 43 is locked.
        assertOutcome(run(SEED, "op", "cdm_pooldraftbill", "lock", "41,42,43,44"), "[43]",
                "Error 41: 票据【N41】已经锁定，不允许重复操作。",
                "Error 42: 加锁的资金组织不属于该票据池，不能对池内票据加锁。",
                "Error 44: 票据“N44”已达最大锁定次数限制，无法再进行锁定。");
    }
}
