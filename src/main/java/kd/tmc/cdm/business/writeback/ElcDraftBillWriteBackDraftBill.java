/*
 * Brings a receivable bill in line with its electronic draft record after it was stored from it or
 * after the record was returned. The live (not returned) receive-side record whose sourceid is the
 * bill has its state written onto the bill; with no live record the bill keeps what it has. A bill
 * still saved ("A") whose storage rule asked for automatic approval (isautocommit "1") is then
 * submitted and audited; a failure there is logged and leaves the bill saved.
 */
package kd.tmc.cdm.business.writeback;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillUpdateService;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 电票回写应收票据
 */
public class ElcDraftBillWriteBackDraftBill {

    private static final Log logger = LogFactory.getLog(ElcDraftBillWriteBackDraftBill.class);

    public static void validateAndWriteBack(Long recBillId) {
        validateAndWriteBack(recBillId, Boolean.FALSE);
    }

    /**
     * @param isCallByInner the storage was started by an internal endorsement; passed on to the
     *                      submit and audit as the option variable "isinner"
     */
    public static void validateAndWriteBack(long recBillId, Boolean isCallByInner) {
        DynamicObject recBill = QueryServiceHelper.queryOne("cdm_receivablebill", "id,billno,billstatus,isautocommit",
                new QFilter[]{new QFilter("id", "=", recBillId)});
        if (recBill == null) {
            return;
        }
        DynamicObjectCollection eleBills = QueryServiceHelper.query("cdm_electronicbill", "id,backflag",
                new QFilter[]{new QFilter("sourceid", "=", recBillId), new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue())});
        DynamicObject liveEleBill = null;
        for (DynamicObject eleBill : eleBills) {
            if ("1".equals(eleBill.getString("backflag"))) {
                continue;
            }
            if (liveEleBill == null || eleBill.getLong("id") > liveEleBill.getLong("id")) {
                liveEleBill = eleBill;
            }
        }
        if (liveEleBill != null) {
            DynamicObject eleBill = BusinessDataServiceHelper.loadSingle(liveEleBill.getLong("id"), "cdm_electronicbill");
            RecEleBillUpdateService.updateDraftInfo(eleBill);
        }
        if (BillStatusEnum.SAVE.getValue().equals(recBill.getString("billstatus")) && recBill.getBoolean("isautocommit")) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            option.setVariableValue("isinner", String.valueOf(Boolean.TRUE.equals(isCallByInner)));
            Object[] ids = new Object[]{recBillId};
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("submit", "cdm_receivablebill", ids, option);
            if (result.isSuccess()) {
                result = TmcOperateServiceHelper.execOperateWithoutThrow("audit", "cdm_receivablebill", ids, option);
            }
            if (!result.isSuccess()) {
                logger.info("ElcDraftBillWriteBackDraftBill auto approve failed, billNo = " + recBill.getString("billno")
                        + ", msg = " + TmcOperateServiceHelper.decodeErrorMsg(result));
            }
        }
    }
}
