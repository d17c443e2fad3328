/*
 * Builds the draft selection filters for an endorsement change bill through a lazily created
 * singleton. getDraftChangeBillQFilters starts from the common filters and removes drafts already
 * placed in either change entry. It then keeps only registered or collected, transferable,
 * receivable drafts that have an available amount. Drafts saved in this bill's havechange_entry in
 * the database are still let through even when their available amount is 0.
 */
package kd.tmc.cdm.business.abstracts.tradebill;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class EndorseDraftTrade extends AbstractDraftTrade {

    /**
     * Holder class: the JVM creates the instance once, the first time getInstance reads it, with
     * no explicit locking.
     */
    static class Singleton {
        private static final EndorseDraftTrade instance = new EndorseDraftTrade();
    }

    public static AbstractDraftTrade getInstance() {
        return Singleton.instance;
    }

    @Override
    public List<QFilter> getDraftQFilters(IDataModel dataModel) {
        return null;
    }

    /**
     * 获取变更背书汇票单据时的查询过滤条件
     */
    public List<QFilter> getDraftChangeBillQFilters(IDataModel model) {
        DynamicObject tradeBillChangeDy = model.getDataEntity(true);

        // The saved draft ids are read from the database, not from the screen, so they reflect the
        // last save of this bill.
        Set<Long> draftBillIdSetFromDb = getDraftIdFromDb(tradeBillChangeDy);

        List<QFilter> qFilters = new ArrayList<>(this.getCommonSelectDraftQFilters(model));
        List<Long> selectedDaftIds = new ArrayList<>();
        // 1. 选过的不可再次选
        DynamicObjectCollection entries = model.getEntryEntity("havechange_entry");
        if (EmptyUtil.isNoEmpty(entries)) {
            entries.stream()
                    .filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("draftbill")))
                    .forEach(v -> selectedDaftIds.add(v.getDynamicObject("draftbill").getLong("id")));
        }
        // Drafts still selected in havechange_entry on screen are removed from the saved set. Only
        // drafts that were saved and later removed from the screen can reach the final id-in
        // branch. Example: saved {1,2} with 1 still on screen gives {2}, so draft 2 can be picked
        // again even with availableamount 0.
        selectedDaftIds.forEach(draftBillIdSetFromDb::remove);

        entries = model.getEntryEntity("bechange_entry");
        if (EmptyUtil.isNoEmpty(entries)) {
            entries.stream()
                    .filter(v -> EmptyUtil.isNoEmpty(v.getDynamicObject("b_draftbill")))
                    .forEach(v -> selectedDaftIds.add(v.getDynamicObject("b_draftbill").getLong("id")));
        }
        // The not-in filter is added only when at least one draft is selected, so it never
        // receives an empty list.
        if (EmptyUtil.isNoEmpty(selectedDaftIds)) {
            qFilters.add(new QFilter("id", "not in", selectedDaftIds));
        }

        // 2. 汇票状态为已登记或已托收
        qFilters.add(new QFilter("draftbillstatus", "in", new String[]{
                DraftBillStatusEnum.REGISTERED.getValue(),
                DraftBillStatusEnum.COLLOCATED.getValue()}));

        // 3. 支持转让
        qFilters.add(new QFilter("istransfer","=","1"));
        // 收款
        qFilters.add(new QFilter("rptype","=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        // 可用金额大于0或者已存在于数据库中的变更单
        qFilters.add(new QFilter("availableamount",">",0).or(new QFilter("id","in",draftBillIdSetFromDb)));
        return qFilters;
    }

    /**
     * 获取数据库中变更单已变更分录的汇票id集合
     */
    private static Set<Long> getDraftIdFromDb(DynamicObject tradeBillChangeDy) {
        long tradeBillId = tradeBillChangeDy.getLong("id");
        Set<Long> draftBillIdSetFromDb =  new HashSet<>(16);
        // An unsaved bill has id 0, so the query is skipped and an empty set is returned.
        if(EmptyUtil.isNoEmpty(tradeBillId)){
            DynamicObjectCollection tradeBillDyFromDb = QueryServiceHelper.query(tradeBillChangeDy.getDataEntityType().getName(), "havechange_entry,havechange_entry.draftbill", new QFilter[]{
                    new QFilter("id", "=",tradeBillId)});
            if(EmptyUtil.isNoEmpty(tradeBillDyFromDb)){
                // Querying an entry field returns one flat row per havechange_entry row, so
                // mapping each row's draftbill collects every saved draft id.
                draftBillIdSetFromDb = tradeBillDyFromDb.stream().map(e -> e.getLong("havechange_entry.draftbill")).collect(Collectors.toSet());
            }
        }
        return draftBillIdSetFromDb;
    }
}
