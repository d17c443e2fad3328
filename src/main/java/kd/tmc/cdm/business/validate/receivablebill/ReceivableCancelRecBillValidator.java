/*
 * Checks, before generated receipts are cancelled, that each selected receivable bill went through
 * rule or manual generation and still has a receipt in the saved state. All ids are gathered
 * first, so one query to cas_recbill finds the saved receipts whose source is any of these bills.
 * The rows become a map from bill id to receipt id. Each bill then fails if its rectype is not "3"
 * or "4"; otherwise it fails if the map has no entry for its id.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ReceivableCancelRecBillValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the fields loaded onto each bill that validate reads, such as rectype.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>(6);
        selector.add("rectype");
        selector.add("rulename");
        selector.add("company");
        selector.add("draftbillstatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // A set drops repeated ids, so the in-filter names each bill once.
        Set<Long> draftBillIdSet = Arrays.stream(dataEntities).map(e->e.getDataEntity().getLong("id")).collect(Collectors.toSet());
        QFilter[] filter = {
            new QFilter("sourcebillid", "in", draftBillIdSet),
            new QFilter("billstatus","=",BillStatusEnum.SAVE.getValue()),
            new QFilter("sourcebilltype","=","cdm_receivablebill")
        };
        DynamicObjectCollection casRecColl = QueryServiceHelper.query("cas_recbill", "id,sourcebillid", filter);
        Map<Long,Long> draftAndRecIdMap = new HashMap<>(16);
        if (EmptyUtil.isNoEmpty(casRecColl)) {
            // When one bill has several saved receipts, the merge function keeps the later id.
            // Later code only checks that a key exists, so which id is kept does not change the
            // outcome.
            draftAndRecIdMap = casRecColl.stream().collect(Collectors.toMap(e->e.getLong("sourcebillid"),e->e.getLong("id"),(v1,v2)->v2));
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject receivableBillDO = dataEntity.getDataEntity();
            //判断是否按规则生单或者手工生单操作生成
            String recType = receivableBillDO.getString("rectype");
            String draftBillNo = receivableBillDO.getString("draftbillno");
            // Only the values "3" and "4" reach the receipt lookup; an empty or any other rectype
            // gets the first error.
            if (!("3".equals(recType) || "4".equals(recType))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("票据“%s”未操作按规则生单或手工生单，不能“取消生单”。", "ReceivableCancelRecBillValidator_0", "tmc-cdm-business", new Object[0]), draftBillNo));
            } else {
                long draftId = receivableBillDO.getLong("id");
                // A bill fails when no saved receipt came back for it. For example, a bill with id
                // 10 and no row whose sourcebillid is 10 gets the second error.
                boolean isExist = EmptyUtil.isNoEmpty(draftAndRecIdMap)
                        && EmptyUtil.isNoEmpty(draftAndRecIdMap.get(draftId));
                if (!isExist) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("收款单%s非暂存状态，不能“取消生单”。", "ReceivableCancelRecBillValidator_1", "tmc-cdm-business", new Object[0]), draftBillNo));
                }
            }
        }
    }

}
