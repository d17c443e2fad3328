/*
 * Submits the receivable draft bills of trade bills for electronic sending, in two phases. process
 * locks each trade bill and its receivable bills with conditional SQL updates that skip rows
 * already in HANDLEING status. It then marks the bills and their entries as in progress, saves
 * them, and turns each trade bill with its bills into electronic deal records through
 * ElcManagerImpl. afterProcess groups those records by batchseqid and runs the commitbe operation
 * once per batch. On failures it writes bank messages to entries, marks the operation failed and
 * rolls statuses back. The phases share receivableBillList, allElecDraftBills and the static
 * entryIdBackFlag map, so afterProcess depends on process having run on the same instance.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.ElcManagerImpl;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.errorcode.DraftTradeCode;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.bean.Pair;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * @Description：票据交易单提交电票发送服务
 */
public class TradeBillSubmitEleService extends AbstractTmcBizOppService {
    private static Log logger = LogFactory.getLog(TradeBillSubmitEleService.class);

    /**
     * Every field read or set later in this class, such as batchseqid in afterProcess, backflag
     * and isneedsplit in process, and e_bankmsg in dealCommitFail, is among the names added here.
     */
    @Override
    public List<String> getSelector() {
        // 操作时会自动保存变更，此处确保实体字段均在此返回
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("billno");
        selector.add("tradetype");
        selector.add("electag");
        selector.add("draftbilltranstatus");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("transtatus");
        //背书
        selector.add("bizdate");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("bankacct");
        selector.add("bankcode");
        selector.add("bank");
        //贴现
        selector.add("rate");
        selector.add("discount_days");
        selector.add("interestday");
        //质押
        selector.add("pledgeetype");
        selector.add("pledgeeaccounttext");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        selector.add("pledgeenddate");
        selector.add("pledgeetypebase");
        selector.add("pledgeetype");
        selector.add("pledgeetext");
        selector.add("pledgeebase");

        selector.add("description");
        selector.add("busicontractno");
        selector.add("remarks");
        selector.add("ispaybyagree");
        selector.add("agreerate");
        selector.add("isonlinecalc");

        //付款信息
        selector.add("billamt");
        selector.add("currency");
        selector.add("draftbill");
        selector.add("isneedsplit");
        selector.add("isrepaygen");
        selector.add("billlogid");
        selector.add("discountentry");
        selector.add("recbody");
        selector.add("bankaccount");
        selector.add("recbodyname");
        selector.add("iseditdiscountentry");
        selector.add("discountentry");
        selector.add("dis_selectbillid");
        selector.add("discountentry.dis_interest");
        selector.add("discountentry.dis_owninterest_bank");
        selector.add("discountentry.dis_discamt");
        selector.add("discountentry.invctype");
        selector.add("discountentry.invcno");
        selector.add("discountentry.invccode");
        selector.add("discountentry.invcchkno");
        selector.add("discountentry.invcamt");
        selector.add("discountentry.invcdate");
        selector.add("discountentry.dis_days");
        selector.add("discountentry.dis_rate");
        selector.add("discountentry.dis_roughlyinterest");
        //利息
        selector.add("discount_interest");
        selector.add("owndiscountinterest");
        //更新分录状态使用
        selector.add("entrys.transtatus");
        selector.add("entrys.backflag");

        selector.add("settleway");
        selector.add("cleartype");
        selector.add("discamt");
        selector.add("payeetypetext");
        selector.add("oppaccname");
        selector.add("roughly_interest");
        selector.add("batchseqid");
        selector.add("e_bankmsg");

        return selector;
    }

    /**
     * Keyed by entry primary key, it holds each entry's backflag as it was before process blanked
     * it, so rollbackHead can restore it. Being static, it is shared by every instance, and
     * afterProcess removes the entries of its trade bills once they have been handled.
     */
    static Map<Object, String> entryIdBackFlag = Collections.synchronizedMap(new HashMap<Object, String>(16));

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Becomes true only when operationVariable contains both the autoallocation and isindrect
        // keys; only their presence is checked, not their values, and reCallAddLog is then skipped
        // for every trade bill.
        boolean isClosePztReturn = false;
        if (EmptyUtil.isNoEmpty(operationVariable)) {
            boolean autoallocation = operationVariable.containsKey("autoallocation");
            boolean isindrect = operationVariable.containsKey("isindrect");
            if (autoallocation && isindrect) {
                // 自动分配且间接调用时，不再记录锁定日志
                isClosePztReturn = true;
            }
        }
        logger.info("TradeBillSubmitEleService.process dataEntities billNos that:" + Arrays.toString(Arrays.stream(dataEntities).map(o1 -> o1.getString("billno")).toArray()));

