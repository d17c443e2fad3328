/*
 * Cancels receipt on receivable draft bills: after the operation it deletes the saved cas_recbill
 * raised from each bill, then blanks rectype and rulename on every bill and saves them all.
 * process does nothing, so all work happens in afterProcess.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * ClassName: ReceivableCancelRecBillService   <br>
 * Description: 删除源票据为当前票据的暂存收款单，并清除票据上的收款字段<br>
 */
public class ReceivableCancelRecBillService extends AbstractTmcBizOppService {
    private final static Log logger = LogFactory.getLog(ReceivableCancelRecBillService.class);

    //取消收款需要获取的信息
    @Override
    public List<String> getSelector(){
        // Fields loaded on each bill; afterProcess uses id, rectype and rulename.
        List<String> selector = new ArrayList<>(12);
        selector.add("id");
        selector.add("amount");
        selector.add("company");
        selector.add("draftbillno");
        selector.add("sourcebillid");
        selector.add("rectype");
        selector.add("rulename");
        selector.add("draftbillno");
        selector.add("billstatus");
        return selector;
    }

    /**
     * No work runs before the operation; everything happens after it.
     */
    public void process(DynamicObject[] dynamicObjects) throws KDException {
    }

    //执行完后删除关联收款单并清除收款字段
    @Override
    public void afterProcess(DynamicObject[] dynamicObjects) throws KDException {
        logger.info("ReceivableCancelRecBillService afterProcess start");

        //当前票据的id
        Set<Long> draftIdSet = Arrays.stream(dynamicObjects)
                .map(e -> e.getLong("id")).collect(Collectors.toSet());

        // 找到源票据是当前单据的收款单
        QFilter[] filter = new QFilter[]{new QFilter("sourcebillid", "in", draftIdSet),
                                         new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()),
                                         new QFilter("sourcebilltype", "=", "cdm_receivablebill")};
        // The query finds only cas_recbill records in SAVE status whose sourcebilltype is
        // cdm_receivablebill and whose sourcebillid is one of these bills, so records in other
        // statuses are left alone.
        DynamicObjectCollection casRecBill = QueryServiceHelper.query("cas_recbill" ,"id,sourcebillid", filter);
        // Grouped by sourcebillid so each bill looks up its own records.
        Map<Long, List<DynamicObject>> cdm_casRecMap = casRecBill.stream().collect(Collectors.groupingBy(e -> e.getLong("sourcebillid")));

        for (DynamicObject draftRecBill : dynamicObjects) {
            // A bill with no matching record gets an empty list and skips deletion, but still has
            // its fields cleared.
            List<DynamicObject> casRecList = cdm_casRecMap.getOrDefault(draftRecBill.getLong("id"), new ArrayList<>());
            // 删除关联的收款单
            if (EmptyUtil.isNoEmpty(casRecList)) {
                // Only the first matching record for each bill is deleted; if a bill has two saved
                // records, the second stays.
                OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete", "cas_recbill", new Object[]{casRecList.get(0).getLong("id")}, OperateOption.create());
                // A failed delete throws with the decoded error, so later bills are not handled
                // and the save below is not reached.
                if (!operationResult.isSuccess()) {
                    String errorMsg = TmcOperateServiceHelper.decodeErrorMsg(operationResult);
                    throw new KDBizException(ResManager.loadKDString("删除关联的收款单失败: %s 。",
                            "ReceivableCancelRecBillService_1", "tmc-cdm-business", new Object[]{errorMsg}));
                }
            }
            //清除rectype、rulename字段的值
            draftRecBill.set("rectype", "");
            // Both fields are set to empty strings, not null.
            draftRecBill.set("rulename", "");
        }

        // All bills are saved in one call after the loop, carrying the cleared fields.
        SaveServiceHelper.save(dynamicObjects);
        logger.info("ReceivableCancelRecBillService afterProcess end");
    }
}
