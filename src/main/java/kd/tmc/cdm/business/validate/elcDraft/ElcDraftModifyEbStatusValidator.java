/*
 * Validates a batch of electronic drafts before their eb transaction status is changed. validate
 * collects the primary keys and loads every cdm_ebstatuschange bill that is not yet audited and
 * has an entry whose billsourceid is one of them. It gathers those source ids into a set. It then
 * checks each draft in order and throws KDBizException on the first failure, so one bad draft
 * stops the whole batch. Finally, all drafts must share a single tradetype.
 */
package kd.tmc.cdm.business.validate.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电票操作状态变更校验
 */
public class ElcDraftModifyEbStatusValidator extends AbstractTmcBizOppValidator {

    /**
     * Loads only the four fields the loop reads: status, return flag, bill number for the message,
     * and trade type.
     */
    @Override
    public List<String> getSelector() {
        List<String> sc = new ArrayList<>();
        sc.add("ebstatus");
        sc.add("backflag");
        sc.add("billno");
        sc.add("tradetype");
        return sc;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        List<Object> idList = Arrays.stream(extendedDataEntities)
                .map(elcDraft -> elcDraft.getDataEntity().getPkValue())
                .collect(Collectors.toList());

        QFilter qFilter = new QFilter("entryentity.billsourceid", "in", idList);
        // Audited change bills are excluded, so only change bills still in progress block a draft.
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));

        Set<Object> existSourceIdSet = new HashSet<>(10);
        DynamicObject[] modifyStatusBillList = TmcDataServiceHelper.load("cdm_ebstatuschange", "id,entryentity,entryentity.billsourceid", qFilter.toArray());
        if (EmptyUtil.isNoEmpty(modifyStatusBillList)) {
            Arrays.stream(modifyStatusBillList).forEach(
                    modifyStatusBill -> {
                        DynamicObjectCollection entries = modifyStatusBill.getDynamicObjectCollection("entryentity");
                        // The set holds the raw billsourceid values, which are later matched
                        // against getPkValue with equals.
                        entries.forEach(e -> existSourceIdSet.add(e.get("billsourceid")));
                    }
            );
        }
        Set<String> tradeTypeSet=new HashSet<>(10);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String ebStatus = dataEntity.getString("ebstatus");
            // Only BANK_EXCEPTION and BANK_UNKNOWN may be changed; the message calls both of them
            // unconfirmed.
            if (!"BANK_EXCEPTION".equals(ebStatus) && !"BANK_UNKNOWN".equals(ebStatus)) {
                throw new KDBizException(ResManager.loadKDString("只能对“电票交易状态”为“交易未确认”的记录进行变更。", "ElcDraftModifyEbStatusValidator_1", "tmc-cdm-business", new Object[0]));
            }
            String isBack = dataEntity.getString("backflag");
            if ("1".equals(isBack)) {
                throw new KDBizException(ResManager.loadKDString("已打回的票据无法发起电票操作状态变更。", "ElcDraftModifyEbStatusValidator_2", "tmc-cdm-business", new Object[0]));
            }
            if (existSourceIdSet.contains(dataEntity.getPkValue())) {
                throw new KDBizException(ResManager.loadKDString("票据%s的“操作状态”正在变更，请完成变更后再操作。", "ElcDraftModifyEbStatusValidator_3", "tmc-cdm-business", new Object[]{dataEntity.getString("billno")}));
            }
            // Checked after the loop: a null tradetype counts as one value, so drafts all without
            // it pass, while a mix of null and one type gives size 2 and fails; an empty batch
            // gives size 0 and also fails.
            tradeTypeSet.add(dataEntity.getString("tradetype"));
        }

        //不允许对不同操作类型的电票批量进行操作状态变更
        if(tradeTypeSet.size()!=1){
            throw new KDBizException(ResManager.loadKDString("只允许同一操作类型的票据批量修改电票操作状态。", "ElcDraftModifyEbStatusValidator_4", "tmc-cdm-business", new Object[0]));
        }
    }
}
