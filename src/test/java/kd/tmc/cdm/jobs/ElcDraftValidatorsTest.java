/*
 * Runs the operations of the electronic-draft pay and sign deal forms and of the status change
 * bill against H-elcdraft.json. Each test mixes ids so that every validator rule shows up as its
 * own "Error <id>:" line. The shared op helper builds run's argument list, and a test can append
 * "key=value" variables such as opType.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The validators of the electronic-draft deal forms and of the trade-status change bill (seed H-elcdraft.json). */
public class ElcDraftValidatorsTest extends JobTestSupport {
    private static final String SEED = "H-elcdraft.json";

    /**
     * Builds the argument array: four fixed slots followed by the variables. For example, op(e, k,
     * "11,12", "opType=x") yields five arguments, with "opType=x" at index 4.
     */
    private static String op(String entity, String opKey, String ids, String... vars) {
        String[] args = new String[4 + vars.length];
        args[0] = "op";
        args[1] = entity;
        args[2] = opKey;
        args[3] = ids;
        System.arraycopy(vars, 0, args, 4, vars.length);
        return run(SEED, args);
    }

    @Test
    public void elcWorkTimeBeValidatorStopsCompaniesOutsideTheirWorkTime() {
        // Deal 12's company is outside its work time, so the deal keeps BANK_SUCCESS. Deal 16
        // passes and moves to BANK_PROCESSING.
        String out = op("cdm_electronic_pay_deal", "commitbe", "12,16");
        assertTrue(out, out.contains("successPkIds: [16]"));
        assertTrue(out, out.contains("Error 12: 请在工作时间“24:00:00-24:00:00” 操作。"));
        assertEquals("BANK_PROCESSING", load("cdm_electronic_pay_deal", 16).getString("ebstatus"));
        assertEquals("BANK_SUCCESS", load("cdm_electronic_pay_deal", 12).getString("ebstatus"));
    }

    @Test
    public void elcDraftBusinessPayValidatorChecksRemitAcceptAndTicketGuarantee() {
        // Deal 12 has the wrong draft status, 13 is voided, and 14 is not yet synced. The refused
        // 14 still reads remitaccept and BANK_EXCEPTION.
        String out = op("cdm_electronic_pay_deal", "payop", "11,12,13,14", "opType=remitaccept");
        assertTrue(out, out.contains("successPkIds: [11]"));
        assertTrue(out, out.contains("Error 12: 只有票据状态为“已出票”且流通标识为“待收票”的票据才能进行提示承兑。"));
        assertTrue(out, out.contains("Error 13: 票据已作废不能进行业务操作"));
        assertTrue(out, out.contains("Error 14: 请先同步电票操作状态后再进行下次操作。"));
        assertEquals("remitaccept", load("cdm_electronic_pay_deal", 11).getString("tradetype"));
        assertEquals("remitaccept", load("cdm_electronic_pay_deal", 14).getString("tradetype"));
        assertEquals("BANK_EXCEPTION", load("cdm_electronic_pay_deal", 14).getString("ebstatus"));
        // With opType=ticketguarantee, deal 12 is refused because it is not in the
        // issue-registered state.
        out = op("cdm_electronic_pay_deal", "payop", "11,12", "opType=ticketguarantee");
        assertTrue(out, out.contains("successPkIds: [11]"));
        assertTrue(out, out.contains("Error 12: 只有出票已登记状态的电票才可操作出票保证。"));
    }

    @Test
    public void elcDraftModifyEbStatusValidatorRefusesADraftBeingChanged() {
        // Deal 14 alone passes. Adding 15, whose status is being changed, fails the whole
        // operation with a single message and an empty success list.
        assertTrue(op("cdm_electronic_pay_deal", "modifyebstatus", "14").startsWith("success: true"));
        String out = op("cdm_electronic_pay_deal", "modifyebstatus", "14,15");
        assertTrue(out, out.startsWith("success: false"));
        assertTrue(out, out.contains("message: 票据EP-15的“操作状态”正在变更，请完成变更后再操作。"));
        assertTrue(out, out.contains("successPkIds: []"));
    }

    @Test
    public void elcDraftSyncPayValidatorLetsOnlyUnsettledDraftsSync() {
        // Only deal 14 syncs, to BANK_SUCCESS. Deal 15 is blocked by the submitted change bill
        // SC-31 and stays BANK_UNKNOWN.
        String out = op("cdm_electronic_pay_deal", "syncpay", "12,13,14,15");
        assertTrue(out, out.contains("successPkIds: [14]"));
        assertTrue(out, out.contains("Error 12: 只有银企处理中、银行处理中、交易未确认的单据才能同步电票操作状态。"));
        assertTrue(out, out.contains("Error 13: 票据已作废不能进行业务操作"));
        assertTrue(out, out.contains("Error 15: 选择记录包含已提交状态的操作状态变更单“SC-31”，请先处理完成后再进行操作。"));
        assertEquals("BANK_SUCCESS", load("cdm_electronic_pay_deal", 14).getString("ebstatus"));
        assertEquals("BANK_UNKNOWN", load("cdm_electronic_pay_deal", 15).getString("ebstatus"));
    }

