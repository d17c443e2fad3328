/*
 * Marks electronic draft records as returned and propagates that to the bills they came from.
 * process sets each record to bank-failed with backflag "1", clears its trade counterparty and
 * remarks, and saves it. It then, by the first record's rptype, either unlinks the payable bills
 * or marks the receivable bills as successful, and finally flags the matching entries of the
 * linked draft trade bills as returned. process also fills the receivable and payable id lists,
 * which afterProcess later reads to run the write-back on each receivable bill, so process must
 * run first.
 */
package kd.tmc.cdm.business.opservice.draftbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 *  电票退票服务
 *
 */
public class ElcDraftBillBackOpService extends AbstractTmcBizOppService {

    /**
     * Source ids of the records, collected in process when the batch is of the receivable type and
     * read again in afterProcess.
     */
    private List<Object> receivableBillIdList = new ArrayList<>(16);

    /**
     * Source ids collected in process when the batch is of the payable type.
     */
    private List<Object> payableBillIdList = new ArrayList<>(16);

    @Override
    public List<String> getSelector() {
        List<String> sic = new ArrayList<>();
        sic.add("ticketstatus");
        sic.add("bankstatus");
        sic.add("ebstatus");
        sic.add("sourceid");
        sic.add("backflag");
        sic.add("rptype");
        sic.add("tradeoppname");
        sic.add("traderemarks");
        sic.add("interfacetype");
        sic.add("sourcebillid");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Maps each source id to its draft record, keeping the first record when two share a
        // source id. It is looked up later by receivable bill id and by trade bill entry draft id.
        Map<Object, DynamicObject> recBillMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.get("sourceid"), Function.identity(), (k1, k2) -> k1));
        // The whole batch follows the first record's rptype, so every source id lands in the list
        // chosen by that value.
        String draftType = dataEntities[0].getString("rptype");
        for (DynamicObject data : dataEntities) {
            Object sourceId = data.get("sourceid");
            if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(draftType)) {
                this.receivableBillIdList.add(sourceId);
            } else {
                this.payableBillIdList.add(sourceId);
            }
            // All records are marked bank-failed and returned before any linked bill is touched.
            data.set("ebstatus", EbStatus.BANK_FAIL.getName());
            data.set("backflag", "1");
            data.set("tradeoppname", "");
            data.set("traderemarks", "");
        }
        SaveServiceHelper.save(dataEntities);
        // Exactly one branch runs, chosen by the batch type, and only when its id list is not
        // empty.
        if (ReceivePayTypeEnum.PAYBILL.getValue().equals(draftType) && this.payableBillIdList.size() > 0) {
            DynamicObject[] payBills = BusinessDataServiceHelper.load(this.payableBillIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_payablebill"));
            for (DynamicObject payBill : payBills) {
                // Payable bills go to the failing transfer status and lose their electronic tag
                // and their link to this draft, with the related id reset to 0.
                payBill.set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                payBill.set("electag", "0");
                payBill.set("isrelatedprebill", "0");
                payBill.set("relatedelcbillid", 0L);
            }
            SaveServiceHelper.save(payBills);
        } else if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(draftType) && this.receivableBillIdList.size() > 0) {
            DynamicObject[] recBills = BusinessDataServiceHelper.load(this.receivableBillIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            for (DynamicObject recBill : recBills) {
                // Receivable bills go back to the success transfer status and lose their
                // electronic tag.
                recBill.set("draftbilltranstatus", DraftTranStatusEnum.SUCCESS.getValue());
                recBill.set("electag", "0");
                DynamicObject eleRecBill = recBillMap.get(recBill.get("id"));
                // Only receivable bills whose draft record uses the new ECDS interface get the
                // TF0301 circulation status; others keep theirs.
                if (!ObjectUtils.isEmpty(eleRecBill)
                        && EleDraftIsNewECDS.NEW.getValue().equals(eleRecBill.getString("interfacetype"))) {
                    // 票据流转记录最新状态
                    recBill.set("elccirculatestatus", EleDraftCirStatusEnum.TF0301.getValue());
                }
            }
            SaveServiceHelper.save(recBills);
        }
        // Every record was just given backflag "1", so in practice this selects records that have
        // a sourcebillid, collected without duplicates.
        Set<Long> draftTradeBillIdSet = Arrays.stream(dataEntities)
                .filter(d -> "1".equals(d.getString("backflag")))
                .filter(d -> EmptyUtil.isNoEmpty(d.getLong("sourcebillid")))
                .map(d -> d.getLong("sourcebillid")).collect(Collectors.toSet());
        // Only each entry's draft bill and backflag are loaded, which is all the loop below reads
        // and writes.
        DynamicObject[] draftTradeBillArr = BusinessDataServiceHelper.load("cdm_drafttradebill"
                , "entrys.draftbill,entrys.backflag"
                , new QFilter[] {new QFilter("id", "in", draftTradeBillIdSet)});
        for (DynamicObject draftTradeBill : draftTradeBillArr) {
            DynamicObjectCollection entrys = draftTradeBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entrys) {
                // An entry is flagged as returned when its draft bill id is one of this batch's
                // source ids, for both payable and receivable batches; other entries are
                // unchanged.
                if (recBillMap.containsKey(entry.getLong("draftbill.id"))) {
                    entry.set("backflag", "1");
                }
            }
        }
        SaveServiceHelper.save(draftTradeBillArr);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        // Only receivable source ids are written back; the query keeps only ids that still exist
        // as cdm_receivablebill records.
        if (this.receivableBillIdList.size() > 0) {
            DynamicObjectCollection recBills = QueryServiceHelper.query("cdm_receivablebill", "id",
                    new QFilter[] {new QFilter("id", "in", this.receivableBillIdList)});
            for (DynamicObject dataEntity : recBills)
                ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.valueOf(dataEntity.getLong("id")));
        }
    }
}
