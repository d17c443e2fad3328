/*
 * Carries the state of a receive-side electronic draft record over to the receivable bill that was
 * registered from it (the record's sourceid): ticket and note status, circulation status, bank
 * status and message, trade type, return-note tag and the transfer status that follows from the
 * bank status. Records that were returned (backflag "1"), pay-side records and records not yet
 * registered are left alone.
 */
package kd.tmc.cdm.business.service.billstorage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * 收票电票信息更新应收票据
 */
public class RecEleBillUpdateService {

    private static final String REC_FIELDS = "id,eledraftstatus,eledraftstatusnew,elccirculatestatus,ebstatus,tradetype,bankmsg,returnnotetag,draftbilltranstatus";

    public static void updateDraftInfo(DynamicObject eleBill) {
        if (eleBill == null || "1".equals(eleBill.getString("backflag"))
                || !ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(eleBill.getString("rptype"))) {
            return;
        }
        long recBillId = eleBill.getLong("sourceid");
        if (recBillId <= 0L) {
            return;
        }
        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", REC_FIELDS,
                new QFilter[]{new QFilter("id", "=", recBillId)});
        if (recBills.length == 0) {
            return;
        }
        DynamicObject recBill = recBills[0];
        recBill.set("eledraftstatus", eleBill.getString("ticketstatus"));
        recBill.set("eledraftstatusnew", eleBill.getString("notestatus"));
        recBill.set("elccirculatestatus", eleBill.getString("cirstatus"));
        recBill.set("tradetype", eleBill.getString("tradetype"));
        recBill.set("bankmsg", eleBill.getString("bankmsg"));
        recBill.set("returnnotetag", eleBill.get("returnnotetag"));
        String ebStatus = eleBill.getString("ebstatus");
        recBill.set("ebstatus", ebStatus);
        String tranStatus = tranStatus(ebStatus);
        if (StringUtils.isNotEmpty(tranStatus)) {
            recBill.set("draftbilltranstatus", tranStatus);
        }
        SaveServiceHelper.update(new DynamicObject[]{recBill});
    }

    /**
     * 银行处理状态对应的交易状态：成功为交易成功，失败为交易失败，处理中、异常、未知为处理中。
     */
    private static String tranStatus(String ebStatus) {
        if (StringUtils.isEmpty(ebStatus)) {
            return null;
        }
        if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            return DraftTranStatusEnum.SUCCESS.getValue();
        }
        if (EbStatus.BANK_FAIL.getName().equals(ebStatus)) {
            return DraftTranStatusEnum.FAILING.getValue();
        }
        return DraftTranStatusEnum.HANDLEING.getValue();
    }
}
