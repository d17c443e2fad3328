/*
 * Prepares draft allocation bills on submit. Unless the operation variable autoallocation is true,
 * it locks the draft bills referenced by the entries, checks the results, and keys each lock
 * result by its source bill id. Each allocation's entries then get their draft's bill type
 * reloaded so billmedium is present. Each entry whose draft was locked successfully gets that
 * lock's log id in draftbilllogid. With automatic allocation no lock is taken, the result map
 * stays empty and no log ids are written.
 */
package kd.tmc.cdm.business.opservice.allocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 提交服务
 *
 */
public class DraftAllocationSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("e_draftbill");
        selector.add("inaccount");
        selector.add("createpoolaccount");
        selector.add("sourcebillid");
        selector.add("entryentity");
        selector.add("e_subbillamt");
        selector.add("draftbilllogid");
        selector.add("billno");
        selector.add("biztype");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // A missing or non-"true" value parses to false, so locking is the default path.
        String autoAllocationStr = (String) getOperationVariable().get("autoallocation");
        boolean autoAllocation = Boolean.parseBoolean(autoAllocationStr);
        List<LockResult> lockResultList = new ArrayList<>(8);

        if (!autoAllocation) {
            List<DraftLockInfo> releaseInfoList = LockDraftHelper.getAllocateLockAndReleaseInfo(dataEntities);
            // 非自动调拨时锁票
            lockResultList = DraftLockServiceFactory.getService().lock(releaseInfoList, true);
            // Runs right after locking, before any entry is touched.
            LockDraftHelper.checkHasFail(lockResultList);
        }


        // The key is the lock result's source bill id, matched below against the allocation bill's
        // own id. Collectors.toMap throws IllegalStateException if two results share a source bill
        // id.
        Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));

        for (DynamicObject draftAllocation : dataEntities) {
            long payBillId = draftAllocation.getLong("id");
            DynamicObjectCollection rows = draftAllocation.getDynamicObjectCollection("entryentity");
            // Bills without entries skip both the type fill and the log id step.
            if (CollectionUtils.isEmpty(rows)) {
                continue;
            }
            fillDraftBillsType(rows);
            for (DynamicObject entry : rows) {
                Long draftBillId = entry.getDynamicObject("e_draftbill").getLong("id");
                // Example: bill 100 has a success result whose map holds draft 7 -> log 55. The
                // entry for draft 7 gets draftbilllogid 55, and an entry for draft 8, absent from
                // the map, gets nothing.
                LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                if (EmptyUtil.isNoEmpty(lockResult)) {
                    Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                    //锁票是否成功
                    boolean success = lockResult.isSuccess();
                    //锁票日志id
                    Long billLogId = billIdLogIdMap.get(draftBillId);
                    // Both conditions are required: a failed lock result writes no id even when it
                    // holds one for this draft.
                    if (EmptyUtil.isNoEmpty(billLogId) && success) {
                        entry.set("draftbilllogid", billLogId);
                    }
                }
            }
        }
    }

    /**
     * 填充分录中票据的票据类型，主要是要获取billmedium属性内容
     *
     * @param rows 票据分录
     */
    private void fillDraftBillsType(DynamicObjectCollection rows) {
        // Collects type ids only from drafts that have a type; drafts without one keep a null type
        // and are skipped below.
        Object[] draftBillTypeIds = rows.stream()
                .map(d -> d.getDynamicObject("e_draftbill"))
                .filter(t -> t.getDynamicObject("draftbilltype") != null)
                .map(t -> t.getDynamicObject("draftbilltype").getPkValue()).toArray();

        // Loads only the billmedium property of the matching bill types; the map's values become
        // the array walked below.
        DynamicObject[] draftBillTypes = (DynamicObject[]) BusinessDataServiceHelper.loadFromCache("cdm_billtype",
                "billmedium", new QFilter("id", "in", draftBillTypeIds).toArray()
        ).values().toArray(new DynamicObject[0]);

        // Every row whose draft type has the same primary key gets the loaded type object, so
        // drafts of one type share it. The cost is types × rows comparisons.
        for (DynamicObject draftBillType : draftBillTypes) {
            for (DynamicObject row : rows) {
                DynamicObject draftBill = row.getDynamicObject("e_draftbill");
                DynamicObject currentType = draftBill.getDynamicObject("draftbilltype");
                if (currentType != null && Objects.equals(draftBillType.getPkValue(), currentType.getPkValue())) {
                    draftBill.set("draftbilltype", draftBillType);
                }
            }
        }
    }

}
