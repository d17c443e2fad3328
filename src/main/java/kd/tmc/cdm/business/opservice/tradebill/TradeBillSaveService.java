/*
 * Runs during the save of draft trade bills: it reserves, transfers and releases draft amounts
 * through the draft lock service, then fills derived name, bank and amount fields on each bill.
 * process first takes out bills that need a direct re-reservation and handles reject-refund bills.
 * It then locks the rest by comparing their entries with the rows already saved, and applies
 * change transfers. Every lock result writes log ids back into each entry's billlogid. Account
 * maintenance records are cached by account number for fillTradeInfo. beforeCommit updates the
 * drafts for schedule-driven saves, and afterProcess writes back to or pays the source
 * cas_paybill.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.lock.DraftLockServiceFactory;
import kd.tmc.cdm.business.service.DraftAmountLockSubInfo;
import kd.tmc.cdm.business.service.DraftLockInfo;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.business.service.LockResult;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.LogBizStatusEnum;
import kd.tmc.cdm.common.enums.LogBizTypeEnum;
import kd.tmc.cdm.common.enums.OperateTypeEnum;
import kd.tmc.cdm.common.enums.PayBillStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.CasWriteBackHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description //票据保存操作处理
 **/
public class TradeBillSaveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(TradeBillSaveService.class);

    /**
     * Account maintenance records keyed by bank account number. process fills this for endorse
     * bills and fillTradeInfo reads it. When a call finds no records, the map from an earlier call
     * on the same instance is kept.
     */
    private Map<String, DynamicObject> bankAccAndDyMap = new HashMap<>(16);
    /**
     * Ids of customers or suppliers already found to have an internal org, kept for the life of
     * this instance so BaseDataHelper.getInternalOrg runs once per such endorsee. Ids without an
     * internal org are never stored and are looked up again each time.
     */
    private Set<Long> internalOrgSet = new HashSet<>(16);
    /**
     * Adds every bill and entry field that the lock steps and field fills below read or write, so
     * they are loaded with the bills.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys");
        selector.add("source");
        selector.add("tradetype");
        selector.add("draftbill");
        selector.add("oldstatus");
        selector.add("recbody");
        selector.add("recbodyname");
        selector.add("payeetypetext");
        selector.add("beendorsortext");
        selector.add("beendorsor");
        selector.add("sourcebillid");
        selector.add("sourcebilltype");
        selector.add("allocbillentryid");
        selector.add("pledgeebase");
        selector.add("bizdate");
        selector.add("bizfinishdate");
        selector.add("bankacct");
        selector.add("bank");
        selector.add("bankcode");
        selector.add("pledgeetype");
        selector.add("pledgeeaccount");
        selector.add("pledgeeopenbank");
        selector.add("pledgeeopenbanknumber");
        selector.add("payinteramount_bank");
        selector.add("owndiscountinterest");
        selector.add("payinterestamount");
        selector.add("discount_interest");
        selector.add("allbillsamount");
        selector.add("billlogid");
        selector.add("billamt");
        selector.add("isrepaygen");//是否清偿单生成
        selector.add("isrejectrefundgen");//是否退票退款单生成
        selector.add("billno");
        selector.add("rptype");
        selector.add("sourcebillid");
        selector.add("source");
        selector.add("isdrawfail");
        return selector;
    }

    /**
     * Runs the lock steps before the field fills. Re-reservation and reject-refund bills are
     * handled first, then ordinary lock and release, then change transfers. A failed result tied
     * to a source bill makes checkResultAndFillLog throw, which stops the save before any field is
     * filled.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {

        Map<String, String> operationVariable = getOperationVariable();
        //当由内部转账单生成的票据业务单时且自动分配选中的时候， 此时不处理占用更新日志逻辑，放到占用内转流水中处理
        boolean skipLogDeal = false;
        // Both keys only need to be present; their values are never read. When both exist, the
        // whole lock block is skipped and billlogid is left as it is here.
        if (EmptyUtil.isNoEmpty(operationVariable)) {
            boolean autoallocation = operationVariable.containsKey("autoallocation");
            boolean isindrect = operationVariable.containsKey("isindrect");
            if (autoallocation && isindrect) {
                skipLogDeal = true;
            }
        }

        // Reads the first bill, so the operation must pass at least one bill.
        logger.info("TradeBillSaveService is start:" + dataEntities[0].getString("billno") + ",skipLogDeal:" + skipLogDeal);
        if (!skipLogDeal) {
                //占用更新日志对于回写出错而导致重复占用的场景再次占用 还需要能生成日志 ，但不重复生成业务状态；针对这种场景单独处理
                DynamicObject[] noReCallAddDataEntities = isNeedReCallAddLog(dataEntities);
                //针对于退票退款的场景 单独处理 依据此处的分支进行
                isRejectRefundAddLog(noReCallAddDataEntities);
                //2、预占 begin
                List<DynamicObject> notChangeTradeBillS = LockDraftHelper.getNotChangeTradeBills(noReCallAddDataEntities);
                //（1）每张票据只生成一个锁定信息对象
                //（2）锁/解锁信息对象数量 = 来源于票据业务单的下游业务，当前状态为处理中、成功、异常的单据数量之和。
                if (EmptyUtil.isNoEmpty(notChangeTradeBillS)) {
                    // Only bills LockDraftHelper reports as not changed get lock and release info:
                    // newly added entries are reserved and entries removed since the last save are
                    // released.
                    List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(notChangeTradeBillS.toArray(new DynamicObject[0]));
                    if (EmptyUtil.isNoEmpty(lockAndReleaseInfoList)) {
                        // Passing false to checkResultAndFillLog means results are matched only by
                        // each bill's own id, never by its sourcebillid.
                        List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
                        checkResultAndFillLog(noReCallAddDataEntities, lockResultList, false);
                    }
                }
                //预占 end

                //3、变更占用 begin
                if (EmptyUtil.isNoEmpty(noReCallAddDataEntities)) {
                    // Built from the same array as the lock step, but without the re-reserved
                    // bills taken out earlier.
                    List<DraftLockInfo> changeLockInfoList = LockDraftHelper.getChangeLockInfo(noReCallAddDataEntities);
                    if (EmptyUtil.isNoEmpty(changeLockInfoList)) {
                        // isChange is true here, so checkResultAndFillLog may fall back to the
                        // source bill id when no result carries the bill's own id.
                        List<LockResult> changeLockResultList = DraftLockServiceFactory.getService().transfer(changeLockInfoList, true);
                        checkResultAndFillLog(noReCallAddDataEntities, changeLockResultList, true);
                    }
                }
        }
        //变更占用 end
        //批量加载银行账号对应的对公银行
        Set<String> bancAccSet = new HashSet<>(16);
        // Collects account numbers only for endorse bills that have one. The maintenance records
        // are then loaded once for the whole batch instead of once per bill in fillTradeInfo.
        for (DynamicObject data : dataEntities) {
            String tradeType = data.getString("tradetype");
            String bankAcc = data.getString("bankacct");
            if (tradeType.equals(DraftTradeTypeEnum.ENDORSE.getValue()) && EmptyUtil.isNoEmpty(bankAcc)) {
                bancAccSet.add(bankAcc);
            }
        }

        if (EmptyUtil.isNoEmpty(bancAccSet)) {
            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "in", bancAccSet);
            DynamicObject[] accountmaintenances = BusinessDataServiceHelper.loadFromCache("am_accountmaintenance", "id,billbank,billbankname,account.bankaccountnumber", new QFilter[]{accountNumberFilter}).values().toArray(new DynamicObject[0]);
            if (EmptyUtil.isNoEmpty(accountmaintenances)) {
                // When two maintenance records share an account number, the merge function keeps
                // the first one.
                bankAccAndDyMap =
                        Arrays.stream(accountmaintenances).collect(Collectors.toMap(e -> e.getString("account.bankaccountnumber"), e -> e, (a, b) -> a));
            }
        }

        for (DynamicObject data : dataEntities) {
            DynamicObject recBody = data.getDynamicObject("recbody");
            if (EmptyUtil.isNoEmpty(recBody)) {
                data.set("recbodyname", recBody.getString("name"));
            }
            String payeeTypeText = data.getString("payeetypetext");
            // For any payee type other than other, the endorsee's base data name is copied into
            // beendorsortext. For other, the text entered on the bill is kept.
            if (!"other".equals(payeeTypeText)) {
                DynamicObject beendorsor = data.getDynamicObject("beendorsor");
                if (EmptyUtil.isNoEmpty(beendorsor)) {
                    data.set("beendorsortext", beendorsor.getString("name"));
                }
            }


            //设置被背书人开户银行以及银行账号
            setBeendorsorBankAndNo(data);
            //设置质权人开户银行以及银行账号
            setPledgeeBankAndNo(data);
            //设置票据总金额以及实贴息金额 即（利息 - 自贴息）和 掉期利息
            TradeBillAmountHelper.setAllBillAmount(data);

            //质押票据业务单汇票纸质类型给补充上
            String rpType = data.getString("rptype");
            // An empty rptype is taken from the first entry's draft only; later entries are not
            // checked.
            if(EmptyUtil.isEmpty(rpType)){
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                if(EmptyUtil.isNoEmpty(entrys)){
                    DynamicObject draftBill = entrys.get(0).getDynamicObject("draftbill");
                    if(!EmptyUtil.isEmpty(draftBill)){
                        data.set("rptype",draftBill.getString("rptype"));
                    }
                }
            }
            //冗余字段赋值
            DraftHelper.fillBankNoForImport(operationVariable,data);
        }

    }


    /**
     * 基于锁定返回的成败信息与当前传入的锁定占用信息对象，为票据业务子实体提供占用与占用变更的成败日志依据
     *
     * @param noReCallAddDataEntities
     * @param lockResultList
     */
    private void checkResultAndFillLog(DynamicObject[] noReCallAddDataEntities, List<LockResult> lockResultList, boolean isChange) {


        // A null or empty result list leaves every entry untouched and throws nothing.
        if (EmptyUtil.isNoEmpty(lockResultList)) {


            // Only results that carry a source bill id are checked. A single failure among them
            // aborts the whole save with KDBizException before any billlogid is written.
            List<LockResult> failLockResultList = lockResultList.stream().filter(e -> EmptyUtil.isNoEmpty(e.getSourceBillId())).filter(e -> !e.isSuccess()).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(failLockResultList)) {
                throw new KDBizException(ResManager.loadKDString("占用更新日志失败。", "TradeBillSaveService_0", "tmc-cdm-business", new Object[0]));
            }

            //使用LockResult 集合生成 map ，然后单据id取得lockResult 然后获得返回的billlogId
            Map<Long, LockResult> tradeIdAndDyMap = lockResultList.stream().collect(Collectors.toMap(LockResult::getSourceBillId, x -> x));
            for (DynamicObject data : noReCallAddDataEntities) {
                long payBillId = data.getLong("id");
                Long sourcebillId = data.getLong("sourcebillid");
                //小汇id
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    //大汇id
                    Long draftBillId = entry.getDynamicObject("draftbill").getLong("id");

                    // The lookup uses the bill's own id, so every entry of one bill reads the same
                    // result and differs only in the draft id used below.
                    LockResult lockResult = tradeIdAndDyMap.get(payBillId);
                    //针对背书失败重新修改为占用之后 会扣减可用金额 从而自动冲删除 余额不足
                    //背书之后可以修改，修改本身会造成扣减占用日志，若此时强行避免被占用，自动冲销时必然因为汇票已经被占用无法避免占用，从而导致业务闭环还原失败。
                    // 因此需要避免背书之外的单据被占用，即删除的时候，汇票池id为自身，应该以其关联的业务单为id进行查询，方能获取占用日志id。
                    if (EmptyUtil.isEmpty(lockResult) && EmptyUtil.isNoEmpty(sourcebillId) && isChange) {
                        // Only for transfers. When no result is keyed by this bill's id, the
                        // result keyed by its sourcebillid is used instead.
                        lockResult = tradeIdAndDyMap.get(sourcebillId);
                    }
                    if (EmptyUtil.isNoEmpty(lockResult)) {
                        Map<Long, Long> billIdLogIdMap = lockResult.getBillIdLogIdMap();
                        boolean success = lockResult.isSuccess();
                        // The log id is picked per draft. For example, a result mapping draft 101
                        // to log 9001 sets billlogid 9001 on the entry whose draftbill id is 101.
                        // Entries with no mapped id, or with a failed result, keep their old
                        // value.
                        Long billLogId = billIdLogIdMap.get(draftBillId);
                        if (EmptyUtil.isNoEmpty(billLogId) && success) {
                            //日志收集
                            entry.set("billlogid", billLogId);
                        }
                    }
                }
            }
        }
    }

    /**
     * 目前仅清偿单生成的票据业务单，再次审批不需要删除占用日志后再预占 ，直接变更
     * 针对出现预占失败不需要重复写入业务状态日志的问题解决方案如下：
     * 单独分离出再次占用的场景，直接进行占用变更，然后得到修改后的票据业务单据；
     * 需要分析出哪个是之前失败没有回写成功的再次进行预占，反正都是预占，只不过一个进变更预占，一个进预占，都可以生成日志id；
     * 而没有失败日志都正常保存的单据，在处理后续流程的时候生成拒付清偿状态；
     * 因此针对清偿生成的汇票池，在2，3之间生成变更占用的预占；
     * @param dataEntities
     * @return
     */
    private DynamicObject[] isNeedReCallAddLog(DynamicObject[] dataEntities) {
        // Candidates are bills generated from a repayment or whose source is fromcollect. A
        // candidate is re-reserved directly instead of going through the lock and transfer steps
        // in process.
        List<Long> isRePayGenIds = new ArrayList<>();
        //防止由汇票清偿金额生成汇票代付的情况出错   当来源于改制  也需要检查日志处理情况
        Arrays.stream(dataEntities)
                .filter(v->v.getBoolean("isrepaygen") || "fromcollect".equals(v.getString("source")))
                .forEach(v->isRePayGenIds.add(v.getLong("id")));
        // The merge function keeps one bill per id if the same id appears twice in the input.
        HashMap<Long, DynamicObject> rePayGentradeBillMap = Arrays.stream(dataEntities)
                .filter(v->isRePayGenIds.contains(v.getLong("id")))
                .collect(Collectors.toMap(v -> v.getLong("id")
                        , o1 -> o1, (o1, o2) -> o1, HashMap::new));

        Set<Long> notNeedDealIdSet = new HashSet<>(8);
        for(Map.Entry<Long, DynamicObject> entry : rePayGentradeBillMap.entrySet()) {
            DynamicObject data = entry.getValue();
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            // Gathers the entries' current log ids as a set, so repeated ids are queried only
            // once.
            Set<Long> billLogIdSet = entrys.stream().map(e -> e.getLong("billlogid")).collect(Collectors.toSet());
            // A candidate stays only if at least one of its logs has bizstatus fail and issplit 1.
            // Any other candidate is handed back to the normal lock path.
            boolean exists = QueryServiceHelper.exists("cdm_draftbill_log", new QFilter[]{new QFilter("id", "in", billLogIdSet)
                    , new QFilter("bizstatus", "=", "fail")
                    , new QFilter("issplit","=","1")});
            if (!exists) {
                notNeedDealIdSet.add(entry.getKey());
            }
        }
        //移除掉本次审批新增的 然后剩下的调用重新占用
        if(EmptyUtil.isNoEmpty(notNeedDealIdSet)){
            for(Long needRemoveId : notNeedDealIdSet) {
                rePayGentradeBillMap.remove(needRemoveId);
                // remove is called with a Long, so it removes by value, not by index. Taking the
                // id out of this list is what puts the bill back into the array returned below.
                isRePayGenIds.remove(needRemoveId);
            }
        }

        if(EmptyUtil.isNoEmpty(rePayGentradeBillMap) && rePayGentradeBillMap.size() > 0){
            //直接预占，无需变更
            for(Map.Entry<Long, DynamicObject> entry : rePayGentradeBillMap.entrySet()){
                // Each remaining bill is re-reserved on its own. It is left out of the returned
                // array, so the lock and transfer steps in process skip it.
                LockDraftHelper.reCallAddLog(entry.getValue());
            }
        }
        // Keeps input order. For example, bills 1, 2 and 3 with only 2 re-reserved return [1, 3].
        List<DynamicObject> isNoRePayGenList = Arrays.stream(dataEntities)
                .filter(v -> !isRePayGenIds.contains(v.getLong("id")))
                .collect(Collectors.toList());
        DynamicObject[] noReCallAddDataEntities = isNoRePayGenList.toArray(new DynamicObject[0]);
        return noReCallAddDataEntities;
    }


    /**
     * 如果本次操作是来源于退票退款创建，还需要释放掉原来背书票据业务的占用然后生成新的退票退款的占用 。
     * a  释放原来背书票据业务占用
     * b  占用来源于退票退款的票据业务单
     * <p>
     * 经过产品测试需要能够处理如下各种场景：
     * 正常单据   正常关闭  异常关闭  单序时簿下审核给新增   然后都变了银行就不能改开了；
     * 步骤一  先找背书环节汇票
     * 步骤二  后找票据业务开了退票的
     * 步骤三   在比较 然后区分场景
     * <p>
     * 1  不是异常关闭的 生成新的占用日志 原来的释放掉
     * 2  是异常关闭的   那么不必处理原来的占用 并且新的也不必生成
     * <p>
     * 问题：依据元数据 来进行清理还是依据数据库已有数据进行清理；
     * 回写结束之后发现背书环节的删除肯定是被拦截的，因为已经有票据服务费了；
     * 卡控，来源于退票退款的时候最新的回写缓存肯定是开退票的那条记录，所以拿出来判断 ，然后在对比两边的节点
     * 本来可以发现节点 用业务状态来区分也行
     * <p>
     * 审批前校验
     * 非审核前操作要进行判断一样，
     *
     * @param dataEntities
     */
    private void isRejectRefundAddLog(DynamicObject[] dataEntities) {
        // Reads the operationVariable field from the superclass. A rejectRefund value of true
        // treats every passed bill as a reject-refund bill, not only those with isrejectrefundgen
        // set.
        boolean rejectRefund = Boolean.parseBoolean(operationVariable.getOrDefault("rejectRefund", "false"));
        List<Long> isRejectRefundGenIds = new ArrayList<>();
        Arrays.stream(dataEntities)
                .filter(v -> v.getBoolean("isrejectrefundgen"))
                .forEach(v -> isRejectRefundGenIds.add(v.getLong("id")));
        if (rejectRefund) {
            // This can add an id twice, but the map below keeps only one bill per id.
            Arrays.stream(dataEntities).forEach(v -> isRejectRefundGenIds.add(v.getLong("id")));
        }
        //需要处理的单据
        HashMap<Long, DynamicObject> refundGenTradeBillMap = Arrays.stream(dataEntities)
                .filter(v -> isRejectRefundGenIds.contains(v.getLong("id")))
                .collect(Collectors.toMap(v -> v.getLong("id")
                        , o -> o, (o1, o2) -> o1, HashMap::new));
        //非审核前操作要进行判断，否则开退票退款，不进行处理货判断也不进行处理，在保存、删除弄
        if (EmptyUtil.isEmpty(refundGenTradeBillMap) || (refundGenTradeBillMap.size() == 0)) {
            logger.info("need not to deal reject refund");
            return;
        }
        // These are the earlier endorse trade bills that the refund bills came from.
        Set<Long> sourceBillIdSet = Arrays.stream(dataEntities)
                .filter(v -> isRejectRefundGenIds.contains(v.getLong("id")))
                .map(x -> x.getLong("sourcebillid"))
                .collect(Collectors.toSet());

        //sourceBillIdSet 在正常流程中只有一条返回值，可能会有脏数据和错误交互而出现多条
        DynamicObjectCollection tradeBillDyColl = QueryServiceHelper.query("cdm_drafttradebill", "id,billno,entrys.draftbill,entrys.billamt,entrys.billlogid", new QFilter[]{new QFilter("id", "in", sourceBillIdSet)});
        //原来背书的票据业务 可能有多条 注意分开
        Map<Long, List<DynamicObject>> draftTradeBillsMap = new HashMap<>(8);
        // The query returns one row per entry, so grouping by id gives each source trade bill the
        // list of its entry rows.
        if (EmptyUtil.isNoEmpty(tradeBillDyColl)) {
            draftTradeBillsMap = tradeBillDyColl.stream().collect(Collectors.groupingBy(v -> v.getLong("id"), Collectors.toList()));
        }
        for (Map.Entry<Long, DynamicObject> entry : refundGenTradeBillMap.entrySet()) {
            //拿到来源于退票退款的单据
            DynamicObject refundGenTradeBill = entry.getValue();
            Long sourceBillId = refundGenTradeBill.getLong("sourcebillid");
            DynamicObjectCollection entrys = refundGenTradeBill.getDynamicObjectCollection("entrys");
            //退票退款单据包含可能多张汇票  但是只要超供本次操作问题的单据，其余保持不动
            Set<Long> draftIdSet = entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
            // For each draft on the refund bill, reads equaltradebillid and supperbillid. These
            // are checked against the source bill and its entry drafts below.
            DynamicObjectCollection drafts = QueryServiceHelper.query("cdm_draftbillf7", "id,equaltradebillid,supperbillid", new QFilter[]{new QFilter("id", "in", draftIdSet)});
            for (DynamicObject draft : drafts) {
                Long equalTradeBillId = draft.getLong("equaltradebillid");
                Long supperBillId = draft.getLong("supperbillid");
                List<DynamicObject> draftTradeBillList = draftTradeBillsMap.get(sourceBillId);
                // A missing, zero or negative sourcebillid skips the release for every draft of
                // this bill. The lock step after the loop still runs.
                if(!EmptyUtil.isNoEmpty(sourceBillId) || !(sourceBillId > 0L)){  //当清偿金额变更变更时  sourceBillId 为 0应该跳过背书处理
                    continue;
                }
                if(EmptyUtil.isNoEmpty(draftTradeBillList)){
                    //1、得到来源锁定的票据
                    //同一票据被两个不同的退票退款间接引用时，在总账已经占满的情况下会出现多条背书流水均需解锁的情况，此时不应只锁定draftTradeBillsMap.get(sourceBillId).get(0)
                    Set<Long> supperDraftIdSet = draftTradeBillList.stream()
                            .map(v->v.getLong("entrys.draftbill"))
                            .collect(Collectors.toSet());

                    // If the same draft appears on several rows, the first row's log id wins.
                    Map<Long, Long> draftIdAndBillLogIdMap = draftTradeBillList.stream()
                            .collect(Collectors.toMap(v-> v.getLong("entrys.draftbill"),o-> o.getLong("entrys.billlogid")
                                    , (o1, o2) -> o1, HashMap::new));
                    //得到当前正在操作的锁定记录 看其是否是异常关闭的  不是异常关闭的 生成新的占用日志 原来的释放掉 是异常关闭的 那么不必处理原来的占用 并且新的也不必生成
                    //原来解锁的方式报错说销申在同一个日志中解锁两次   原因是因为从客户单一条申请有可能因为逻辑不同生成两条锁定单据锁了一个票据池的票据，且都是完结记录，所以对应正常
                    //但目前出现了由不同的完结的票据业务导致同一票据池重复锁定，所以需要解锁两次完结汇票池的两笔票据占用记录
                    Long billLogId = draftIdAndBillLogIdMap.get(supperBillId);
                    DynamicObject draftLog = null;
                    // The log is read only for a positive log id, and only if its newchildlogid is
                    // non-zero. Otherwise draftLog stays null and nothing is released.
                    if(EmptyUtil.isNoEmpty(billLogId) && (billLogId>0L)){
                        QFilter idQf = new QFilter("id","=",billLogId);
                        QFilter newChildLogIdQf = new QFilter("newchildlogid","!=",0);
                        draftLog = QueryServiceHelper.queryOne("cdm_draftbill_log"
                                , "id,bizstatus,draftid,splitedsubbillid,newchildlogid", new QFilter[]{idQf,newChildLogIdQf});
                    }
                    // Release happens only when all four checks hold. For example, source bill 500
                    // with equaltradebillid 500, supperbillid 77 among its drafts, and a log not
                    // in success status is released. The same case with a success log is left
                    // alone.
                    if (sourceBillId.compareTo(equalTradeBillId) == 0 && supperDraftIdSet.contains(supperBillId) &&
                            draftLog != null && !StringUtils.equals(draftLog.getString("bizstatus"), LogBizStatusEnum.SUCCESS.getValue())) {
                        //2、生成解锁信息
                        List<DraftLockInfo> releaseInfoList = getReleaseInfo(draftTradeBillList, supperBillId);
                        // The release goes through lock, because getReleaseInfo marks each sub
                        // info with the complete operate type.
                        DraftLockServiceFactory.getService().lock(releaseInfoList, true);
                    }
                }

            }
            /**
             * 3、生成锁定信息并锁定相应的票据
             * 退票退款也要进行处理，释放原来的记录重新生成锁定记录 以及缺少的锁定记录
             */
            List<DraftLockInfo> lockAndReleaseInfoList = getLockAndReleaseInfo(new DynamicObject[]{refundGenTradeBill});

            // Each refund bill is passed alone, so getLockAndReleaseInfo runs its queries per bill
            // and results are written back only into that bill.
            if (EmptyUtil.isNoEmpty(lockAndReleaseInfoList)) {
                List<LockResult> lockResultList = DraftLockServiceFactory.getService().lock(lockAndReleaseInfoList, true);
                checkResultAndFillLog(new DynamicObject[]{refundGenTradeBill}, lockResultList, false);
            }
        }
    }

    //基于背书的票据业务单来生成释放对象
    private List<DraftLockInfo> getReleaseInfo(List<DynamicObject> draftTradeBillList, Long draftBillId) {
        // Builds one lock info under the first row's trade bill id and billno, with the endorse
        // trade type and the complete operate type.
        List<DraftLockInfo> releaseInfoList = new ArrayList<>(8);
        DraftLockInfo draftLockInfo = new DraftLockInfo();
        long tradeBillId = draftTradeBillList.get(0).getLong("id");
        String billno = draftTradeBillList.get(0).getString("billno");
        draftLockInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
        draftLockInfo.setSourceBillType("cdm_drafttradebill");
        draftLockInfo.setSourceBillId(tradeBillId);
        draftLockInfo.setBizBillNo(billno);
        draftLockInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
        List<Long> lockDraftIds = draftTradeBillList.stream().map(v->v.getLong("entrys.draftbill")).collect(Collectors.toList());
        HashMap<Long, BigDecimal> draftIdDealAmountMap = draftTradeBillList
                .stream()
                .collect(Collectors.toMap(v -> v.getLong("entrys.draftbill")
                        , o -> o.getBigDecimal("entrys.billamt"), (o1, o2) -> o1, HashMap::new));
        // Amount and log id maps keep the first row for each draft.
        HashMap<Long, Long> draftIdLogIdMap = draftTradeBillList
                .stream()
                .collect(Collectors.toMap(v -> v.getLong("entrys.draftbill")
                        , o -> o.getLong("entrys.billlogid"), (o1, o2) -> o1, HashMap::new));

        List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
        for (Long lockDraftId : lockDraftIds) {
            // Only rows whose draft equals draftBillId become sub infos. Duplicate rows for that
            // draft each add one, all carrying the first row's amount and log id.
            if(draftBillId.compareTo(lockDraftId) == 0){
                DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                draftAmountreleaseSubInfo.setBillId(lockDraftId);
                // A missing log id becomes 0 and a missing amount becomes zero, so no sub info
                // carries null.
                Long draftLogId = (draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId));
                draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                BigDecimal dealAmount = (draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId));
                draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.COMPLETE.getValue());
                draftAmountreleaseSubInfo.setBillTrade(LogBizTypeEnum.ENDORSE.getValue());
                releaseSubInfoList.add(draftAmountreleaseSubInfo);
            }
        }
        draftLockInfo.setLockSubInfoList(releaseSubInfoList);
        releaseInfoList.add(draftLockInfo);
        return releaseInfoList;
    }


    //拆分锁定部分和解锁部分
    private List<DraftLockInfo> getLockAndReleaseInfo(DynamicObject[] dataEntities) {
        // Diffs each bill's entries against its saved rows. Saved drafts that are gone get a
        // release entry, and new or changed drafts get a reserve entry.
        List<DraftLockInfo> lockAndReleaseInfoList = new ArrayList<>(8);

        // Needs a non-empty array. The first bill's type name is used as the source bill type for
        // every bill.
        DynamicObjectType dynamicObjectType = dataEntities[0].getDynamicObjectType();
        String sourceBillTypeStr = dynamicObjectType.getName();
        Set<Long> tradeBillIdSet = Arrays.stream(dataEntities).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Loads what is already saved for these bills, one row per entry. A bill being saved for
        // the first time has no rows and is only reserved.
        DynamicObjectCollection tradeBillDyArr = QueryServiceHelper.query("cdm_drafttradebill", "id,entrys.draftbill,entrys.billamt,entrys.billlogid", new QFilter[]{new QFilter("id", "in", tradeBillIdSet)});
        //数据库已经保存了的内容
        Map<Long, List<DynamicObject>> tradeBillIdAndDyMap = new HashMap<>(8);
        if (EmptyUtil.isNoEmpty(tradeBillDyArr)) {
            tradeBillIdAndDyMap = tradeBillDyArr.stream().collect(Collectors.groupingBy(v -> v.getLong("id"), Collectors.toList()));
        }

        for (DynamicObject data : dataEntities) {
            Long sourcebillId = data.getLong("sourcebillid");
            String source = data.getString("source");

            List<Long> casDraftIdList = new ArrayList<>(8);
            boolean isFromCas = false;
            // For bills from cas with a source id, the drafts already listed on that cas_paybill
            // are collected. Those drafts are left out of the new reservations below.
            if (SourceEnum.CAS.getValue().equals(source) && EmptyUtil.isNoEmpty(sourcebillId)) {
                isFromCas = true;
                DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill", new QFilter[]{new QFilter("id", "=", sourcebillId)});
                if (EmptyUtil.isNoEmpty(paybills)) {
                    casDraftIdList = paybills[0].getDynamicObjectCollection("draftbill")
                            .stream()
                            .filter(draftbill -> draftbill.getDynamicObject("fbasedataid") != null)
                            .map(draftbill -> draftbill.getDynamicObject("fbasedataid").getLong("id"))
                            .collect(Collectors.toList());
                }
            }


            //拿到锁定信息的当前汇票业务对象
            DraftLockInfo draftLockInfo = new DraftLockInfo();

            long tradeBillId = data.getLong("id");
            String tradeType = data.getString("tradetype");
            String billNoStr = data.getString("billno");

            draftLockInfo.setBillTrade(tradeType);
            draftLockInfo.setSourceBillId(tradeBillId);
            draftLockInfo.setSourceBillType(sourceBillTypeStr);
            draftLockInfo.setBizBillNo(billNoStr);
            //获取锁定票据集合
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
            // The list keeps duplicate drafts, while the maps below keep the first entry's amount
            // and log id for each draft.
            List<Long> lockDraftIds = entrys.stream().map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            //得到传入票据对象的数据
            HashMap<Long, BigDecimal> draftIdDealAmountMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id")
                    , o -> o.getBigDecimal("billamt"), (o1, o2) -> o1, HashMap::new));
            HashMap<Long, Long> draftIdLogIdMap = entrys.stream().collect(Collectors.toMap(v -> v.getDynamicObject("draftbill").getLong("id")
                    , o -> o.getLong("billlogid"), (o1, o2) -> o1, HashMap::new));

            //解锁信息数据
            HashMap<Long, BigDecimal> draftIdDealAmountMapDB = new HashMap<>(8);
            HashMap<Long, Long> draftIdLogIdMapDB = new HashMap<>(8);
            //得到数据库已经保存的数据 从而和当前传入对象比较
            List<DynamicObject> tradeBillDB = tradeBillIdAndDyMap.get(tradeBillId);


            //数据库存在 而锁定对象不存在，需要进行解锁 拿到需要解锁的集合，同样传入封装
            if (EmptyUtil.isNoEmpty(tradeBillDB)) {
                List<Long> lockDraftIdsDB = tradeBillDB.stream().map(v -> v.getLong("entrys.draftbill")).collect(Collectors.toList());
                draftIdDealAmountMapDB = tradeBillDB.stream().collect(Collectors.toMap(v -> v.getLong("entrys.draftbill")
                        , o -> o.getBigDecimal("entrys.billamt"), (o1, o2) -> o1, HashMap::new));
                draftIdLogIdMapDB = tradeBillDB.stream().collect(Collectors.toMap(v -> v.getLong("entrys.draftbill")
                        , o -> o.getLong("entrys.billlogid"), (o1, o2) -> o1, HashMap::new));

                List<DraftAmountLockSubInfo> releaseSubInfoList = new ArrayList<>(8);
                for (Long lockDraftIdDB : lockDraftIdsDB) {
                    // A draft that was saved but is no longer in the entries is released with the
                    // delete type and its saved amount and log id. For example, saved drafts 11
                    // and 12 with only 12 still present release 11.
                    if (!lockDraftIds.contains(lockDraftIdDB)) {
                        DraftAmountLockSubInfo draftAmountreleaseSubInfo = new DraftAmountLockSubInfo();
                        draftAmountreleaseSubInfo.setBillId(lockDraftIdDB);
                        //极简的设计 无论是否重复解锁这个票据 都在同一个批次操作
                        Long draftLogId = (draftIdLogIdMapDB.get(lockDraftIdDB) == null ? 0L : draftIdLogIdMapDB.get(lockDraftIdDB));
                        draftAmountreleaseSubInfo.setBillLogId(draftLogId);
                        BigDecimal dealAmount = (draftIdDealAmountMapDB.get(lockDraftIdDB) == null ? BigDecimal.ZERO : draftIdDealAmountMapDB.get(lockDraftIdDB));
                        draftAmountreleaseSubInfo.setDealAmount(dealAmount);
                        draftAmountreleaseSubInfo.setOperateType(OperateTypeEnum.DELETE.getValue());
                        draftAmountreleaseSubInfo.setBillTrade(tradeType);
                        releaseSubInfoList.add(draftAmountreleaseSubInfo);
                    }
                }
                draftLockInfo.getLockSubInfoList().addAll(releaseSubInfoList);
            }
            //数据库不存在的，就是新增的内容，针对新增内容生成锁定集合，保存在锁定信息封装类中

            List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>(8);
            for (Long lockDraftId : lockDraftIds) {
                if (isFromCas && casDraftIdList.contains(lockDraftId)) {
                    continue;
                }
                DraftAmountLockSubInfo draftAmountLockSubInfo = new DraftAmountLockSubInfo();
                //设置需要被锁定的汇票信息单据id 金额 以及操作类型
                draftAmountLockSubInfo.setBillId(lockDraftId);
                Long billLogId = (draftIdLogIdMap.get(lockDraftId) == null ? 0L : draftIdLogIdMap.get(lockDraftId));
                draftAmountLockSubInfo.setBillLogId(billLogId);
                BigDecimal dealAmount = (draftIdDealAmountMap.get(lockDraftId) == null ? BigDecimal.ZERO : draftIdDealAmountMap.get(lockDraftId));
                draftAmountLockSubInfo.setDealAmount(dealAmount);

                //没有会出现老数据,表示这一条背书已经成功过一次了，因此应再次跳过解锁预占
                BigDecimal transAmountDb = draftIdDealAmountMapDB.get(lockDraftId);
                // An entry is treated as already reserved when its saved amount equals the new one
                // by compareTo and a saved log id exists. For example, a saved 1000.00 with log 88
                // and a new 1000 is skipped, while a new 1200 is reserved again.
                boolean isTransAmountEquals = (EmptyUtil.isNoEmpty(transAmountDb) && ((dealAmount.compareTo(transAmountDb)) == 0));
                Long billLogIdDb = draftIdLogIdMapDB.get(lockDraftId);
                boolean hasBillLogId = EmptyUtil.isNoEmpty(billLogIdDb);
                //已经成功过一次  是老数据  就跳过解锁预占
                if(isTransAmountEquals && hasBillLogId){
                    continue;
                }
                //设置初始化状态处理中
                draftAmountLockSubInfo.setBillTradeStatus(LogBizStatusEnum.PROCESS.getValue());
                draftAmountLockSubInfo.setBillTrade(tradeType);
                lockSubInfoList.add(draftAmountLockSubInfo);
            }
            //把一张票据的全部锁定生成放到这张票据的收集信息封装信息中
            draftLockInfo.getLockSubInfoList().addAll(lockSubInfoList);
            // A bill with neither release nor reserve sub infos adds no lock info. An unchanged
            // bill therefore yields an empty list, and process skips the lock call.
            if (!CollectionUtils.isEmpty(draftLockInfo.getLockSubInfoList())) {
                //把一张票据的全部锁定生成放到这张票据的收集信息封装信息中,后续把各个票据的信息收集放到一个集合中
                lockAndReleaseInfoList.add(draftLockInfo);
            }
        }
        return lockAndReleaseInfoList;
    }

    /**
     * 设置背书被背书人开户银行以及银行账号
     * <p>
     * 情形1：
     * 被背书人类型 为客户 供应商 并且为对内
     * 被背书人 银行账号为对公银行 支付类型为 对内单位转账 代表对公入账
     * 银行账号 票据开户银行 则从 银行账号维护 带出行号 、 账户 ，如果有单个的开户行信息则不动
     * 情形2：
     * 被背书人类型为 组织 ，带出银行账号为 资金组织 需要带出银行账号 带出对公开户行，如果有其他开户行信息 手工改 则不动
     *
     * @param data
     */
    private void setBeendorsorBankAndNo(DynamicObject data) {

        String payeeTypeText = data.getString("payeetypetext");
        String tradeType = data.getString("tradetype");
        DynamicObject obj = data.getDynamicObject("beendorsor");
        String bankAcct = data.getString("bankacct");
        //保证背书字段有值 同时为错误的场景减少代价
        if (tradeType.equals(DraftTradeTypeEnum.ENDORSE.getValue()) && !EmptyUtil.isEmpty(obj) && !EmptyUtil.isEmpty(bankAcct)) {
            // Customers and suppliers are filled only when they have an internal org.
            // Organisations are always filled, and any other payee type never is.
            if (payeeTypeText.equals("bd_supplier") || payeeTypeText.equals("bd_customer")) {
                long beendorsorId = obj.getLong("id");
                if (internalOrgSet.contains(beendorsorId)) {
                    fillTradeInfo(data);
                } else {
                    //判断客户是否对内
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(obj);
                    if (internalOrg != null) {
                        internalOrgSet.add(beendorsorId);
                        fillTradeInfo(data);
                    }
                }
            } else if (payeeTypeText.equals("bos_org")) {
                fillTradeInfo(data);
            }
        }
    }

    //针对单个背书票据业务单来进行
    private void fillTradeInfo(DynamicObject data) {
        // Reads only the map loaded in process, so nothing is filled for an account with no
        // maintenance record.
        Map<String, String> variablesMap = getOperationVariable();
        boolean isImport = (EmptyUtil.isNoEmpty(variablesMap) && variablesMap.containsKey("importtag_of_datasource"));
        String bankAcct = data.getString("bankacct");
        if (EmptyUtil.isNoEmpty(bankAccAndDyMap) && EmptyUtil.isNoEmpty(bankAccAndDyMap.get(bankAcct))) {
            DynamicObject amAccountDy = bankAccAndDyMap.get(bankAcct);
            // bank is set before the import check, so an import that supplied bankcode still has
            // its bank overwritten.
            if (!EmptyUtil.isEmpty(amAccountDy.getDynamicObject("billbank"))) {
                data.set("bank", amAccountDy.getDynamicObject("billbank").getDynamicObject("bebank"));
            }
            //导入背书银行行号 直接跳过
            if (EmptyUtil.isNoEmpty(data.getString("bankcode")) && isImport) {
                return;
            }
            // Outside an import, or when bankcode is empty, bankcode is always replaced by the
            // maintenance record's billbankname.
            data.set("bankcode", amAccountDy.getString("billbankname"));
            logger.info("TradeBillSaveService tradeType == endorse,accountmaintenances not empty,billbankname is :" + amAccountDy.getString("billbankname"));
        }
    }

    /**
     * 转质押逻辑，同上
     */
    private void setPledgeeBankAndNo(DynamicObject data) {
        Object pledgeeType = data.getString("pledgeetype");
        String tradeType = data.getString("tradetype");
        DynamicObject pledgeeBase = data.getDynamicObject("pledgeebase");
        // Only pledge bills with a pledgee are filled, and within them only pledgees of type
        // bos_org.
        if (tradeType.equals(DraftTradeTypeEnum.PLEDGE.getValue()) && !EmptyUtil.isEmpty(pledgeeBase)) {
            Map<String, String> variablesMap = getOperationVariable();
            boolean isImport = (EmptyUtil.isNoEmpty(variablesMap) && variablesMap.containsKey("importtag_of_datasource"));
            if (pledgeeType.equals("bos_org")) {
                // Looks up one bank account of the pledgee company, then the maintenance record
                // for that account number. Each step needs a non-empty result to go on.
                DynamicObject bankAcct = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "bankaccountnumber,bank",
                        new QFilter[]{new QFilter("company", "in", pledgeeBase.getPkValue())});
                if (!EmptyUtil.isEmpty(bankAcct)) {
                    QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", bankAcct.getString("bankaccountnumber"));
                    DynamicObject accountmaintenance = BusinessDataServiceHelper.loadSingleFromCache("am_accountmaintenance",
                            "id,bank,billbank,billbankname", new QFilter[]{accountNumberFilter});
                    if (!EmptyUtil.isEmpty(accountmaintenance)) {
                        if (!EmptyUtil.isEmpty(accountmaintenance.getDynamicObject("billbank"))) {
                            DynamicObject bebankDy = accountmaintenance.getDynamicObject("billbank").getDynamicObject("bebank");
                            // pledgeeopenbank is overwritten whenever a billbank exists, even on
                            // import. Only the union number is kept when an import supplied one.
                            data.set("pledgeeopenbank", bebankDy);

                            // 用户通过导入设置数据源字段的值，导入数据映射中未配置对应质押开户行编码字段的映射关系，
                            // 则需要保留已导入的质押开户行编码的值，否则会被空值覆盖掉。
                            boolean isImportAndHasValue =
                                    isImport && EmptyUtil.isNoEmpty(data.getString("pledgeeopenbanknumber"));
                            if (EmptyUtil.isNoEmpty(bebankDy) && !isImportAndHasValue) {
                                // The union number is read from the bd_bebank record with the same
                                // id as the bill bank's bebank.
                                DynamicObject bd_bebank = BusinessDataServiceHelper.loadSingleFromCache("bd_bebank", "id,number,union_number",
                                        new QFilter[]{new QFilter("id", "=", bebankDy.getLong("id"))});
                                if (EmptyUtil.isNoEmpty(bd_bebank)) {
                                    String union_number = bd_bebank.getString("union_number");
                                    data.set("pledgeeopenbanknumber", union_number);
                                }
                            }
                        }
                        logger.info("TradeBillSaveService tradeType == pledge,accountmaintenances not empty,bebank is ：" + accountmaintenance.getDynamicObject("billbank") + ",billbankname is :" + accountmaintenance.getString("billbankname"));
                    }
                }
            }
        }
    }
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException{
        // Runs only when the fromdraftschedule variable is exactly Y.
        super.beforeCommit(dataEntities);
        Map<String, String> variables=this.getOperationVariable();
        if("Y".equals(variables.get("fromdraftschedule"))){
            Map<Object, DynamicObject>  draftId2TradeBillMap=TradeBillHelper.getDraftId2TradeBillMap(dataEntities);
            DynamicObject[] draftArr=TradeBillHelper.getDraftArrByTradeBillArr(dataEntities);
            for(DynamicObject draft:draftArr){
                // Each draft is matched to its trade bill by primary key and takes the status that
                // DraftBillStatusEnum maps from the bill's trade type.
                DynamicObject tradeBill=draftId2TradeBillMap.get(draft.getPkValue());
                String tradeType=tradeBill.getString("tradetype");
                String draftStatus= DraftBillStatusEnum.getValue(tradeType);
                draft.set("draftbillstatus",draftStatus);
                String beendorsor = tradeBill.getString("beendorsortext");
                // Endorsee and receiver text are copied only when present, so empty values never
                // clear what the draft already holds.
                if(!EmptyUtil.isEmpty(beendorsor)){
                    draft.set("beendorsor",beendorsor);
                }
                String recBodyName=tradeBill.getString("recbodyname");
                if(EmptyUtil.isNotBlank(recBodyName)){
                    draft.set("recbody",recBodyName);
                }
                //设置汇票用途
                draft.set("use",tradeBill.get("description"));
            }
            TmcDataServiceHelper.save(draftArr);
        }
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // Caches the write-back flag per company for this call only.
        Map<Long,Boolean> writebackCompanIdMap=new HashMap<>(16);
        for (DynamicObject data : dataEntities) {
            String src = data.getString("source");
            boolean isFromAlloc = "cdm-draftallocate".equalsIgnoreCase(src);
            String billStatus = data.getString("billstatus");
            // Only saved or submitted bills whose source is not cdm-draftallocate are written
            // back; the source check ignores case.
            if (!isFromAlloc && (BillStatusEnum.SAVE.getValue().equals(billStatus) || BillStatusEnum.SUBMIT.getValue().equals(billStatus))) {
                 Set<Long> draftBillSet = data.getDynamicObjectCollection("entrys").stream()
                        .map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                 //根据组织查询是否开启回写支付
                 long companyId=data.getLong("company.id");
                 boolean isSucWriteBack=false;
                 // The app parameter is read once per company per call and reused for later bills
                 // of the same company.
                 if(EmptyUtil.isNoEmpty(writebackCompanIdMap.get(companyId))){
                     isSucWriteBack=writebackCompanIdMap.get(companyId);
                 }else{
                     String appId= AppMetadataCache.getAppInfo("cdm").getId();
                     isSucWriteBack=(boolean)SystemParamServiceHelper.getAppParameter(appId, "08",companyId,"issucwriteback");
                     writebackCompanIdMap.put(companyId,isSucWriteBack);
                 }
                 //校验是否是由支付单背书的
                 String sourcePayBillId=DraftHelper.checkReleatedByPayBillSelectEndorseBill(data);
                 //是由支付单生成的，回写生成资金付款单，否则，检查是否由来源单据为付款单，是则回写资金付款单状态。数据源来源为支付时要回写来源单据状态
                 boolean isNeedCallPay=!EmptyUtil.isEmpty(data.getString("sourcebillid")) && "cas".equals(src);
                 // When the bill came from cas with a source id, that id is used. Otherwise the
                 // pay bill id from checkReleatedByPayBillSelectEndorseBill is used.
                 if(isNeedCallPay||EmptyUtil.isNoEmpty(sourcePayBillId)){
                   String sourcebillid=data.getString("sourcebillid");
                   if(!isNeedCallPay&&EmptyUtil.isNoEmpty(sourcePayBillId)){
                       sourcebillid=sourcePayBillId;
                   }
                   logger.info("sourcebillid is:"+sourcebillid+",sourcePayBillId :"+sourcePayBillId);
                   // With write-back off, the pay bill is paid through genPurPay. With it on, only
                   // its status is set to drafting.
                   if(!isSucWriteBack){
                       genPurPay(sourcebillid,data.getString("id"),data.getDate("bizdate"));
                   }else{
                       CasWriteBackHelper.writePayStatus(sourcebillid, PayBillStatusEnum.DRAFTING.getValue());
                   }
                   // parseLong throws NumberFormatException if the chosen source id is not
                   // numeric.
                   long sourCasBillId=Long.parseLong(sourcebillid);
                   //修改质押单状态或背书单状态为占用
                   Set<DynamicObject> payBillDatas = DraftHelper.getPayBillDatas(draftBillSet, sourCasBillId, true, false);
                   // Only pay bills that updateDratBillCasEntry returns as changed are saved.
                   Set<DynamicObject> needUpdatePayBillDySet=DraftHelper.updateDratBillCasEntry(payBillDatas, "cas_paybill", "add",sourCasBillId);
                   if(EmptyUtil.isNoEmpty(needUpdatePayBillDySet)){
                     SaveServiceHelper.save(needUpdatePayBillDySet.toArray(new DynamicObject[0]));
                   }
                }
            }
        }
    }
    //生成付款单
    public void genPurPay(String sourceBillId, String draftbillno,Date bizOverDate) {
        logger.info("genPurPay is sourceBillId:"+sourceBillId+",draftbillno:"+draftbillno+",bizOverDate:"+bizOverDate);
        // TX.requiresNew opens its own transaction, so the pay operation runs apart from the
        // save's transaction.
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill",
                    "id,billstatus",
                    new QFilter[]{
                            new QFilter("id", "=", Long.valueOf(sourceBillId))
                    });
            if(EmptyUtil.isNoEmpty(payBills)) {
                List<Long> ids = new ArrayList<>(payBills.size());
                for (DynamicObject payBill : payBills) {
                    // Pay bills already in paid status are skipped. If none remain, the pay
                    // operation is not run.
                    if(BillStatusEnum.PAYED.getValue().equals(payBill.getString("billstatus")))
                        continue;
                    ids.add(Long.valueOf(payBill.getLong("id")));
                }
                if(ids.size()>0){
                    logger.info("genPurPay is start to call pay:");
                    OperateOption create = OperateOption.create();
                    // afterProcess passes the trade bill id as draftbillno. It is sent under both
                    // draftbillno and endorse, along with fromdraw y and the bizdate formatted as
                    // yyyy-MM-dd.
                    create.setVariableValue("draftbillno",draftbillno);
                    create.setVariableValue("endorse",draftbillno);
                    create.setVariableValue("fromdraw","y");
                    create.setVariableValue("bizFinishDate",DateUtils.formatString(bizOverDate,"yyyy-MM-dd"));
                    TmcOperateServiceHelper.execOperate("pay","cas_paybill",ids.toArray(),create);
                }
            }

        }
    }

}
