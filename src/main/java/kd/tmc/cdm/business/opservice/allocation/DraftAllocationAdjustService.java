/*
 * Closes out allocation bills whose entry rows are all finished. It checks every entry's
 * e_transfinish flag. If all are set, but the header is not yet finished or sucamount differs from
 * amount, it marks the header finished and copies amount into sucamount. Changed bills are
 * gathered and saved in one batch at the end. Bills that already match are neither changed nor
 * saved.
 */
package kd.tmc.cdm.business.opservice.allocation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.TransBillTransStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 所有分录完结后，回写调拨单的交易状态和成功金额
 *
 */
public class DraftAllocationAdjustService extends AbstractTmcBizOppService {


    private static final Log logger = LogFactory.getLog(DraftAllocationAdjustService.class);

    /**
     * Of the fields loaded here, process reads transstatus, amount, sucamount and each entry's
     * e_transfinish, and writes transstatus and sucamount.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("entryentity");
        selector.add("e_transstatus");
        selector.add("e_transstatusdesc");
        selector.add("e_transfinish");
        selector.add("e_opbilltsteps");
        selector.add("e_draftbill");
        selector.add("sucamount");
        selector.add("amount");
        selector.add("transstatus");
        selector.add("e_transoptionstatus");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Holds only the bills changed in this pass, so bills already in the right state cost no
        // save.
        Set<DynamicObject> needUpdateDataSet = new HashSet<>(16);
        for (DynamicObject allocBill : dataEntities) {
            String transstatus = allocBill.getString("transstatus");
            BigDecimal amount = allocBill.getBigDecimal("amount");
            BigDecimal succ_amount = allocBill.getBigDecimal("sucamount");
            //获取分录数据
            DynamicObjectCollection draftEntry = allocBill.getDynamicObjectCollection("entryentity");

            // allMatch returns true on an empty collection, so a bill with no entry rows counts as
            // all finished.
            boolean isAllFinish = draftEntry.stream().allMatch(entry -> entry.getBoolean("e_transfinish"));
            // compareTo ignores scale, so 100 and 100.00 are equal. A bill already finished with
            // sucamount 80 against amount 100 still needs an update.
            boolean needUpdate = !TransBillTransStatusEnum.FINISHED.getValue().equals(transstatus)
                    || succ_amount.compareTo(amount) != 0;
            //所有分录的完结状态为是，且（交易状态不是已完结||成功总金额≠归集总金额）
            if (isAllFinish && needUpdate) {
                //交易状态为完结
                allocBill.set("transstatus", TransBillTransStatusEnum.FINISHED.getValue());
                //成功金额所有
                allocBill.set("sucamount", amount);
                //需要更新单据
                needUpdateDataSet.add(allocBill);
            }

        }
        logger.info("need update data size:" + needUpdateDataSet.size());
        //保存数据
        if (EmptyUtil.isNoEmpty(needUpdateDataSet)) {
            // One batch save covers every changed bill; it is skipped when nothing changed.
            SaveServiceHelper.save(needUpdateDataSet.toArray(new DynamicObject[0]));
        }
    }


}
