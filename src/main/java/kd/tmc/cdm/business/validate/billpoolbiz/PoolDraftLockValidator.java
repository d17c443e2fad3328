/*
 * Checks each pool draft before it is locked by a funding organization. Three independent checks
 * run for every entity: the draft must not already be locked, the locking organization must be the
 * pool's company or a company in the pool's entry rows, and the optional lock rule's limits on
 * locks per draft and on drafts per organization must not be reached. Errors accumulate, so one
 * draft may report several failures.
 */
package kd.tmc.cdm.business.validate.billpoolbiz;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.PoolLockOperateTypeEnum;
import kd.tmc.cdm.common.enums.PoolLockStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 池内票据锁定校验器
 */
public class PoolDraftLockValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("poollockstatus");
        selector.add("billpool");
        selector.add("draftbillno");
        selector.add("poollockorg");
        selector.add("poollocktime");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject poolDraft = extendedDataEntity.getDataEntity();

            // 锁定状态已是“锁定”，则不能重复锁定
            String poolLockStatus = poolDraft.getString("poollockstatus");
            // poollockstatus must hold a value, since equals is called on it.
            if (poolLockStatus.equals(PoolLockStatusEnum.LOCK.getValue())) {
                this.addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("票据【%s】已经锁定，不允许重复操作。",
                                "PoolDraftLockValidator_0", "tmc-cdm-business"),
                        poolDraft.get("draftbillno")));
            }

            // 加锁的资金组织是否归属于该票据池，如果不是，则不能对池内票据加锁
            DynamicObject billPool = BusinessDataServiceHelper.loadSingle(poolDraft.getDynamicObject("billpool").getPkValue(), "cdm_billpool");
            // The full pool is loaded for every entity so its member company rows in entryentity
            // can be compared.
            DynamicObjectCollection billPoolEntity = billPool.getDynamicObjectCollection("entryentity");
            // The lock organization must be set; its id is read without a null check in both
            // comparisons below.
            DynamicObject lockBillUser = poolDraft.getDynamicObject("poollockorg");
            // Ids are compared as long values after parsing the primary key text; an empty entry
            // list yields false.
            boolean isExist = billPoolEntity.stream()
                    .anyMatch(entry -> Long.parseLong(entry.getDynamicObject("e_company")
                            .getPkValue().toString()) == lockBillUser.getLong("id"));
            boolean isEquals = Long.parseLong(billPool.getDynamicObject("company")
                    .getPkValue().toString()) == lockBillUser.getLong("id");
            // Example: lock org 100, pool company 200 and entry companies 300 and 400 fail both
            // tests and raise the error; a match on either passes.
            if (!isExist && !isEquals) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("加锁的资金组织不属于该票据池，不能对池内票据加锁。",
                        "PoolDraftLockValidator_4", "tmc-cdm-business"));
            }

            // 锁定规则：达到最大锁定次数或最大锁定张数，则不能再加锁
            DynamicObject lockRule = BusinessDataServiceHelper.loadSingleFromCache("cdm_lockrule",
                    "locktimeslimit,maxlocktimes,lockamountlimit,maxlockamount", new QFilter[0]);
            // When no lock rule record is found, neither limit applies.
            if (!EmptyUtil.isEmpty(lockRule)) {
                if (lockRule.getBoolean("locktimeslimit")) {
                    int maxLockTimes = lockRule.getInt("maxlocktimes");
                    // Counts lock log rows for this draft by this organization; only LOCK
                    // operations match, so unlocks in between do not lower the count.
                    QFilter maxLockTimesQFilter = new QFilter("pooldraft", "=", poolDraft.getPkValue());
                    maxLockTimesQFilter.and("poollockorg", "=", lockBillUser.getPkValue());
                    maxLockTimesQFilter.and("operatetype", "=", PoolLockOperateTypeEnum.LOCK.getValue());
                    DynamicObjectCollection lockTimeDy = QueryServiceHelper.query("cdm_pooldraft_log",
                            "id", new QFilter[]{maxLockTimesQFilter});
                    // The test is >=, so reaching the limit blocks: with maxlocktimes 3 and three
                    // prior lock rows, the fourth lock is refused.
                    if (lockTimeDy.size() >= maxLockTimes) {
                        this.addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("票据“%s”已达最大锁定次数限制，无法再进行锁定。",
                                        "PoolDraftLockValidator_1", "tmc-cdm-business"), poolDraft.get("draftbillno")));
                    }
                }
                if (lockRule.getBoolean("lockamountlimit")) {
                    int maxLockAmount = lockRule.getInt("maxlockamount");
                    // Counts pool draft records whose poollockorg is this organization and whose
                    // billpool is a positive id, across all pools; lock status is not part of the
                    // filter.
                    QFilter maxLockAmountQFilter = new QFilter("poollockorg", "=", lockBillUser.getPkValue());
                    maxLockAmountQFilter.and("billpool", "is not null", null).and("billpool", ">", 0);
                    DynamicObjectCollection maxLockAmountDy = QueryServiceHelper.query("cdm_pooldraftbill",
                            "id", new QFilter[]{maxLockAmountQFilter});
                    // Example: maxlockamount 10 with ten matching records refuses the lock, and
                    // the message does not name the draft.
                    if (maxLockAmountDy.size() >= maxLockAmount) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("同一组织处于锁定的票据张数超过最大值限制，无法锁定新的票据。",
                                "PoolDraftLockValidator_2", "tmc-cdm-business"));
                    }
                }
            }
        }
    }
}