        List<Pair<DynamicObject, List<DynamicObject>>> draftTrade2DraftBills = new ArrayList<>(16);
        for (DynamicObject tradeDraftBill : dataEntities) {
            if (!isClosePztReturn) {
                LockDraftHelper.reCallAddLog(tradeDraftBill);
            }
            DynamicObjectCollection entrys = tradeDraftBill.getDynamicObjectCollection("entrys");
            // Each entry's draftbill is dereferenced directly, so every entry must reference a
            // draft bill.
            List<Long> draftBillIds = entrys.stream().map(o1 -> o1.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());

            // 校验交易单不在处理中，并更新修改时间
            String sSQL = "update t_cdm_drafttradebill set Fmodifytime = ? where fdraftbilltranstatus <> ? and fid = ?";
            // The update changes exactly one row only when the trade bill exists and is not
            // already HANDLEING. Any other count throws DRAFTTRADEERR before any status has been
            // set in memory or saved.
            int[] result = DB.executeBatch(DBRouteConst.TMC, sSQL, Collections.singletonList(new Object[]{new Date(), DraftTranStatusEnum.HANDLEING.getValue(), tradeDraftBill.getLong("id")}));
            if (result.length < 1 || result[0] != 1) {
                throw new TmcBizException(new DraftTradeCode().DRAFTTRADEERR());
            }

            // 更新收款票据上数据锁状态
            sSQL = "update t_cdm_draftbill_f set flockbilltime = ? where fdraftbilltranstatus <> ? and fid in (" + TmcBusinessBaseHelper.idListToString(draftBillIds) + ")";
            result = DB.executeBatch(DBRouteConst.TMC, sSQL, Collections.singletonList(new Object[]{new Date(), DraftTranStatusEnum.HANDLEING.getValue()}));
            // Touching flockbilltime only on bills not in HANDLEING works as a lock check. With
            // three entry bills the update must report 3 rows; if one of them is already being
            // handled it reports 2 and DRAFTBILLERR is thrown.
            if (result.length < 1 || result[0] != draftBillIds.size()) {
                throw new TmcBizException(new DraftTradeCode().DRAFTBILLERR());
            }
            DynamicObject[] receivableBills = TmcDataServiceHelper.load(draftBillIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
            for (DynamicObject receivableBill : receivableBills) {
                receivableBill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
                receivableBill.set("electag", "1");
                // Entries are matched to the loaded bill by the primary key of their draftbill,
                // and only the first matching entry is updated.
                List<DynamicObject> entry = entrys.stream().filter(o1 -> o1.getDynamicObject("draftbill").getPkValue().equals(receivableBill.getPkValue())).collect(Collectors.toList());
                if (!entry.isEmpty()) {
                    entry.get(0).set("transtatus", DraftTranStatusEnum.HANDLEING.getValue());
                    BigDecimal usedAmount = receivableBill.getBigDecimal("usedamount");
                    BigDecimal originalsubbillamount = receivableBill.getBigDecimal("originalsubbillamount");
                    BigDecimal billamt = entry.get(0).getBigDecimal("billamt");
                    // Example: with originalsubbillamount 100 and usedamount 40, a billamt of 60
                    // gives 100 against 100, so no split is needed; a billamt of 50 gives 90 and
                    // isneedsplit becomes true. compareTo ignores scale, so 100.00 matches 100.
                    boolean isRemainBill = originalsubbillamount.compareTo(billamt.add(usedAmount)) == 0;
                    if (isRemainBill) {
                        // 原始子票金额＝本次金额＋已用金额时无需拆分
                        entry.get(0).set("isneedsplit", false);
                    } else {
                        entry.get(0).set("isneedsplit", true);
                    }
                    // 缓存处理前的回退标记
                    entryIdBackFlag.put(entry.get(0).getPkValue(), entry.get(0).getString("backflag"));
                    // The flag is blanked to a single space; its earlier value stays in
                    // entryIdBackFlag until rollbackHead puts it back.
                    entry.get(0).set("backflag", " ");
                }
                // receivableBillList is an instance field that collects the bills of every trade
                // bill in this call. afterProcess later searches it for the bills that must be
                // rolled back.
                receivableBillList.add(receivableBill);
            }
            logger.info("TradeBillSubmitEleService.process receivableBillArr length:" + receivableBillList.size());
            tradeDraftBill.set("draftbilltranstatus", DraftTranStatusEnum.HANDLEING.getValue());
            tradeDraftBill.set("electag", "1");
            // Each pair links a trade bill to its loaded receivable bills; this list is the only
            // input to draftTradeBillToEleRecBill.
            draftTrade2DraftBills.add(Pair.of(tradeDraftBill, Arrays.stream(receivableBills).collect(Collectors.toList())));
        }
        if (EmptyUtil.isNoEmpty(receivableBillList)) {
            // Receivable bills are saved before the trade bills, and both are saved before the
            // electronic records are built, so the HANDLEING status and entry changes are stored
            // first.
            SaveServiceHelper.save(receivableBillList.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.save(dataEntities);

        ElcManagerImpl elcManager = new ElcManagerImpl();
        // afterProcess reads allElecDraftBills without a null check, so process must have run and
        // reached this line before it.
        allElecDraftBills = elcManager.draftTradeBillToEleRecBill(draftTrade2DraftBills);
    }

    List<DynamicObject> receivableBillList = new ArrayList<>(16);
    List<DynamicObject> allElecDraftBills;

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        logger.info("提交电票afterProcess执行。");
        // Records are grouped by batchseqid, and each group is matched below to the trade bills
        // with the same batchseqid, so a trade bill and its records must carry the same value.
        Map<Long, List<DynamicObject>> groupElecList = allElecDraftBills.stream().collect(Collectors.groupingBy(e -> e.getLong("batchseqid")));
        groupElecList.values().forEach(
                elecDraftBills -> {
                    //按批次提交电票
                    OperationResult commitResult = TmcOperateServiceHelper.execOperateWithoutThrow("commitbe",
                            "cdm_electronic_rec_deal", elecDraftBills.toArray(new DynamicObject[0]), OperateOption.create());
                    final List<OperateErrorInfo> operateErrorInfoList = commitResult.getAllErrorInfo();
                    final List<DynamicObject> draftTradeBills = Arrays.stream(dataEntities).filter(o -> o.getLong("batchseqid") == elecDraftBills.get(0).getLong("batchseqid")).collect(Collectors.toList());
                    // Only the first trade bill with the group's batchseqid gets the header
                    // rollback and error messages; get(0) throws if no trade bill matches.
                    final DynamicObject draftTradeBill = draftTradeBills.get(0);

                    // 提交结果中所有不成功的
                    List<OperateErrorInfo> allFailList = operateErrorInfoList.stream().filter(o -> !o.getErrorCode().equals("SUCCESS")).collect(Collectors.toList());
                    // 提交回退的电签状态
                    List<OperateErrorInfo> rollbacklList = allFailList.stream().filter(result -> EBResultStatusCode.ROLLBACK.name().equals(result.getErrorCode())).collect(Collectors.toList());
                    // 处理接口调用失败，回退提交状态中断流程
                    Set<Long> failDraftIdSet = allFailList.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                    if (!failDraftIdSet.isEmpty()) {
                        logger.info("is start to rollbackHead");
                        //提交失败，更新单头，所有分录回退
                        Set<Long> rollbackIdSet = rollbacklList.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toSet());
                        // The header is reset only when the number of distinct ROLLBACK records
                        // equals the number of entries. With 3 entries and 2 rollbacks,
                        // rollbackHead does nothing and only dealCommitFail touches entries; with
                        // 3 rollbacks the header and all entries are reset.
                        rollbackHead(draftTradeBill, rollbackIdSet.size() == draftTradeBill.getDynamicObjectCollection("entrys").size());
                        //设置操作结果为失败
                        operationResult.setSuccessPkIds(Collections.emptyList());
                        operationResult.setSuccess(false);
                        operationResult.setAllErrorInfo(operateErrorInfoList);
                    }
                    if (!allFailList.isEmpty()) {
                        // 保存错误信息到分录
                        dealCommitFail(allFailList, rollbacklList, draftTradeBill);
                    }
                    // 需要回退的电票
                    List<Long> rollbackElectBillIds = rollbacklList.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
                    // Rollback record ids are mapped to their sourceid, which is the receivable
                    // bill id, and then to the bill objects loaded in process, which
                    // setRollbackEntity resets and saves.
                    List<DynamicObject> rollbackElectBills = elecDraftBills.stream().filter(o -> rollbackElectBillIds.contains(o.getLong("id"))).collect(Collectors.toList());
                    // 需要回退的票据
                    Set<Long> draftBillIds = rollbackElectBills.stream().filter(o -> EmptyUtil.isNoEmpty(o.getLong("sourceid"))).map(o -> o.getLong("sourceid")).collect(Collectors.toSet());
                    List<DynamicObject> rollbackDraftBills = receivableBillList.stream().filter(o -> draftBillIds.contains(o.getLong("id"))).collect(Collectors.toList());

                    if (EmptyUtil.isNoEmpty(rollbackDraftBills)) {
                        setRollbackEntity(rollbackDraftBills);
                    }
                    logger.info("提交电票afterProcess执行完成。");
                });
        for (DynamicObject tradeDraftBill : dataEntities) {
            tradeDraftBill.getDynamicObjectCollection("entrys").forEach(entry -> entryIdBackFlag.remove(entry.getPkValue()));
        }
    }