    @Test
    public void eleDraftHandleBackValidatorReportsEveryBrokenRule() {
        // Deal 13 gets two separate error lines, one per rule it breaks. Deal 12 keeps backflag
        // "0".
        String out = op("cdm_electronic_pay_deal", "handleback", "11,12,13");
        assertTrue(out, out.contains("successPkIds: [11]"));
        assertTrue(out, out.contains("Error 12: 操作类型为“开票登记”，仅电票交易状态为“交易失败”时才允许打回。"));
        assertTrue(out, out.contains("Error 13: 不允许重复打回"));
        assertTrue(out, out.contains("Error 13: 操作类型为“撤销出票”或“合同确认”或“开票登记”，才允许电票打回。"));
        assertEquals("1", load("cdm_electronic_pay_deal", 11).getString("backflag"));
        assertEquals("0", load("cdm_electronic_pay_deal", 12).getString("backflag"));
    }

    @Test
    public void elcDraftBusinessRecValidatorChecksSignIn() {
        // Deal 22 did not come from the bank interface, 23's notice is not claimed, and 25 cannot
        // be signed. The refused 22 keeps a null tradetype.
        String out = op("cdm_electronic_sign_deal", "receiveop", "21,22,23,25", "opType=notesignin");
        assertTrue(out, out.contains("successPkIds: [21]"));
        assertTrue(out, out.contains("Error 22: 数据来源为非银企接口的请操作手工签收"));
        assertTrue(out, out.contains("Error 23: 未完成通知认领的待签收票据不能操作签收或拒收。"));
        assertTrue(out, out.contains("Error 25: 该票据不能操作签收或拒收"));
        assertEquals("notesignin", load("cdm_electronic_sign_deal", 21).getString("tradetype"));
        assertEquals(null, load("cdm_electronic_sign_deal", 22).getString("tradetype"));
    }

    @Test
    public void elcDraftSyncRecValidatorAcceptsAFailedCancel() {
        // Deals 21 and 25 get the same sync-status error. Only deal 24 syncs.
        String out = op("cdm_electronic_sign_deal", "syncrec", "21,24,25");
        assertTrue(out, out.contains("successPkIds: [24]"));
        assertTrue(out, out.contains("Error 21: 只有银企处理中、银行处理中、交易未确认的单据才能同步电票操作状态。"));
        assertTrue(out, out.contains("Error 25: 只有银企处理中、银行处理中、交易未确认的单据才能同步电票操作状态。"));
    }

    @Test
    public void eleDraftOfflineRejectValidatorNeedsAClaimedNoticeAndNoTrade() {
        // Deals 21 and 22 are both rejected offline. Deal 23 breaks two rules, and 24 cannot be
        // signed or rejected.
        String out = op("cdm_electronic_sign_deal", "notesigninreject", "21,22,23,24");
        assertTrue(out, out.contains("successPkIds: [21, 22]"));
        assertTrue(out, out.contains("Error 23: 未完成通知认领的待签收票据不能操作签收或拒收。"));
        assertTrue(out, out.contains("Error 23: 系统参数控制签收通知单“同意拒收”时才能拒收票据。"));
        assertTrue(out, out.contains("Error 24: 该票据不能操作签收或拒收"));
    }

    @Test
    public void eleDraftOfflineSignInValidatorNeedsAgreementWhereTheCompanyAsksForIt() {
        // Deal 23 also lacks the sign-in agreement its company requires. Only deal 21 is signed,
        // and 23's tradetype stays null.
        String out = op("cdm_electronic_sign_deal", "notesignin", "21,23,25");
        assertTrue(out, out.contains("successPkIds: [21]"));
        assertTrue(out, out.contains("Error 23: 未完成通知认领的待签收票据不能操作签收或拒收。"));
        assertTrue(out, out.contains("Error 23: 系统参数控制签收通知单同意签收时才能签收票据"));
        assertTrue(out, out.contains("Error 25: 该票据不能操作签收或拒收"));
        assertEquals("notesignin", load("cdm_electronic_sign_deal", 21).getString("tradetype"));
        assertEquals(null, load("cdm_electronic_sign_deal", 23).getString("tradetype"));
    }

    @Test
    public void eleEbStatusChangeAuditValidatorChecksEveryRow() {
        // Change bill 31 is audited to "C". Bill 32 has two row errors and stays "B".
        String out = op("cdm_ebstatuschange", "audit", "31,32");
        assertTrue(out, out.contains("successPkIds: [31]"));
        assertTrue(out, out.contains("Error 32: 只能对“电票交易状态”为“交易未确认”的记录进行变更。"));
        assertTrue(out, out.contains("Error 32: 仅支持操作“修改后电票交易状态”为“交易成功”或“交易失败”的记录。"));
        assertEquals("C", load("cdm_ebstatuschange", 31).getString("billstatus"));
        assertEquals("B", load("cdm_ebstatuschange", 32).getString("billstatus"));
    }

    @Test
    public void eleEbStatusChangeSaveValidateNeedsATargetAndAFinishDate() {
        // Bill 32 has neither target status set and no finish date, so it is not saved, and the
        // output never mentions "cdm_ebstatuschange 32".
        String out = op("cdm_ebstatuschange", "save", "31,32");
        assertTrue(out, out.contains("successPkIds: [31]"));
        assertTrue(out, out.contains("Error 32: 修改后电票交易状态和修改后电票状态不能同时为空。"));
        assertTrue(out, out.contains("Error 32: 修改后电票交易状态字段为交易成功时，业务完成日期不能为空。"));
        assertFalse(out, out.contains("cdm_ebstatuschange 32"));
    }
}
