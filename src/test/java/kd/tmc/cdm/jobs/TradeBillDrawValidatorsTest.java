/*
 * Runs three operations on trade bills from two seeds: confirm complete and confirm fail, both
 * through drawbillsave, and cancel complete. Each test checks which ids pass and which errors each
 * failing id gets. The drawbillsave operation uses its fail rules when given isdrawfail=y, so the
 * same bills give different results. The last test pushes a new bill from a draft and then runs
 * the cancel operation directly through OperationServiceHelper to read its messages.
 */
package kd.tmc.cdm.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Jobs 73 (TradeBillDrawBillValidator) and 78 (TradeBillSuretyDeductionValidator) on drawbillsave,
 * and job 79 (TrdBillCancelDrawValidator) on canceldrawbill.
 */
public class TradeBillDrawValidatorsTest extends JobTestSupport {

    @Test
    public void confirmCompleteChecksStatusAndDeposits() {
        // Bills 1 and 6 pass. The others cover status, an earlier failed confirm, electronic
        // processing and deposit checks.
        String out = run("G-draw.json", "op", "cdm_drafttradebill", "drawbillsave", "1,2,3,6,7,8");
        assertTrue(out, out.contains("successPkIds: [1, 6]"));
        assertTrue(out, out.contains("Error 2: 单据状态为已审核才可确认完成。"));
        assertTrue(out, out.contains("Error 2: 业务处理单已经确认失败，不能确认完成。"));
        assertTrue(out, out.contains("Error 3: 业务处理单对应的票据R503状态为电票处理中，不能提交确认完成。"));
        // 78: 200 deducted + 150 being released > 300 left on S703; 300 + 800 > payoff amount 1000
        assertTrue(out, out.contains("Error 7: 当开启保证金抵扣时，保证金存入单S703本次可抵扣金额不足，请检查。"));
        // Bill 8 is refused because the payoff total is smaller than the deducted and offset
        // deposits together.
        assertTrue(out, out.contains("Error 8: 解付业务的合计金额不能小于划扣保证金金额与抵扣保证金金额之和。"));
        // the payoff bill that passed had its surety debt marked paid off
        assertEquals("payoffed", load("fbd_suretybill", 702).getDynamicObjectCollection("entry").get(0).getString("debtstatus"));
    }

    /** 78: two rows of D10 deduct 300 each from S702, which has 500 left; each row alone fits, together they do not. */
    @Test
    public void confirmCompleteSumsTheRowsThatDeductFromOneDeposit() {
        // Bill 10 alone is refused as a whole, so successPkIds is empty.
        String out = run("G-draw.json", "op", "cdm_drafttradebill", "drawbillsave", "10");
        assertTrue(out, out.contains("successPkIds: []"));
        assertTrue(out, out.contains("Error 10: 当开启保证金抵扣时，保证金存入单S702本次可抵扣金额不足，请检查。"));
    }

    @Test
    public void confirmFailModeAppliesItsOwnRules() {
        // isdrawfail=y switches the operation to confirm fail. Bill 1 passes in both modes.
        String out = run("G-draw.json", "op", "cdm_drafttradebill", "drawbillsave", "1,2,9", "isdrawfail=y");
        assertTrue(out, out.contains("successPkIds: [1]"));
        // Bill 2 gets two fail-mode errors, and bill 9 is refused because it was submitted
        // electronically.
        assertTrue(out, out.contains("Error 2: 只有单据状态为已审核才可以确认失败。"));
        assertTrue(out, out.contains("Error 2: 业务处理单已经确认失败，不能重复确认失败。"));
        assertTrue(out, out.contains("Error 9: 提交电票的单据不能进行“确认失败”。"));
    }

    @Test
    public void cancelCompleteRejectsBillsThatMayNotBeReverted() {
        // Bill 1 passes. Bills 2 and 3 each get three different errors, and bill 4 gets one about
        // its business type.
        String out = run("G-canceldraw.json", "op", "cdm_drafttradebill", "canceldrawbill", "1,2,3,4");
        assertTrue(out, out.contains("successPkIds: [1]"));
        assertTrue(out, out.contains("Error 2: 未提交的电票才允许取消完成。"));
        assertTrue(out, out.contains("Error 2: 单据状态为已审核才允许取消完成"));
        assertTrue(out, out.contains("Error 2: 票据交易状态为交易成功才允许取消完成"));
        assertTrue(out, out.contains("Error 3: 业务处理单对应的票据R503已加入票据池，不能取消完成。"));
        assertTrue(out, out.contains("Error 3: 票据状态不正确，不能取消完成。"));
        assertTrue(out, out.contains("Error 3: 存在有效的下游单据，不允许取消完成。"));
        assertTrue(out, out.contains("Error 4: 该业务类型不支持执行“取消确认失败”。"));
    }

    @Test
    public void cancelCompleteChecksBillsAfterASplitSubBillInCashUse() {
        String out = run("G-canceldraw.json", "op", "cdm_drafttradebill", "canceldrawbill", "5,6");
        // Bill 5 is refused because a sub bill split from its draft is used by P602. Bill 6 fails
        // on status.
        assertTrue(out, out.contains("Error 5: 拆分后的子票被“ P602”使用，不能“取消完成”。"));
        assertTrue(out, out.contains("Error 6: 单据状态为已审核才允许取消完成"));
    }

    @Test
    public void cancelCompleteRejectsBillWhoseDraftAnUnauditedBillHolds() {
        // Bill 7 is refused because its draft is held by another bill that is not yet audited.
        String out = run("G-canceldraw.json", "op", "cdm_drafttradebill", "canceldrawbill", "7");
        assertTrue(out, out.contains("Error 7: 票据已发生新业务，不允许取消完成。"));
    }

    /** A trade bill the product pushes from a draft starts as never written off (writeoffstatus "0"). */
    @Test
    public void cancelCompleteTakesAPushedBillAsNeverWrittenOff() {
        // The push creates trade bill 100001 from draft 501 as an endorsement.
        run("G-canceldraw.json", "push", "cdm_receivablebill", "cdm_drafttradebill", "501", "tradeType=endorse");
        // The pushed bill's write-off status starts as "0".
        assertEquals("0", load("cdm_drafttradebill", 100001).getString("writeoffstatus"));
        // The operation is run directly so that all its error and validation info can be read as
        // text.
        String errors = OperationServiceHelper.executeOperate("canceldrawbill", "cdm_drafttradebill", new Object[]{100001L},
                OperateOption.create()).getAllErrorOrValidateInfo().toString();
        // Only the absence of the write-off message is checked. The cancel may still fail for
        // other reasons.
        assertFalse(errors, errors.contains("流水核销"));
    }
}
