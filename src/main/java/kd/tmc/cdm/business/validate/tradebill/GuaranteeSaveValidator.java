/*
 * Stops an un-guarantee record from being saved when another saved record of the same un-guarantee
 * business types already covers the same guarantee and draft pair. getHasUnGuranteedData runs
 * first, once for the whole batch. It gathers the guarantee ids, draft ids and own ids of the
 * un-guarantee records and runs a single query against cdm_guarantee_discount, returning
 * "guaranteeId_draftId" keys. validate then builds the same key for each entry of each
 * un-guarantee record and adds an error on every match. Records with any other biztype are never
 * checked.
 */
package kd.tmc.cdm.business.validate.tradebill;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.GuaranteeTradeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class GuaranteeSaveValidator extends AbstractTmcBizOppValidator {
    /**
     * Both the per-record check and the query filter use this list, so a stored record of either
     * type blocks a new record of either type.
     */
    private static final List<String> UNGURANTEESETLIST = Arrays.asList(GuaranteeTradeTypeEnum.UN_GUARANTEE.getValue(),GuaranteeTradeTypeEnum.UN_ACCEPTERGUARANTEE.getValue());

    /**
     * Extends the parent's field list so the loaded entities carry these fields; of them, this
     * validator reads only id, biztype, billentries, guaranteeid and draftbill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("billno");
        selector.add("company");
        selector.add("currency");
        selector.add("creditlimitorg");
        selector.add("creditlimit");
        selector.add("credittype");
        selector.add("drafttype");
        selector.add("name");
        selector.add("credittotalamount");
        selector.add("bizdate");
        selector.add("billentries");
        selector.add("draftbill");
        selector.add("guaranteetype");
        selector.add("biztype");
        selector.add("guarantor");
        selector.add("guarantortext");
        selector.add("creditcurrency");
        selector.add("discountorg");
        selector.add("creditamount");
        selector.add("guaranteeid");
        selector.add("entrycreditamount");
        selector.add("billamt");
        selector.add("billamt");
        selector.add("rptype");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Built before the loop so the whole batch costs one query rather than one per record.
        Set<String> unGuranteeBillIdAndDraftSet = getHasUnGuranteedData(dataEntity);

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            String bizTypeSr = tradeBill.getString("biztype");
            boolean isUnGuarantee = UNGURANTEESETLIST.contains(bizTypeSr);
            if(isUnGuarantee){
                DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("billentries");
                for (DynamicObject billEntry : entries) {
                    long unguranteeId = billEntry.getLong("guaranteeid");
                    long draftId = billEntry.getDynamicObject("draftbill").getLong("id");
                    // Must match the key format built from the query rows in
                    // getHasUnGuranteedData; for example, guarantee 1001 with draft 55 gives
                    // "1001_55".
                    String keyStr = unguranteeId+"_" +draftId ;
                    // The loop is not broken, so a record gets one message for each matching
                    // entry.
                    if (EmptyUtil.isNoEmpty(unGuranteeBillIdAndDraftSet) && unGuranteeBillIdAndDraftSet.contains(keyStr)){
                        addErrorMessage(data, ResManager.loadKDString("票据已存在对应保贴的解除保贴记录，请检查。", "GuaranteeSaveValidator_1_1", "tmc-cdm-business"));
                    }
                }
            }
        }
    }


    /**
     *匹配已生成的解除保贴
     **/
    private static Set<String> getHasUnGuranteedData(ExtendedDataEntity[] dataEntity){
        // Stays empty, not null, when nothing matches, so the caller can call contains without a
        // null check.
        Set<String> unGuranteeBillIdAndDraftSet = new HashSet<>(8);
        Set<Long> draftIdSet = new HashSet<>(8);
        Set<Long> guaranteeIdSet = new HashSet<>(8);
        Set<Long> unGuaranteeIdSet = new HashSet<>(8);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject tradeBill = data.getDataEntity();
            String bizTypeSr = tradeBill.getString("biztype");
            long id = tradeBill.getLong("id");
            boolean isUnGuarantee = UNGURANTEESETLIST.contains(bizTypeSr);
            if(isUnGuarantee){
                DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("billentries");
                entries.forEach(entry->{
                    long draftId = entry.getDynamicObject("draftbill").getLong("id");
                    long guranteeId = entry.getLong("guaranteeid");
                    draftIdSet.add(draftId);
                    guaranteeIdSet.add(guranteeId);
                });
                // The record's own id is collected so the query leaves it out and a re-saved
                // record never matches itself.
                unGuaranteeIdSet.add(id);
            }
        }

        // The guarantee and draft filters are independent, so rows can come back for pairs that no
        // entry uses. For example, entries (10, 1) and (20, 2) also fetch a stored (10, 2). The
        // exact pair test is therefore done through the keys in validate, not here. The aliases
        // unguranteeid and draftbillid are the names read when building keys below.
        DynamicObjectCollection unGuranteeBillColl = QueryServiceHelper
                .query("cdm_guarantee_discount", "id,billentries.guaranteeid as unguranteeid,billentries.draftbill as draftbillid",
                        new QFilter[] { new QFilter("biztype", "in",UNGURANTEESETLIST),
                                new QFilter("id", "not in",unGuaranteeIdSet),
                                new QFilter("billentries.guaranteeid", "in",guaranteeIdSet),
                                new QFilter("billentries.draftbill", "in",draftIdSet) });
        if(EmptyUtil.isNoEmpty(unGuranteeBillColl)){
            unGuranteeBillIdAndDraftSet = unGuranteeBillColl.stream().map(e->e.getLong("unguranteeid")+"_"+e.getLong("draftbillid")).collect(Collectors.toSet()) ;

        }
        return unGuranteeBillIdAndDraftSet;
    }
}
