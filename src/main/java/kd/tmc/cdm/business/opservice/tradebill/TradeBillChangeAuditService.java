/*
 * Applies an audited trade bill change to its draft trade bill. process swaps the replaced drafts
 * in the trade bill's entry list for the new ones, rebuilds push relations from the new drafts,
 * releases or completes amount locks through the draft lock service, and sets the replaced drafts'
 * transaction status to success, in that order. The operation variable changeBillWay equal to "1"
 * selects automatic mode, which carries bank state onto the new entries and also completes locks
 * for new drafts; manual mode can instead rewrite a direct-dispatch draft allocation and its
 * cas_paybill. Ids of drafts taken off that allocation are kept in beChangedDraftIdSet during
 * process and read in afterProcess to clear their pool lock, so afterProcess depends on process
 * having run on the same instance.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.PoolLockStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Operation service run through the framework lifecycle: getSelector widens the loaded fields,
 * process does the swap, and afterProcess clears pool locks. The set of replaced draft ids is
 * instance state carried from process to afterProcess.
 */
public class TradeBillChangeAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(TradeBillChangeAuditService.class);

    //票据池调度单据中被换下的票据id
    public Set<Long> beChangedDraftIdSet = new HashSet<>(8);

    /**
     * Adds every change-bill field the later steps read, for both the new entries
     * (havechange_entry) and the replaced ones (bechange_entry, b_ prefix). A field read later but
     * absent from this list may not be available on the entities passed to process.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("havechange_entry");
        selector.add("bechange_entry");
        selector.add("sourcebillid");
        selector.add("draftbill");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("billoldelestatus");
        selector.add("oldstatus");
        selector.add("transtatus");
        //被换票据相关字段
        selector.add("b_draftbill");
        selector.add("b_billlogid");
        selector.add("b_billamt");
        selector.add("b_billoldelestatus");
        selector.add("b_oldstatus");
        selector.add("b_transtatus");
        // tradebillno links each change bill to its draft trade bill by bill number, and tradetype
        // is copied into every lock request.
        selector.add("id");
        selector.add("tradetype");
        selector.add("tradebillno");
        selector.add("b_tradeentryid");
        return selector;
    }

    /**
     * The steps run in a fixed order. Entries are replaced before relations are built because
     * updateTradeBillRelation reads the same edited trade bill objects. A failed lock in
     * updateBillLogInfo throws before any transaction status is rewritten.
     */
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        //获取单据id，根据id获取单据
        Object[] tradeNos = Arrays.stream(dataEntities).map(changeBill -> changeBill.getString("tradebillno")).toArray();
        // Trade bills are first located by bill number with only id selected, then reloaded in
        // full by primary key so their entry collections and header fields can be edited.
        DynamicObject[] draftTradeBills = TmcDataServiceHelper.load("cdm_drafttradebill", "id",
                new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = Arrays.stream(draftTradeBills).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        // Collectors.toMap throws IllegalStateException if two loaded trade bills share a bill
        // number. Every change bill's tradebillno must match a loaded trade bill, because the
        // later steps use the looked-up bill directly.
        Map<String, DynamicObject> tradeNoToTradeBillMap = Arrays.stream(draftTradeBillList).collect(Collectors.toMap(tradeBill -> tradeBill.getString("billno"), Function.identity()));
        //替换票据分录中分录数据
        replaceTradeBillEntry(dataEntities, tradeNoToTradeBillMap);
        //更新关联关系
        updateTradeBillRelation(dataEntities, tradeNoToTradeBillMap);
        //处理票据日志信息
        updateBillLogInfo(dataEntities);
        //更新票据交易状态为成功
        updateDraftBillTranStatus(dataEntities);
    }

    /**
     * Runs after process has filled beChangedDraftIdSet. With an empty set nothing is loaded or
     * saved.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        //票据池调度单据中被换下的票据，需要清除票据池锁定信息
        clearPoolInfoIfFromAlloc();
    }

    /**
     * Only receivable drafts in beChangedDraftIdSet that still have pool lock status '1' are
     * loaded, so drafts already unlocked are not saved again. Each match is set to UNLOCK, with
     * its lock organisation and lock time cleared.
     */
    private void clearPoolInfoIfFromAlloc() {
        if (EmptyUtil.isNoEmpty(beChangedDraftIdSet)) {
            DynamicObject[] needUpdtePoolLockDraftArr = BusinessDataServiceHelper.load("cdm_receivablebill", "id,poollockorg,poollockstatus,poollocktime",
                    new QFilter[]{new QFilter("id", "in", beChangedDraftIdSet), new QFilter("poollockstatus", "=", '1')});
            if (EmptyUtil.isNoEmpty(needUpdtePoolLockDraftArr)) {
                for (DynamicObject needUpdtePoolLockDraft : needUpdtePoolLockDraftArr) {
                    needUpdtePoolLockDraft.set("poollockstatus", PoolLockStatusEnum.UNLOCK.getValue());
                    needUpdtePoolLockDraft.set("poollockorg", null);
                    needUpdtePoolLockDraft.set("poollocktime", null);
                }
                SaveServiceHelper.save(needUpdtePoolLockDraftArr);
            }
        }
    }

    /**
     * 方法描述：处理票据日志信息，更新票据日志占用
     *
     * @param dataEntities 换票单数据
     */
    private void updateBillLogInfo(DynamicObject[] dataEntities) {
        //1.被换票据恢复操作：被换票据利用被换票据日志ID，进行占用恢复，并且被换票据日志需要设置为已删除
        //2.新票-处于非登记状态的分录，认为一直被该新票占用着。需要根据新票log返回日志的【处理中】进行申请扣占。
        List<Object> logIdList = new ArrayList<>(10);
        // Automatic mode is chosen only when the operation variable changeBillWay is the string
        // "1". Any other value, including an absent one, means manual.
        boolean autoChangeBill = "1".equals(this.getOperationVariable().get("changeBillWay"));
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            // Every replaced entry's log id is gathered. Ids whose log is not found are dropped
            // later by the lookup-map checks.
            logIdList.addAll(beChangeEntries.stream().map(b -> b.getLong("b_billlogid")).collect(Collectors.toList()));
            //自动换票，则收集新票中非已登记状态票据的日志
            if (autoChangeBill) {
                DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
                // In automatic mode a new draft's log is also loaded, but only when the draft is
                // present and its draftbillstatus is not registered (compared case-insensitively).
                // Registered new drafts therefore get no lock completion below.
                List<Long> notregisteredSubDraftLogIdList = haveChangeEntries.stream().filter(e->
                        EmptyUtil.isNoEmpty(e.getDynamicObject("draftbill"))
                                && !"registered".equalsIgnoreCase(e.getDynamicObject("draftbill").getString("draftbillstatus"))
                ).map(b -> b.getLong("billlogid")).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(notregisteredSubDraftLogIdList)){
                    logIdList.addAll(notregisteredSubDraftLogIdList);
                }
            }
        });
        DynamicObject[] beChangeLogList = TmcDataServiceHelper.load(logIdList.toArray(), EntityMetadataCache.getDataEntityType("cdm_draftbill_log"));
        // Keyed by log id. Both halves below use this one map, so replaced-entry logs and
        // new-entry logs are found the same way.
        Map<Long, DynamicObject> idToLogMap = Arrays.stream(beChangeLogList).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        //组装被换票据取消锁定信息，取消因交易产生的占用
        List<DraftLockInfo> lockInfoList = new ArrayList<>(8);
        Set<DynamicObject> beChangeLogUpdateSet = new HashSet<>(8);//需要标记删除的被换票据日志
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            //获取任一存在日志的记录的日志id
            long anyLogId = beChangeEntries.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("b_billlogid"))))
                    .map(e -> e.getLong("b_billlogid"))
                    .findAny().orElse(0L);
            // When no replaced entry of this change bill has a loaded log, the id falls back to 0L
            // and the change bill adds no release request.
            if (EmptyUtil.isEmpty(anyLogId)) {
                continue;
            }
            String tradeType = changeBill.getString("tradetype");
            // The header of the lock request (source bill id and type, business bill number) is
            // copied from whichever log findAny returned. All replaced entries of one change bill
            // are therefore released under that one source.
            DynamicObject anyLog = idToLogMap.get(anyLogId);
            //构建占用实体
            DraftLockInfo draftLockInfo = new DraftLockInfo();
            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(anyLog.getLong("sourcebillid"));
            draftLockInfo.setSourceBillType(anyLog.getString("sourcebilltype"));
            draftLockInfo.setBizBillNo(anyLog.getString("bizbillno"));
            List<DraftAmountLockSubInfo> subInfoList = new ArrayList<>(10);
            for (DynamicObject entry : beChangeEntries) {
                DynamicObject beChangeLog = idToLogMap.get(entry.getLong("b_billlogid"));
                if (EmptyUtil.isEmpty(beChangeLog)) {
                    continue;//1.存量数据可能会无日志，若是存量数据不用处理日志。
                }
                // Every replaced entry that has a log is marked deleted, whether or not an amount
                // release is needed for it.
                beChangeLog.set("deleteflag", true);
                beChangeLogUpdateSet.add(beChangeLog);
                //处理中或未拆分的失败日志需要释放占用金额
                if (this.needToReleaseAmount(beChangeLog)) {
                    //封装金额占用实体
                    DraftAmountLockSubInfo releaseSubInfo = new DraftAmountLockSubInfo();
                    releaseSubInfo.setBillId(beChangeLog.getLong("draftid"));
                    releaseSubInfo.setBillLogId(beChangeLog.getLong("id"));
                    releaseSubInfo.setDealAmount(beChangeLog.getBigDecimal("dealamount"));
                    // DELETE releases the amount held under this log, and only logs chosen by
                    // needToReleaseAmount are sent. For example, a processing log with dealamount
                    // 50000 releases 50000 from its draft.
                    releaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                    releaseSubInfo.setBillTrade(tradeType);
                    subInfoList.add(releaseSubInfo);
                }
            }
            if (EmptyUtil.isNoEmpty(subInfoList)) {
                draftLockInfo.setLockSubInfoList(subInfoList);
                lockInfoList.add(draftLockInfo);
            }
        }
        //被换票据释放占用
        if (EmptyUtil.isNoEmpty(lockInfoList)) {
            // Release requests for all change bills go to the lock service in one call.
            // checkResult throws on any failed result, so logs are marked deleted only after every
            // release has succeeded.
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockInfoList, true);
            this.checkResult(lockResultList);
        }
        //被换票据标记日志已删除
        if (EmptyUtil.isNoEmpty(beChangeLogUpdateSet)) {
            // Each log id maps to a single object, so the set writes a log once even if two
            // entries share that log id.
            SaveServiceHelper.update(beChangeLogUpdateSet.toArray(new DynamicObject[0]));
        }
        // Manual mode stops here. New drafts' logs were not loaded, and their locks are left as
        // they are.
        if (!autoChangeBill) {
            return;
        }
        //新票日志处理
        List<DraftLockInfo> subDraftLockInfoList = new ArrayList<>(8);
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            //获取新票中任一存在日志的记录的日志id
            long subDraftAnyLogId = haveChangeEntries.stream()
                    .filter(e -> EmptyUtil.isNoEmpty(idToLogMap.get(e.getLong("billlogid"))))
                    .map(e -> e.getLong("billlogid"))
                    .findAny().orElse(0L);
            // Same fallback as above: a change bill whose new entries have no loaded log adds no
            // completion request.
            if (EmptyUtil.isEmpty(subDraftAnyLogId)) {
                continue;
            }
            String tradeType = changeBill.getString("tradetype");
            DynamicObject subDraftAnyLog = idToLogMap.get(subDraftAnyLogId);
            //构建占用实体
            DraftLockInfo subDraftDraftLockInfo = new DraftLockInfo();
            subDraftDraftLockInfo.setBillTrade(tradeType);
            subDraftDraftLockInfo.setSourceBillId(subDraftAnyLog.getLong("sourcebillid"));
            subDraftDraftLockInfo.setSourceBillType(subDraftAnyLog.getString("sourcebilltype"));
            subDraftDraftLockInfo.setBizBillNo(subDraftAnyLog.getString("bizbillno"));
            List<DraftAmountLockSubInfo> subDraftInfoList = new ArrayList<>(10);
            for (DynamicObject entry : haveChangeEntries) {
                DynamicObject haveChangeLog = idToLogMap.get(entry.getLong("billlogid"));
                if (EmptyUtil.isEmpty(haveChangeLog)) {
                    continue;
                }
                //封装金额占用实体 申请占用
                DraftAmountLockSubInfo lockSubInfo = new DraftAmountLockSubInfo();
                lockSubInfo.setBillId(haveChangeLog.getLong("draftid"));
                lockSubInfo.setBillLogId(haveChangeLog.getLong("id"));
                lockSubInfo.setDealAmount(haveChangeLog.getBigDecimal("dealamount"));
                // Each new-draft log is sent with COMPLETE and its own dealamount, unlike the
                // replaced logs, which are filtered by needToReleaseAmount first.
                lockSubInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
                lockSubInfo.setBillTrade(tradeType);
                subDraftInfoList.add(lockSubInfo);
            }
            if (EmptyUtil.isNoEmpty(subDraftInfoList)) {
                subDraftDraftLockInfo.setLockSubInfoList(subDraftInfoList);
                subDraftLockInfoList.add(subDraftDraftLockInfo);
            }
        }
        //锁定处理新票日志
        if (EmptyUtil.isNoEmpty(subDraftLockInfoList)) {
            // A failure here also throws through checkResult, after the replaced logs were already
            // marked deleted in this operation.
            List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(subDraftLockInfoList, true);
            this.checkResult(lockResultList);
        }

    }

    /**
     * 方法描述：更新被换票据交易状态为【交易成功】
     * @param dataEntities 换票单据
     */
    private void updateDraftBillTranStatus(DynamicObject[] dataEntities){
        // Collects the draft id of every replaced entry across all change bills and sets their
        // transaction status column to SUCCESS with one SQL update.
        List<Long> beChangeBillIds = new ArrayList<>(10);
        for (DynamicObject changeBill : dataEntities) {
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");
            beChangeEntries.forEach(beChangeEntry-> beChangeBillIds.add(beChangeEntry.getDynamicObject("b_draftbill").getLong("id")));
        }
        // The ids are inlined into the IN list by TmcBusinessBaseHelper.idListToString, while the
        // status is passed as a bind parameter.
        String sql = "update t_cdm_draftbill_f set fdraftbilltranstatus = ? where fid in (" + TmcBusinessBaseHelper.idListToString(beChangeBillIds) + ")";
        int result = DB.update(DBRouteConst.TMC, sql, new Object[]{DraftTranStatusEnum.SUCCESS.getValue()});
        // The row count must reach the number of ids collected. If the same draft appears in two
        // replaced entries, it is counted twice but updated once: for example, ids [7, 7] update
        // one row, 1 < 2, and the exception is thrown.
        if (result < beChangeBillIds.size()){
            // 恢复被换票据的交易状态为“交易成功”时失败。
            throw new KDBizException(ResManager.loadKDString("恢复被换票据的交易状态为“交易成功”时失败。",
                    "TradeBillChangeAuditService_0", "tmc-cdm-business", new Object[0]));
        }
    }

    /**
     * A replaced log needs its amount released when its bizstatus is PROCESS, or when it is FAIL
     * and issplit is false. A failed log with issplit true, or a log with any other status, is
     * only marked deleted.
     */
    private boolean needToReleaseAmount(DynamicObject beChangeLog) {
        return StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.PROCESS.getValue()) ||
                (StringUtils.equals(beChangeLog.getString("bizstatus"), LogBizStatusEnum.FAIL.getValue()) &&
                        !beChangeLog.getBoolean("issplit"));
    }

    /**
     * 方法描述：替换票据分录中分录数据
     *
     * @param dataEntities        换票单数据
     * @param tradeNoToTradeBillMap 票据编号与票据实体的map映射
     */
    private void replaceTradeBillEntry(DynamicObject[] dataEntities, Map<String, DynamicObject> tradeNoToTradeBillMap) {
        // Edits each trade bill in memory per change bill, collecting it along with any touched
        // electronic bills, allocations and pay bills. Only relation deletion happens inside the
        // loop; all collected objects are saved after it, so none is saved if the loop throws.
        List<DynamicObject> tradeBillList = new ArrayList<>(8);
        List<DynamicObject> allocBillList = new ArrayList<>(8);
        List<DynamicObject> casPayBillList = new ArrayList<>(8);
        boolean autoChangeBill = "1".equals(this.getOperationVariable().get("changeBillWay"));
        logger.info("autoChangeBill is:" + autoChangeBill);
        Set<DynamicObject> needUpdateEleDrafts = new HashSet<>(16);//需要更改电子记录单据的票据（清空原有的已传票交易）
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(changeBill.getString("tradebillno"));
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            DynamicObjectCollection beChangeEntries = changeBill.getDynamicObjectCollection("bechange_entry");

            // Ids of the drafts being swapped out of this change bill. They drive entry removal,
            // relation deletion and the electronic bill lookup.
            List<Long> beChangeBillIds = beChangeEntries.stream().map(beChangeEntry -> beChangeEntry.getDynamicObject("b_draftbill").getLong("id")).collect(Collectors.toList());

            // Defaults used when no existing entry holds a replaced draft. When several do, the
            // last matching entry's values win and, in automatic mode, are copied onto every new
            // entry.
            String tranStatus = "";
            String bankMsg = "";
            Boolean isNotGen = false;
            for (DynamicObject entry : entries) {
                Long draftId = entry.getDynamicObject("draftbill").getLong("id");
                // For each entry holding a replaced draft, the push relation from that draft to
                // this trade bill is deleted immediately, before the entry itself is removed
                // below.
                if (beChangeBillIds.contains(draftId)) {
                    tranStatus = entry.getString("transtatus");
                    bankMsg = entry.getString("e_bankmsg");
                    isNotGen = entry.getBoolean("isnotneedgen");
                    //删除下推关系
                    TmcBotpHelper.deleteRation("cdm_drafttradebill", draftId, tradeBill.getLong("id"));
                }
            }
            // Removal happens after the scan, so the loop above never iterates a collection that
            // is being modified.
            entries.removeIf(entry -> beChangeBillIds.contains(entry.getDynamicObject("draftbill").getLong("id")));
            //被换票据如果有电票记录单据，则清空已传票交易
            DynamicObject[] eleDraftColl = BusinessDataServiceHelper.load("cdm_electronicbill", "id,tradeoppname",
                    new QFilter[]{new QFilter("sourceid", "in", beChangeBillIds)});
            // Each electronic bill whose sourceid is a replaced draft gets tradeoppname set to
            // null and is queued to be saved after the loop. If none are found, the loop does
            // nothing.
            for (DynamicObject eleDraft : eleDraftColl) {
                eleDraft.set("tradeoppname", null);
                needUpdateEleDrafts.add(eleDraft);
            }
            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            for (DynamicObject haveChangeEntry : haveChangeEntries) {
                // Each new entry is built from a new-draft row of the change bill and gets
                // changeflag true, which marks it as added by the change.
                DynamicObject newEntry = entries.addNew();
                //设置其他字段
                DynamicObject draftBill = haveChangeEntry.getDynamicObject("draftbill");
                newEntry.set("draftbill", draftBill);
                newEntry.set("billnofield", draftBill.getString("billno"));
                // The draft account is the drawer account when the draft's rptype is PAYBILL, and
                // the bank account otherwise.
                newEntry.set("draftbillacct", ReceivePayTypeEnum.PAYBILL.getValue().equals(draftBill.getString("rptype")) ?
                        draftBill.getDynamicObject("draweraccount") : draftBill.getDynamicObject("bankaccount"));
                newEntry.set("billamt", haveChangeEntry.getBigDecimal("billamt"));
                newEntry.set("billoldelestatus", haveChangeEntry.getString("billoldelestatus"));
                newEntry.set("oldstatus", haveChangeEntry.getString("oldstatus"));
                newEntry.set("transtatus", haveChangeEntry.getString("transtatus"));
                newEntry.set("billlogid", haveChangeEntry.getString("billlogid"));
                newEntry.set("changeflag", true);
                // In automatic mode the status taken from the replaced entry overwrites the
                // transtatus copied just above, so the new entry continues the replaced one's
                // transaction state and bank message.
                if (autoChangeBill) {
                    newEntry.set("isnotneedgen", isNotGen);
                    newEntry.set("transtatus", tranStatus);
                    logger.info("bankMsg is:" + bankMsg);
                    newEntry.set("e_bankmsg", bankMsg);
                }
                BigDecimal amount = newEntry.getDynamicObject("draftbill").getBigDecimal("amount");
                BigDecimal billAmount = newEntry.getBigDecimal("billamt");
                // A split is flagged only when the draft's face amount exceeds the traded amount.
                // For example, amount 100000 with billamt 60000 sets isneedsplit, while equal
                // amounts leave the field untouched.
                if (amount.compareTo(billAmount) > 0) {
                    newEntry.set("isneedsplit", true);
                }
            }
            String tradeTypeStr = tradeBill.getString("tradetype");
            logger.info("tradeTypeStr is:"+ tradeTypeStr + "beChangeBillIds.size:" + beChangeBillIds.size());
            //贴现业务自动换票需要处理变更后贴现
            if("discount".equals(tradeTypeStr) && autoChangeBill && beChangeBillIds.size() == 1){
                // Discount entries are rewritten only for an automatic discount change of exactly
                // one draft in edit mode. Every discount entry selecting that draft is pointed at
                // the first new draft, so with several new drafts only the first is used.
                boolean iseditdiscountEntry = tradeBill.getBoolean("iseditdiscountentry");//false 新增模式 true 编辑模式
                if(iseditdiscountEntry){
                    DynamicObjectCollection discountentrys = tradeBill.getDynamicObjectCollection("discountentry");
                    for(DynamicObject discountentry : discountentrys){
                        long disDraftId = discountentry.getDynamicObject("dis_selectbillid").getLong("id");
                        if(beChangeBillIds.contains(disDraftId)){
                            DynamicObject subDraftDy = haveChangeEntries.get(0).getDynamicObject("draftbill");
                            discountentry.set("dis_selectbillid",subDraftDy);
                        }
                    }
                }
            }
            // draftcount is recomputed from the edited collection: for example, 3 entries minus 1
            // replaced plus 2 new gives 4.
            tradeBill.set("draftcount", entries.size());
            tradeBillList.add(tradeBill);

            //来源于票据分配的手工换票，需要同步更新调度单据和付款单
            String source = tradeBill.getString("source");
            // Only manual changes of trade bills whose source is cdm-draftallocate get here. The
            // allocation is loaded only if its bill pool dispatch rule is direct; otherwise
            // neither allocation nor pay bill is changed.
            if(!autoChangeBill && "cdm-draftallocate".equals(source)){//票据分配
                long allocId = tradeBill.getLong("sourcebillid");
                long allocEntryId = tradeBill.getLong("sourcebillentryid");
                DynamicObject[] allocBillArr = BusinessDataServiceHelper.load("cdm_draftallocation",
                        "id,sourcebillid,entryentity,entryentity.e_draftbill,entryentity.draftbilllogid",
                        new QFilter[]{new QFilter("id", "=", allocId),new QFilter("billpool.dispatchrule","=","direct")});
                if(EmptyUtil.isNoEmpty(allocBillArr)){
                    DynamicObject allocDy = allocBillList.stream().filter(a -> a.getLong("id") == allocId).findFirst().orElse(allocBillArr[0]);
                    long sourceBillId = allocDy.getLong("sourcebillid");
                    DynamicObject[] casPayBillColl = BusinessDataServiceHelper.load("cas_paybill",
                            "id,actpayamt,settletnumber,draftbill,cas_draftinfo,cas_draftinfo.draftbillinfo,cas_draftinfo.transamount,cas_draftinfo.paybillcurrency,cas_draftinfo.draftbilllogid,cas_draftinfo.srcbillindex,cas_draftinfo.subbillrange",
                            new QFilter[]{new QFilter("id", "=", sourceBillId)});
                    DynamicObject subDraftDy = haveChangeEntries.get(0).getDynamicObject("draftbill");
                    Set<Long> curChangedDraftIdSet = new HashSet<>(8);
                    // Only the allocation entry whose id equals the trade bill's sourcebillentryid
                    // is switched to the first new draft and its log. The draft it held is
                    // recorded for this change bill.
                    allocDy.getDynamicObjectCollection("entryentity").stream().filter(e-> allocEntryId == e.getLong("id"))
                            .forEach(e->{
                                curChangedDraftIdSet.add(e.getDynamicObject("e_draftbill").getLong("id"));
                                e.set("e_draftbill",subDraftDy);
                                e.set("draftbilllogid",haveChangeEntries.get(0).getLong("billlogid"));
                            });
                    // The check uses the set of this change bill only, so each change bill must
                    // resolve to exactly one replaced allocation draft. An allocation with no
                    // matching entry leaves the size at 0 and throws. The draft is then added to
                    // the instance-wide set read in afterProcess.
                    if(curChangedDraftIdSet.size() != 1){
                        throw new KDBizException(ResManager.loadKDString("背书业务单据对应的票据池调度单据不唯一。",
                                "TradeBillChangeAuditService_2", "tmc-cdm-business", new Object[0]));
                    }
                    beChangedDraftIdSet.addAll(curChangedDraftIdSet);
                    if (!allocBillList.contains(allocDy)) {
                        allocBillList.add(allocDy);
                    }
                    // The pay bill is the allocation's source bill. Every draft-info row holding
                    // the replaced draft is switched to the first new draft and its log, and
                    // subbillrange is copied only when that row type defines the property.
                    if(EmptyUtil.isNoEmpty(casPayBillColl)){
                        DynamicObject casPayBillDy = casPayBillList.stream().filter(p -> p.getLong("id") == sourceBillId).findFirst().orElse(casPayBillColl[0]);
                        DynamicObjectCollection cas_draftinfos = casPayBillDy.getDynamicObjectCollection("cas_draftinfo");
                        boolean isChange = false;
                        for(DynamicObject cas_draftinfo : cas_draftinfos){
                            long draftId = cas_draftinfo.getDynamicObject("draftbillinfo").getLong("id");
                            if(curChangedDraftIdSet.contains(draftId)){
                                isChange = true;
                                cas_draftinfo.set("draftbillinfo",subDraftDy);
                                cas_draftinfo.set("draftbilllogid",haveChangeEntries.get(0).getLong("billlogid"));
                                if(cas_draftinfo.getDynamicObjectType().getProperties().containsKey("subbillrange")){
                                    cas_draftinfo.set("subbillrange",subDraftDy.getString("subbillrange"));
                                }
                            }
                        }
                        // When any row changed, the pay bill's draft list drops the replaced draft
                        // and has the new draft appended, so a one-for-one swap keeps its size
                        // unchanged.
                        if(isChange){
                            DynamicObjectCollection draftbillColl = casPayBillDy.getDynamicObjectCollection("draftbill");
                            int beforeChangeSize = draftbillColl.size();
                            draftbillColl.removeIf(e->curChangedDraftIdSet.contains(e.getDynamicObject("fbasedataid").getLong("id")));
                            DynamicObject newDraftDy = draftbillColl.addNew();
                            newDraftDy.set("fbasedataId",subDraftDy);
                            newDraftDy.set("fbasedataId_id",subDraftDy.getLong("id"));
                            int afterChangeSize = draftbillColl.size();
                            logger.info("beforeChangeSize:" + beforeChangeSize + ",afterChangeSize:" + afterChangeSize);
                            // settletnumber is rebuilt from the list's draft numbers joined by
                            // ';', for example "A;B". It is cut to its first 2000 characters when
                            // longer.
                            StringJoiner payBillDraftNumberStr = new StringJoiner(";");
                            for (DynamicObject draftbill : draftbillColl) {
                                payBillDraftNumberStr.add(draftbill.getDynamicObject("fbasedataid").getString("draftbillno"));
                            }
                            String numberStr = payBillDraftNumberStr.toString();
                            casPayBillDy.set("settletnumber",numberStr.length() > 2000 ? numberStr.substring(0,2000) : numberStr);
                            if (!casPayBillList.contains(casPayBillDy)) {
                                casPayBillList.add(casPayBillDy);
                            }
                        }
                    }
                }
            }
        });

        // Trade bills are always saved; the other collections are saved only when something was
        // queued for them.
        TmcDataServiceHelper.save(tradeBillList.toArray(new DynamicObject[0]));
        if (EmptyUtil.isNoEmpty(needUpdateEleDrafts)) {
            TmcDataServiceHelper.save(needUpdateEleDrafts.toArray(new DynamicObject[0]));
        }
        if(EmptyUtil.isNoEmpty(allocBillList)){
            TmcDataServiceHelper.save(allocBillList.toArray(new DynamicObject[0]));
        }
        if(EmptyUtil.isNoEmpty(casPayBillList)){
            //付款单在独立事务中保存
            try(TXHandle tx = TX.requiresNew()){
                // The try-with-resources handle from TX.requiresNew covers only this save and is
                // closed right after it.
                SaveServiceHelper.save(casPayBillList.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 方法描述：校验结果
     *
     * @param lockResultList 占用结果
     */
    private void checkResult(List<LockResult> lockResultList) {
        // Throws when any result that has a source bill id reports failure. Results without a
        // source bill id are ignored, and a null or empty list passes.
        if (EmptyUtil.isNoEmpty(lockResultList)) {
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId()) &&
                    !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillChangeSaveCommon_0", "tmc-cdm-business", new Object[0]));
            }
        }
    }

    /**
     * Returns at once in automatic mode. In manual mode, change bills whose company enables
     * changebilltosubmitele have their trade bills submitted through the submitele operation, with
     * submitEleSource set to tradeChangeBill.
     */
    private void submitEle(DynamicObject[] dataEntities) {
        boolean autoChangeBill = "1".equals(this.getOperationVariable().get("changeBillWay"));
        if(autoChangeBill){
            return;
        }
        //根据控制参数来判断，是否换票生成新票之后自动提交电票
        DynamicObject[] dataList = this.getAutoSubmitEleDataListByCdmParameter(dataEntities);
        logger.info("【票据背书业务换票】换票完新票自动提交电票，需要提交电票的换票单数量: {}", EmptyUtil.isEmpty(dataList) ? 0 : dataList.length);
        if(EmptyUtil.isEmpty(dataList)) return;
        //组装生成的新票ID
        Object[] tradeNos = Arrays.stream(dataList)
                .map(changeBill -> changeBill.getString("tradebillno")).toArray();
        // Trade bills are queried by number for their ids and loaded in full. Only those whose
        // draftbilltranstatus passes isSubmitEle are then submitted.
        DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id",
                new QFilter[]{new QFilter("billno", "in", tradeNos)});
        Object[] tradeIds = draftTradeBills.stream().map(bill -> bill.getLong("id")).toArray();
        DynamicObject[] draftTradeBillList = TmcDataServiceHelper.load(tradeIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
        //仅对传票状态满足提交条件的生成票据单执行提交电票操作
        List<DynamicObject> submitEleList = Arrays.stream(draftTradeBillList).filter(tradeBill -> isSubmitEle(tradeBill.getString("draftbilltranstatus"))).collect(Collectors.toList());
        logger.info("【票据背书业务换票】换票完新票自动提交电票，origin length: {}， need submit length: {}", EmptyUtil.isEmpty(draftTradeBillList) ? 0 : draftTradeBillList.length, EmptyUtil.isEmpty(submitEleList) ? 0 : submitEleList.size());
        Object[] draftTradeBillIds = submitEleList
                .stream().map(DataEntityBase::getPkValue).toArray();
        logger.info("【票据背书业务换票】换票完新票自动提交电票，draftTradeBillIds = {}", Arrays.toString(draftTradeBillIds));
        // 换票完新票自动提交电票  传参submitEleSource ：tradeChangeBill 表示来源于换票
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("submitEleSource", "tradeChangeBill");
        OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("submitele",
                "cdm_drafttradebill", submitEleList.toArray(new DynamicObject[0]), opOption);
        logger.info("【票据背书业务换票】换票完新票提交电票结果：isSuccess：{}，isNeedSign：{}", operationResult.isSuccess(), operationResult.isNeedSign());
        if (!operationResult.isSuccess()) {
            //提交电票失败的单据重新保存
            List<Object> successIdList = operationResult.getSuccessPkIds();
            // Failed ids are the submitted ids missing from the success list; with no successes,
            // every submitted id counts as failed. Those trade bills are reloaded and saved again
            // before the exception is thrown.
            Object[] errorIds = EmptyUtil.isNoEmpty(successIdList) ? Arrays.stream(draftTradeBillIds).filter(id -> !successIdList.contains(id)).toArray() : draftTradeBillIds;
            DynamicObject[] tradeBills = TmcDataServiceHelper.load(errorIds, EntityMetadataCache.getDataEntityType("cdm_drafttradebill"));
            TmcDataServiceHelper.save(tradeBills);
            //拼接提交电票失败信息
            List<IOperateInfo> errorMsgList = operationResult.getAllErrorOrValidateInfo();
            StringBuilder sb = new StringBuilder();
            for (IOperateInfo iOperateInfo : errorMsgList) {
                sb.append(iOperateInfo.getPkValue()).append("，"); sb.append(iOperateInfo.getMessage());
            }
            // Without a signing requirement, the collected pk and message pairs (for example
            // "1001，message") become the TmcBizException text. When signing is needed, a fixed
            // message asking for manual submission is thrown instead.
            if(!operationResult.isNeedSign()) {
                logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {},不成功数量的错误信息 = {}", operationResult.getSuccessPkIds().size(), sb.toString());
                throw new TmcBizException(TmcErrorCode.COMMON, new Object[] { sb.toString() });
            }
            throw new KDBizException(ResManager.loadKDString("由于配置了加签、验签，换票后自动提交电票失败，请在业务处理单上手动提交电票或者关闭“换票自动提交电票”系统参数。", "TradeBillChangeAuditService_1", "tmc-cdm-business", new Object[0]));
        }
        logger.info("【票据背书业务换票】换票完新票提交电票成功数量 = {}", operationResult.getSuccessPkIds().size());
    }

    /**
     * 判断生成新票的单据传票状态是否需要提交电票
     *
     * @param tranStatus 传票状态
     * @return 是否需要提交电票
     */
    private boolean isSubmitEle(String tranStatus) {
        // Submission applies only to transaction status FAILING, HANDLEING or PORSUCCESS. Any
        // other status, including null, is skipped.
        return StringUtils.equals(DraftTranStatusEnum.FAILING.getValue(), tranStatus) || StringUtils.equals(DraftTranStatusEnum.HANDLEING.getValue(), tranStatus) || StringUtils.equals(DraftTranStatusEnum.PORSUCCESS.getValue(), tranStatus);
    }

    /**
     * 根据cdm参数【换票生成新票自动提交电票】配置,筛选出需要提交电票的换票单
     * @param dataEntities 换票单数据
     * @return 需要提交电票的换票单
     */
    private DynamicObject[] getAutoSubmitEleDataListByCdmParameter(DynamicObject[] dataEntities) {
        // key 公司Id    value  是否自动提交电票开关
        Set<Object> companySet = Arrays.stream(dataEntities).filter(changeBill -> EmptyUtil.isNoEmpty(changeBill.getDynamicObject("company"))).map(changeBill -> changeBill.getDynamicObject("company").getPkValue()).collect(Collectors.toSet());
        // The parameter is read once per distinct company id, whose string form is parsed as a
        // long. Change bills without a company, or whose company's parameter is false, are
        // filtered out.
        Map<Object, Boolean> autoSubmitEleMap = new HashMap<>(8);
        companySet.forEach(companyId -> {
            Boolean b = autoSubmitEleMap.put(companyId, DraftHelper.getCdmParameterBoolean(Long.parseLong(companyId.toString()), "changebilltosubmitele"));
        });
        DynamicObject[] dataList = Arrays.stream(dataEntities).filter(changeBill -> {
            DynamicObject company = changeBill.getDynamicObject("company");
            if (EmptyUtil.isEmpty(company)) {
                return false;
            }
            return autoSubmitEleMap.getOrDefault(company.getPkValue(), false).booleanValue();
        }).toArray(i -> new DynamicObject[i]);
        return dataList;
    }

    /**
     * 方法描述：更新关联关系
     *
     * @param dataEntities        换票单数据
     * @param tradeNoToTradeBillMap 票据编号与票据实体的map映射
     */
    private void updateTradeBillRelation(DynamicObject[] dataEntities, Map<String, DynamicObject> tradeNoToTradeBillMap) {
        // Pairs each new draft id with its trade bill id and saves all pairs in one batch as
        // relations from cdm_receivablebill to cdm_drafttradebill. These take the place of the
        // relations deleted in replaceTradeBillEntry.
        List<Pair<Long, Long>> srcTarPairList = new ArrayList<>(10);
        logger.info("updateTradeBillRelation");
        Arrays.stream(dataEntities).forEach(changeBill -> {
            DynamicObject tradeBill = tradeNoToTradeBillMap.get(changeBill.getString("tradebillno"));
            DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
            DynamicObjectCollection haveChangeEntries = changeBill.getDynamicObjectCollection("havechange_entry");
            // 传的下推信息可能为空
            if(EmptyUtil.isNoEmpty(entries) && EmptyUtil.isNoEmpty(haveChangeEntries)) {
                for(DynamicObject haveChangeEntry : haveChangeEntries){
                    // entries was already edited by replaceTradeBillEntry, so it is non-empty
                    // whenever new entries were added. A change bill with no new entries adds no
                    // pair.
                    srcTarPairList.add(Pair.of(haveChangeEntry.getDynamicObject("draftbill").getLong("id"), tradeBill.getLong("id")));
                }
            }
        });
        // With no pairs at all, the relation service is not called.
        if(!srcTarPairList.isEmpty()){
            //构建下推关联关系
            TmcBotpHelper.batchSaveRelation("cdm_receivablebill", "cdm_drafttradebill", srcTarPairList);
        }
    }

}