    /**
     * 提交失败更新单头
     *
     * @param data
     */
    private static void rollbackHead(DynamicObject data, Boolean isCommitFail) {
        if (ObjectUtils.isEmpty(data)) {
            return;
        }
        // 全部都回退，才回退单头
        if (isCommitFail) {
            // Only the full-rollback case touches anything: the header status is blanked and
            // electag set back to 0. For each entry the cached backflag is restored when it is
            // non-empty, transtatus is blanked, and the trade bill is saved.
            data.set("draftbilltranstatus", " ");
            data.set("electag", "0");

            DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                Object pkValue = entry.getPkValue();
                String backFlag = entryIdBackFlag.get(pkValue);
                if (EmptyUtil.isNoEmpty(backFlag)) {
                    entry.set("backflag", backFlag);
                }
                entry.set("transtatus", " ");
            }
            SaveServiceHelper.save(new DynamicObject[]{data});
        }

    }

    /**
     * 失败回退电签状态
     * @param rollbackDraftBills
     */
    private static void setRollbackEntity(List<DynamicObject> rollbackDraftBills) {
        for (DynamicObject rollbackDraftBill : rollbackDraftBills) {
            // Reverses what process set on each bill, and also blanks ebstatus, before saving them
            // all in one call.
            rollbackDraftBill.set("draftbilltranstatus", " ");
            rollbackDraftBill.set("ebstatus", " ");
            rollbackDraftBill.set("electag", "0");
        }
        //保存回退后的票据
        SaveServiceHelper.save(rollbackDraftBills.toArray(new DynamicObject[0]));
    }

    /**
     * Each entry whose draftbill id equals the sourceid of a failed record gets that record's
     * message in e_bankmsg. If the same record is also a ROLLBACK, the entry's transtatus is
     * blanked as well, and the trade bill is saved once at the end.
     */
    private void dealCommitFail(List<OperateErrorInfo> commitFailList, List<OperateErrorInfo> rollbacklList, DynamicObject draftTradeBill) {
        if (EmptyUtil.isNoEmpty(draftTradeBill)) {
            logger.info("is start to dealCommitFail");
            List<Long> eleDraftIDList = commitFailList.stream().map(o -> (Long) o.getPkValue()).collect(Collectors.toList());
            // 查出电子票据信息
            DynamicObjectCollection eleBills = QueryServiceHelper.query("cdm_electronicbill", "id,sourceid", new QFilter[]{new QFilter("id", "in", eleDraftIDList)});
            if (EmptyUtil.isNoEmpty(eleBills)) {
                Set<Long> sourceidSet = eleBills.stream().map(e -> e.getLong("sourceid")).collect(Collectors.toSet());
                logger.info("dealCommitFail sourceidSet is{}", sourceidSet);
            }
            DynamicObjectCollection entryList = draftTradeBill.getDynamicObjectCollection("entrys");
            for (DynamicObject entry : entryList) {
                final DynamicObject draftBill = entry.getDynamicObject("draftbill");
                if (EmptyUtil.isNoEmpty(draftBill) && EmptyUtil.isNoEmpty(eleBills) && eleBills.stream().anyMatch(bill -> bill.getLong("sourceid") == draftBill.getLong("id"))) {
                    DynamicObject eleBill = eleBills.stream().filter(bill -> bill.getLong("sourceid") == draftBill.getLong("id")).findFirst().orElse(null);

                    // 记录失败信息到分录
                    OperateErrorInfo noteResult = commitFailList.stream().filter(result -> eleBill != null && (Long) result.getPkValue() == eleBill.getLong("id")).findFirst().orElse(null);
                    if (noteResult != null) {
                        entry.set("e_bankmsg", noteResult.getMessage());
                    }
                    // 对应的提交状态设为空
                    OperateErrorInfo rollNoteResult = rollbacklList.stream().filter(result -> eleBill != null && (Long) result.getPkValue() == eleBill.getLong("id")).findFirst().orElse(null);
                    if (rollNoteResult != null) {
                        entry.set("transtatus", " ");
                    }
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{draftTradeBill});
        }
    }
}
