/*
 * Checks a batch of draft trade bills before their completion is cancelled or, when the isdrawfail
 * flag is set, before their failed confirmation is cancelled, and adds an error to every bill that
 * may not be reverted. validate first maps each draft to the bills that reference it, loads stored
 * draft snapshots, locks the bills through TradeBillHelper and pre-checks linked cash pay bills
 * for the whole batch. It then walks each bill through status checks, per-draft checks,
 * equal-split sub-bill checks, downstream-bill checks from BOTP tracking and trade-type checks.
 * The private helpers each run one query-based check. Whatever happens, the ids that were locked
 * successfully are appended to the caller's list in a finally block.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.cdm.business.service.LockDraftHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.enums.WriteOffStatusEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Description  票据业务单取消确认及撤销
 */
public class TrdBillCancelDrawValidator extends AbstractTmcBizOppValidator {

    private static final Log logger = LogFactory.getLog(TrdBillCancelDrawValidator.class);
    /**
     * 加锁成功的业务处理单集合，由调用方使用
     */
    private List<String> successLockDraftIdList = new ArrayList(8);
    /**
     * Source bill types of cash payment documents. The refund log scan uses them to find draft-log
     * rows written by cash payments after the refund.
     */
    private Set<String> casPayStr = Stream.of("cas_payapplybill", "cas_paybill").collect(Collectors.toSet());

    /**
     * Extends the parent's field list with every trade-bill field that validate and its helpers
     * read, including the nested draftbill.subbillstartflag. A new field read from the trade bill
     * below should be added here as well.
     */
    @Override
    @SdkDeprecated
    public List<String> getSelector() {
        // The list returned by super is modified in place and then returned, so it must be
        // mutable.
        List<String> selector = super.getSelector();
        selector.add("allocbillentryid");
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("billstatus");
        selector.add("tradetype");
        selector.add("entrys");
        selector.add("draftbill");
        selector.add("ispayinterest");
        selector.add("depositdeduct");
        selector.add("deductamount");
        selector.add("isrepay");
        selector.add("sourcebilltype");
        selector.add("isgenbysplit");
        selector.add("drafttype");
        selector.add("euqaldifferetype");
        selector.add("rptype");
        selector.add("isequalsplit");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("isrepaygen");
        selector.add("isdrawfail");
        selector.add("createtime");
        selector.add("writeoffstatus");
        selector.add("draftbill.subbillstartflag");
        return selector;
    }

    /**
     * Type string passed with the whole batch to TradeBillHelper.lockByBillId when the bills are
     * locked.
     */
    public static final String BILLTYPE = "draw";

    /**
     * The caller's list replaces the field's initial list, so validate writes the locked ids
     * straight into the caller's object. A null argument would make the finally block throw as
     * soon as any lock succeeded.
     */
    public TrdBillCancelDrawValidator(List<String> lockDraftIdList) {
        this.successLockDraftIdList = lockDraftIdList;
    }

    /**
     * Each failing check calls addErrorMessage, and most checks keep running afterwards, so one
     * bill can collect several messages. Only the sub-bill skip, the draw-fail continue and the
     * early branches stop further checks for a bill. Exceptions are logged and rethrown, and the
     * finally block still publishes the locks.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 加锁成功的单据
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
        OperateOption option = this.getOption();
        // Boolean.parseBoolean yields true only for the text "true", ignoring case; the default
        // "false" keeps the flag off. When it is on, the electronic-submission, trade-success
        // status, negative available amount and endorsement status-count checks are skipped.
        boolean isFromRejectRefundGenDelete = Boolean.parseBoolean(option.getVariableValue("rejectRefundGenDelete", "false"));

        try {
            CdmBizResource cdmBizResource = new CdmBizResource();
            boolean isFromCasCancel = false;
            // Only the exact value "y" sets isFromCasCancel, and the default "" leaves it false.
            // The flag is consulted only when a psd_schedulebill downstream bill is judged.
            String cancelbycas = this.getOption().getVariableValue("cancelbycas", "");
            if (null != cancelbycas) {
                if ("y".equals(cancelbycas)) {
                    isFromCasCancel = true;
                }
            }
            logger.info("isFromCasCancel is:" + isFromCasCancel);
            Set<Object> draftIds = new HashSet<>();
            Set<Long> tradeBillIdSet = new HashSet<>(8);
            // key: 汇票id  value:它对应的业务处理单的单号
            Map<Long, Set<String>> draftAllBillIdMap = new HashMap<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            // Collects bill ids, the bill objects for locking, and the draft-to-bill-number index.
            // For example, bills B1 and B2 that both list draft 7 produce 7 -> {B1, B2}; a set of
            // size 2 later rejects both bills. A bill that lists the same draft twice adds its
            // number only once.
            for (ExtendedDataEntity dataDy : dataEntity) {
                DynamicObject data = dataDy.getDataEntity();
                tradeBillIdSet.add(data.getLong("id"));
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TrdBillCancelDrawValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    // getOrDefault followed by put creates the set on the first reference and
                    // reuses it afterwards. LinkedHashSet keeps the bill numbers in batch order.
                    Set<String> billNoSet = draftAllBillIdMap.getOrDefault(draftBillId, new LinkedHashSet<>(5));
                    billNoSet.add(billno);
                    draftAllBillIdMap.put(draftBillId, billNoSet);
                }
            }

            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);

            // Loads the stored draft records once for every draft in the batch. The per-entry loop
            // reads transaction status, available amount, draft status and rptype from these
            // snapshots rather than from the trade bill's own draftbill references.
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7",
                    "id,draftbilltranstatus,availableamount,draftbillstatus,rptype", new QFilter[]{new QFilter("id", "in", draftAllBillIdMap.keySet())});
            for (DynamicObject draftBill : draftBillArr) {
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }


            // The returned map is read under the keys succLockSet and notNeedDealTradeBIllSet, and
            // the results replace the empty initial sets. If locking throws, succLockSet stays
            // empty and the finally block has nothing to publish.
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]), BILLTYPE);
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");

            // 取出所有涉及的汇票id
            Set<Long> billIdSet = draftAllBillIdMap.keySet();
            // key: 业务处理单id_汇票id，value: 等分化生成的子票
            Map<String, DynamicObject> splittradebillidMap = TradeBillHelper.getTradeBillIdAndSubBillMap(billIdSet, tradeBillIdSet);

            // Holds the id of the current bill when an entry's electronic draft is in processing
            // or its available amount is negative. It is declared outside the loop, but the else
            // branch at the end of the bill's iteration clears it, so the next bill starts with an
            // empty set.
            Set<String> needSkpiSet = new HashSet<>(8);
            // Set when an equal-split sub-bill check breaks out of the entry loop. It is reset
            // before continuing to the next bill, so it never carries over between bills.
            boolean isNeedSkip = false;
            // 提前校验关联的出纳付款单能否取消记账
            Map<Long, String> preValiedatePayBillIdMap = preValidatePayBillCancelBook(dataEntity);
            for (ExtendedDataEntity data : dataEntity) {
                DynamicObject tradeBill = data.getDataEntity();
                Long tradeBillId = tradeBill.getLong("id");
                boolean isEqualSplit = tradeBill.getBoolean("isequalsplit");
                boolean isDrawFail = tradeBill.getBoolean("isdrawfail");
                String tradeTypeStr = tradeBill.getString("tradetype");
                // 出纳付款单预校验不通过则报错
                String preCheckError = preValiedatePayBillIdMap.get(tradeBillId);
                if (EmptyUtil.isNoEmpty(preCheckError)) {
                    this.addErrorMessage(data, preCheckError);
                } else if (!(DraftTradeTypeEnum.ENDORSE.getValue().equalsIgnoreCase(tradeTypeStr) ||
                        DraftTradeTypeEnum.DISCOUNT.getValue().equalsIgnoreCase(tradeTypeStr) ||
                        DraftTradeTypeEnum.PLEDGE.getValue().equalsIgnoreCase(tradeTypeStr)) && isDrawFail) {
                    this.addErrorMessage(data, ResManager.loadKDString("该业务类型不支持执行“取消确认失败”。","TradeBillDrawBillValidator_5_1", "tmc-cdm-business", new Object[0]));
                } else {
                    String draftTradeBillId = tradeBill.getString("id");
                    // Bills that TradeBillHelper reported in notNeedDealTradeBIllSet get only this
                    // message and skip every other check.
                    if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
                        this.addErrorMessage(data, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试",
                                "TradeBillDrawBillValidator_5", "tmc-cdm-business", new Object[0]));
                    } else {
                        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                        // 批量操作中多张业务处理单包含同一张票据时报错
                        boolean haveSameDraft = false;
                        for (DynamicObject entry : entrys) {
                            DynamicObject draftbill = entry.getDynamicObject("draftbill");
                            long draftBillId = draftbill.getLong("id");
                            String draftBillno = draftbill.getString("billno");
                            // A set with more than one bill number means another bill in this
                            // batch also references the draft. Each such entry adds its own error
                            // naming the draft, and the remaining checks run only when no entry
                            // shares its draft.
                            if (draftAllBillIdMap.containsKey(draftBillId) && draftAllBillIdMap.get(draftBillId).size() > 1) {
                                haveSameDraft = true;
                                this.addErrorMessage(data, ResManager.loadKDString("业务处理单批量取消完成时不能包含同一张票据（%1$s）。", "TrdBillCancelDrawValidator_17", "tmc-cdm-business", draftBillno));
                            }
                        }

                        if (!haveSameDraft) {
                            boolean elecTag = tradeBill.getBoolean("electag");
                            String tradeBillBillno = tradeBill.getString("billno");
                            // A bill marked as submitted electronically cannot be reverted unless
                            // the operation came from the reject-refund delete path. Only the
                            // message wording depends on isDrawFail.
                            if (!isFromRejectRefundGenDelete && elecTag) {
                                if (!isDrawFail) {
                                    this.addErrorMessage(data, ResManager.loadKDString("未提交的电票才允许取消完成。", "TrdBillCancelDrawValidator_3", "tmc-cdm-business", new Object[0]));
                                } else {
                                    this.addErrorMessage(data, ResManager.loadKDString("“是否提交电票”为否才允许执行“取消确认失败”。", "TradeBillDrawBillValidator_3_1", "tmc-cdm-business", new Object[0]));
                                }
                            }

                            String billStatus = tradeBill.getString("billstatus");
                            // Only billstatus C passes. Any other status adds an error but does
                            // not stop the checks that follow.
                            if (!"C".equals(billStatus)) {
                                if (isDrawFail) {
                                    this.addErrorMessage(data, ResManager.loadKDString("单据状态为已审核才允许执行“取消确认失败”。", "TrdBillCancelDrawValidator_1_1", "tmc-cdm-business", new Object[0]));
                                } else {
                                    this.addErrorMessage(data, ResManager.loadKDString("单据状态为已审核才允许取消完成", "TrdBillCancelDrawValidator_1", "tmc-cdm-business", new Object[0]));
                                }
                            }
                            String writeOffStatus = tradeBill.getString("writeoffstatus");
                            // Any writeoffstatus other than the INIT value blocks. This applies to
                            // both cancel modes.
                            if (!WriteOffStatusEnum.INIT.getValue().equals(writeOffStatus)) {
                                this.addErrorMessage(data, ResManager.loadKDString("已操作过流水核销的业务处理单不允许“取消完成”。","TrdBillCancelDrawValidator_1_2", "tmc-cdm-business", new Object[0]));
                            }
                            // 非出纳生成的背书单据被出纳付款单关联时不允许取消完成
                            if (DraftTradeTypeEnum.ENDORSE.getValue().equalsIgnoreCase(tradeTypeStr) && !isDrawFail) {
                                String souceStr = tradeBill.getString("source");
                                boolean isrepaygen = tradeBill.getBoolean("isrepaygen");
                                Long sourcebillId = tradeBill.getLong("sourcebillid");
                                boolean isFromCasSource = SourceEnum.CAS.getValue().equals(souceStr);
                                // Checks by primary key whether the bill's sourcebillid exists as
                                // a cash pay bill. It counts only together with isrepaygen in the
                                // next line.
                                boolean existsPayBill = QueryServiceHelper.exists(
                                        "cas_paybill", sourcebillId);
                                // 任一条件满足即视为出纳生成
                                boolean isFromCas = isFromCasSource || (isrepaygen && existsPayBill);
                                if (!isFromCas) {
                                    List<Long> idSet = new ArrayList<>();
                                    long drafttradeId = tradeBill.getLong("id");
                                    idSet.add(drafttradeId);
                                    // For an endorse bill not produced by cash, the bill's BOTP
                                    // source map is looked up by entity number. A cas_paybill key
                                    // there blocks completion cancel, and the message names the
                                    // trade bill number.
                                    Map<Long, Map<String, Set<Long>>> botpMapById = TmcBotpHelper.getSourceBillIdMap("cdm_drafttradebill",
                                            idSet, null, null, true);
                                    if (EmptyUtil.isNoEmpty(botpMapById) && botpMapById.size() > 0) {
                                        Map<String, Set<Long>> botpMap = botpMapById.get(drafttradeId);
                                        if (EmptyUtil.isNoEmpty(botpMap) && botpMap.size() > 0) {
                                            // 是否关联出纳付款单
                                            boolean isHasCasBill = botpMap.containsKey("cas_paybill");
                                            if (isHasCasBill) {
                                                this.addErrorMessage(data, String.format(
                                                        ResManager.loadKDString("单据%s已被出纳付款单关联，不允许“取消完成”。",
                                                                "TrdBillCancelDrawValidator_14", "tmc-cdm-business", new Object[0]),
                                                        tradeBillBillno));
                                            }
                                        }
                                    }
                                }
                            }

                            // Cancel completion needs the trade-success transaction status, unless
                            // the operation came from the reject-refund delete path.
                            String draftBillTranStatus = tradeBill.getString("draftbilltranstatus");
                            if (!isFromRejectRefundGenDelete && !DraftTranStatusEnum.SUCCESS.getValue().equals(draftBillTranStatus) && !isDrawFail) {
                                this.addErrorMessage(data, ResManager.loadKDString("票据交易状态为交易成功才允许取消完成", "TrdBillCancelDrawValidator_0", "tmc-cdm-business", new Object[0]));
                            }
                            // Cancel failure needs the failing status instead. The two checks are
                            // independent, and each applies to only one mode.
                            if (!DraftTranStatusEnum.FAILING.getValue().equals(draftBillTranStatus) && isDrawFail) {
                                this.addErrorMessage(data, ResManager.loadKDString("票据交易状态为交易失败才允许执行“取消确认失败”。", "TrdBillCancelDrawValidator_0_1", "tmc-cdm-business", new Object[0]));
                            }
                            DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");

                            Set<Long> draftBillIdSet = new HashSet<>(16);

                            // Per-draft checks on the stored snapshot loaded earlier. Every draft
                            // id is also collected into draftBillIdSet, which the refund,
                            // trusteeship and sub-bill checks reuse later.
                            for (DynamicObject entry : entrys) {
                                DynamicObject draftbill = entry.getDynamicObject("draftbill");
                                long logId = entry.getLong("billlogid");
                                long draftBillId = draftbill.getLong("id");
                                draftBillIdSet.add(draftBillId);
                                String billmedium = drafttype.getString("billmedium");
                                DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                                String draftBillno = draftbill.getString("billno");
                                // Only for billmedium 2 on the bill's draft type: a snapshot
                                // status of HANDLEING adds an error and puts the bill into
                                // needSkpiSet, which suppresses all detailed checks below.
                                if ("2".equals(billmedium)) {
                                    String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                                    boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                                    if (isHandling) {
                                        if (isDrawFail) {
                                            this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能取消失败。", "TradeBillDrawBillValidator_0_1_6", "tmc-cdm-business", new Object[0]), draftBillno));
                                        } else {
                                            this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据%s状态为电票处理中，不能取消完成。", "TradeBillDrawBillValidator_0_1_3", "tmc-cdm-business", new Object[0]), draftBillno));
                                        }
                                        needSkpiSet.add(draftTradeBillId);
                                    }
                                }
                                // A draft that belongs to any bill pool blocks the cancel, in
                                // either mode.
                                if (EmptyUtil.isNoEmpty(draftbill.getDynamicObject("billpool"))) {
                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据%s已加入票据池，不能取消完成。", "TrdBillCancelDrawValidator_16", "tmc-cdm-business", new Object[0]), draftBillno));
                                }
                                // 校验付息交易的票据状态
                                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equalsIgnoreCase(tradeTypeStr)) {
                                    String draftStatusStr = draftBillDy.getString("draftbillstatus");
                                    String rpTypeStr = draftBillDy.getString("rptype");
                                    // For pay-interest bills, a receivable draft (rptype
                                    // receivebill) must be endorsed. Any other rptype must be
                                    // registered.
                                    if ("receivebill".equals(rpTypeStr)) {
                                        if (!"endorsed".equals(draftStatusStr)) {
                                            this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据“%s”不为“已背书”状态，不允许“取消完成”。", "TradeBillDrawBillValidator_0_1_9", "tmc-cdm-business", new Object[0]), draftBillno));
                                        }
                                    } else if (!"registered".equals(draftStatusStr)) {
                                        this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据“%s”不为“已登记”状态，不能“取消完成”。", "TradeBillDrawBillValidator_0_1_8", "tmc-cdm-business", new Object[0]), draftBillno));
                                    }
                                }
                                // 取票据的可用金额，若汇票可用金额已经小于0 则不允许取消完成
                                BigDecimal availableamount = draftBillDy.getBigDecimal("availableamount");
                                // ZERO.compareTo(x) > 0 means x < 0. For example, an available
                                // amount of -100 gives 1, which is an error and flags the bill for
                                // skipping, while 0 passes. The reject-refund delete path bypasses
                                // this check.
                                if (!isFromRejectRefundGenDelete && BigDecimal.ZERO.compareTo(availableamount) > 0) {
                                    if (isDrawFail) {
                                        this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据 %s 可用金额小于0，不能取消失败。", "TradeBillDrawBillValidator_0_1_7", "tmc-cdm-business", new Object[0]), draftBillno));
                                    } else {
                                        this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单对应的票据%s可用金额小于0，不能取消完成。", "TradeBillDrawBillValidator_0_1_2", "tmc-cdm-business", new Object[0]), draftBillno));
                                    }
                                    needSkpiSet.add(draftTradeBillId);
                                }
                            }

                            // The detailed checks below run only when no entry of this bill was
                            // flagged above. Otherwise the else branch at the end clears the set,
                            // and the bill gets no more checks.
                            if (!EmptyUtil.isNoEmpty(needSkpiSet)) {
                                // Re-reads the entry drafts with billno, subbillstartflag,
                                // draftbillstatus and claimnoticebillno. The sub-bill loop
                                // replaces each entry's draftbill with this row, and the split
                                // check later looks parents up by supperbillid.
                                Map<Long, DynamicObject> tradeDraftIdAndDyMap = getTradeDraftMap(entrys);
                                Map<Long, List<DynamicObject>> draftIdAndLogIdColl = new HashMap<>(16);
                                Map<Long, Date> logIdAndCreateMap = new HashMap<>(16);
                                // 详细判断是否可以取消
                                // 退票时查询票据日志
                                if (DraftTradeTypeEnum.REFUND.getValue().equalsIgnoreCase(tradeTypeStr)) {
                                    DynamicObjectCollection allDraftIdLogColl = QueryServiceHelper
                                            .query("cdm_draftbill_log", "id,draftid,createtime,sourcebilltype,oldlogid"
                                                    , new QFilter[]{new QFilter("draftid", "in", draftBillIdSet), new QFilter("deleteflag", "!=", "1")});
                                    // Groups the logs by draft id for the per-entry scan, and maps
                                    // each log id to its createtime so the entry's own billlogid
                                    // can be dated.
                                    draftIdAndLogIdColl = allDraftIdLogColl.stream().collect(Collectors.groupingBy(e1 -> e1.getLong("draftid")));
                                    logIdAndCreateMap = allDraftIdLogColl.stream().collect(Collectors.toMap(e1 -> e1.getLong("id"), e1 -> e1.getDate("createtime")));
                                }

                                boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr);
                                long tradebillId = tradeBill.getLong("id");
                                // Ids of the equal-split sub-bills whose equaltradebillid is this
                                // bill. They are handed to the cash-reference check.
                                List<Long> subDraftIdList = splittradebillidMap.values().stream().filter(e1 -> tradebillId == e1.getLong("equaltradebillid")).map(e1 -> e1.getLong("id")).collect(Collectors.toList());
                                // Set.add returns true only the first time, so the cash-reference
                                // check runs once per bill even when several entries reach it.
                                Set<Long> hasJuadgeQuoteCasTradeBillIdSet = new HashSet<>(16);
                                for (DynamicObject entry : entrys) {
                                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                                    long logId = entry.getLong("billlogid");
                                    long draftBillId = draftbill.getLong("id");
                                    // From here on, draftbill is the getTradeDraftMap row. Its
                                    // draftbillstatus, subbillstartflag and claimnoticebillno feed
                                    // the sub-bill checks.
                                    draftbill = tradeDraftIdAndDyMap.get(draftBillId);
                                    String draftBillno = draftbill.getString("billno");
                                    if (EmptyUtil.isNoEmpty(draftIdAndLogIdColl) && EmptyUtil.isNoEmpty(draftIdAndLogIdColl.get(draftBillId))) {
                                        List<DynamicObject> billLogColl = draftIdAndLogIdColl.get(draftBillId);

                                        // Used only when the draft has more than one log. It picks
                                        // the newest log written by a cash pay apply bill or pay
                                        // bill whose oldlogid is empty or differs from the entry's
                                        // billlogid. For example, an entry log created at 10:00
                                        // and such a log at 11:00 mean the draft was used again
                                        // after the refund.
                                        if (billLogColl.size() > 1) {
                                            DynamicObject maxCreateTimeDy = billLogColl.stream()
                                                    .filter(e1 -> casPayStr.contains(e1.getString("sourcebilltype"))
                                                            && (EmptyUtil.isEmpty(e1.getLong("oldlogid"))
                                                                    || EmptyUtil.isNoEmpty(e1.getLong("oldlogid")) && e1.getLong("oldlogid") != logId))
                                                    .max(Comparator.comparing(e1 -> e1.getDate("createtime"))).orElse(null);
                                            if (null != maxCreateTimeDy) {
                                                Date createtime = maxCreateTimeDy.getDate("createtime");
                                                Date date = logIdAndCreateMap.get(logId);
                                                // A missing createtime on either log skips the
                                                // comparison instead of failing.
                                                if (null != createtime && null != date && createtime.after(date)) {
                                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 在退票后又发生了业务，不能取消完成。", "TradeBillDrawBillValidator_7_4", "tmc-cdm-business", new Object[0]), draftBillno));
                                                }
                                            }
                                        }
                                    }
                                    // 等分化生成的子票，可能为空
                                    long billId = entry.getDynamicObject("draftbill").getLong("id");
                                    // The key tradeBillId_draftId matches the keys of
                                    // splittradebillidMap, so only a sub-bill generated for this
                                    // bill and this draft is found.
                                    String keyStr = tradeBillId + "_" + billId;
                                    DynamicObject subRecBillDy = splittradebillidMap.get(keyStr);
                                    // 等分化拆分生成子票的校验
                                    if (EmptyUtil.isNoEmpty(subRecBillDy) && isEqualSplit) {
                                        if (EmptyUtil.isNoEmpty(subRecBillDy.getDynamicObject("billpool"))) {
                                            this.addErrorMessage(data, ResManager.loadKDString("已选票据 %s 等分化生成的票据已加入票据池，不能取消完成。", "TrdBillCancelDrawValidator_15", "tmc-cdm-business", new Object[]{draftBillno}));
                                        }
                                        BigDecimal lockAmount = subRecBillDy.getBigDecimal("lockedamount");
                                        // Any non-deleted log row for the sub-bill counts as
                                        // activity. With activity, a non-zero lockedamount blocks
                                        // both modes. A zero lockedamount blocks only cancel
                                        // failure.
                                        DynamicObjectCollection hasDeal = QueryServiceHelper.query("cdm_draftbill_log", "id,draftid,updatebizbillid", new QFilter[]{new QFilter("draftid", "=", subRecBillDy.getLong("id")), new QFilter("deleteflag", "!=", "1")});
                                        if (EmptyUtil.isNoEmpty(hasDeal)) {
                                            // Each break leaves the entry loop with isNeedSkip
                                            // set. The bill then skips every check from the
                                            // dispatch check onward, including the downstream
                                            // checks.
                                            if (BigDecimal.ZERO.compareTo(lockAmount) != 0) {
                                                if (isDrawFail) {
                                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消失败。", "TradeBillDrawBillValidator_7_3", "tmc-cdm-business", new Object[0]), draftBillno));
                                                } else {
                                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消完成", "TradeBillDrawBillValidator_7", "tmc-cdm-business", new Object[0]), draftBillno));
                                                }
                                                isNeedSkip = true;
                                                break;
                                            } else {
                                                if (isDrawFail) {
                                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("已选票据%s等分化生成的票据被使用，不能取消失败。", "TradeBillDrawBillValidator_7_6", "tmc-cdm-business", new Object[0]), draftBillno));
                                                    isNeedSkip = true;
                                                    break;
                                                }
                                            }
                                        }
                                        // For endorse bills, a sub-bill already flagged
                                        // ispayinterest blocks directly. Otherwise
                                        // checkIsHavePayInterestTradeBill looks for pay-interest
                                        // or endorse trade bills on it.
                                        if (isEndorse) {
                                            boolean ispayinterest = subRecBillDy.getBoolean("ispayinterest");
                                            if (ispayinterest) {
                                                addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。", "TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
                                            } else {
                                                checkIsHavePayInterestTradeBill(data, subRecBillDy);
                                            }
                                        }
                                        // The sub-bill must end right before the parent's current
                                        // start flag. For example, a sub-bill ending at 500 with
                                        // the parent starting at 501 passes; a parent starting at
                                        // 601 breaks with an error.
                                        long subBillEndFlag = subRecBillDy.getLong("subbillendflag");
                                        long supBillStartFlag = draftbill.getLong("subbillstartflag");
                                        boolean isSerial = subBillEndFlag + 1 == supBillStartFlag;
                                        if (!isSerial) {
                                            if (isDrawFail) {
                                                addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据与原票据区间不连续，不能取消失败。", "TradeBillDrawBillValidator_8_4", "tmc-cdm-business", new Object[0]), draftBillno));
                                            } else {
                                                addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 “%s”的等分化生成的票据与原票据区间不连续，不能“取消完成”。",
                                                        "TradeBillDrawBillValidator_8", "tmc-cdm-business", new Object[0]), draftBillno));
                                            }
                                            isNeedSkip = true;
                                            break;
                                        }
                                        // The parent draft's status, from the re-read row, must be
                                        // registered after the split. Otherwise the bill is
                                        // skipped.
                                        String draftbillstatus = draftbill.getString("draftbillstatus");
                                        if (!DraftBillStatusEnum.REGISTERED.getValue().equals(draftbillstatus)) {
                                            if (isDrawFail) {
                                                addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化拆分后单据状态不是已登记，不能取消失败。",
                                                        "TradeBillDrawBillValidator_9_1", "tmc-cdm-business", new Object[0]), draftBillno));
                                            } else {
                                                addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化拆分后单据状态不是已登记，不能取消完成",
                                                        "TradeBillDrawBillValidator_9", "tmc-cdm-business", new Object[0]), draftBillno));
                                            }
                                            isNeedSkip = true;
                                            break;
                                        }
                                        // For a receivable sub-bill, a claimnoticebillno that
                                        // differs from the parent's blocks. This error does not
                                        // break the loop.
                                        String rptype = subRecBillDy.getString("rptype");
                                        if ("receivebill".equals(rptype)) {
                                            String claimnoticebillnoSub = subRecBillDy.getString("claimnoticebillno");
                                            String claimnoticebillnoSup = draftbill.getString("claimnoticebillno");
                                            if (!claimnoticebillnoSub.equals(claimnoticebillnoSup)) {
                                                this.addErrorMessage(data, String.format(ResManager.loadKDString("已选票据“%s”的等分化拆分后单据已经操作通知认领，不能“取消完成”。",
                                                        "TradeBillDrawBillValidator_9_2", "tmc-cdm-business", new Object[0]), draftBillno));
                                            }
                                        }
                                        // Billsplit trades and cancel failure also require the
                                        // sub-bill itself to be registered. Only then is the cash
                                        // reference checked, using every sub-bill of this bill.
                                        if (DraftTradeTypeEnum.BILLSPLIT.getValue().equalsIgnoreCase(tradeTypeStr) || isDrawFail) {
                                            String subDraftbillstatus = subRecBillDy.getString("draftbillstatus");
                                            String subBillno = subRecBillDy.getString("billno");
                                            if (!DraftBillStatusEnum.REGISTERED.getValue().equals(subDraftbillstatus)) {
                                                addErrorMessage(data, String.format(ResManager.loadKDString("等分化拆分后的子票“%s”的单据状态不为“已登记”，不能“取消完成”。",
                                                        "TrdBillCancelDrawValidator_12", "tmc-cdm-business", new Object[0]), subBillno));
                                                isNeedSkip = true;
                                                break;
                                            }
                                            // 每张单据只校验一次子票是否被出纳单据引用
                                            if (hasJuadgeQuoteCasTradeBillIdSet.add(tradeBillId)) {
                                                // A non-empty result is the text of the cash
                                                // document that uses a sub-bill, and it is inserted
                                                // into the message. The company and this bill's id
                                                // are passed along with the sub-bill ids.
                                                String quoteByCasStr = LockDraftHelper.draftIsQuoteCasBill(subDraftIdList, tradeBill.getDynamicObject("company").getLong("id"), tradeBillId);
                                                if (EmptyUtil.isNoEmpty(quoteByCasStr)) {
                                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("拆分后的子票被“ %s”使用，不能“取消完成”。",
                                                            "TrdBillCancelDrawValidator_12_1", "tmc-cdm-business", new Object[0]), quoteByCasStr));
                                                    isNeedSkip = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // 子票校验不通过时跳过该单据的后续校验
                                if (isNeedSkip) {
                                    // Resetting here keeps the skip from leaking into the next
                                    // bill of the batch.
                                    isNeedSkip = false;
                                    logger.info("will skip this tradebill{}", tradeBillBillno);
                                    continue;
                                }

                                // An endorsement created by draft dispatch, that is one with a
                                // non-empty allocbillentryid, cannot be reverted in either mode.
                                // The completion message comes from CdmBizResource.
                                Long draftEntryId = tradeBill.getLong("allocbillentryid");
                                String tradeType = tradeBill.getString("tradetype");
                                // 票据调度产生的背书不允许取消
                                if (EmptyUtil.isNoEmpty(draftEntryId) && DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
                                    if (isDrawFail) {
                                        this.addErrorMessage(data, ResManager.loadKDString("票据调度产生的背书交易不能取消失败。",
                                                "TrdBillCancelDrawValidator_13", "tmc-cdm-business", new Object[0]));
                                    } else {
                                        this.addErrorMessage(data, cdmBizResource.getCancelTraDraftAllocationCheck());
                                    }
                                }

                                boolean isReFund = DraftTradeTypeEnum.REFUND.getValue().equals(tradeType);
                                boolean isSplit = DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType);
                                boolean isPayInterest = DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType);
                                boolean isRedeem = DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType);
                                boolean isPayOff = DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType);
                                boolean isRetrieve = DraftTradeTypeEnum.RETRIEVE.getValue().equals(tradeType);
                                boolean isDeductPosit = tradeBill.getBoolean("depositdeduct");
                                // Each entry whose draft is not flagged ispayinterest gets the
                                // helper check. The first flagged entry adds an error and stops
                                // the loop, so later entries are not inspected.
                                if (isEndorse) {
                                    // 背书票据已买方付息时阻断
                                    DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
                                    for (DynamicObject endorseEntry : endorseEntryColl) {
                                        DynamicObject entryDy = endorseEntry.getDynamicObject("draftbill");
                                        if (!entryDy.getBoolean("ispayinterest")) {
                                            this.checkIsHavePayInterestTradeBill(data, entryDy);
                                        } else {
                                            if (isDrawFail) {
                                                addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消失败。", "TrdBillCancelDrawValidator_2_2", "tmc-cdm-business", new Object[0]));
                                            } else {
                                                addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。", "TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
                                            }
                                            break;
                                        }
                                    }
                                    // Skipped on the reject-refund delete path. The drafts must be
                                    // endorsed for completion cancel and registered for cancel
                                    // failure.
                                    if (!isFromRejectRefundGenDelete) {
                                        Set<Long> billdSet = new HashSet<>(16);
                                        String draftStatusStr = "endorsed";
                                        if (isDrawFail) {
                                            draftStatusStr = "registered";
                                        }
                                        // The count covers distinct drafts in the expected state,
                                        // with split entries replaced by their sub-bills. For
                                        // example, three entries with two endorsed drafts give 2 ≠
                                        // 3, which is an error.
                                        int endorsedCount = getDraftBillStatus(endorseEntryColl, draftStatusStr, billdSet);
                                        if (endorsedCount != endorseEntryColl.size()) {
                                            this.addErrorMessage(data,
                                                    ResManager.loadKDString("票据状态不正确，不能取消完成。", "TrdBillCancelDrawValidator_9_1",
                                                            "tmc-cdm-business", new Object[0]));
                                        }
                                    }
                                }
                                // Refund and retrieve bills need every referenced draft that
                                // exists as a receivable bill to be registered. A single
                                // non-registered match blocks.
                                if (isReFund || isRetrieve) {
                                    DynamicObjectCollection endorseEntryColl = tradeBill.getDynamicObjectCollection("entrys");
                                    Set<Long> draftIdSet = endorseEntryColl.stream().map(e1 -> e1.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                                    DynamicObjectCollection recBillSet = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{new QFilter("id", "in", draftIdSet),
                                            new QFilter("draftbillstatus", "!=", "registered")});
                                    if (EmptyUtil.isNoEmpty(recBillSet)) {
                                        this.addErrorMessage(data, ResManager.loadKDString("所选票据不是已登记状态，不能取消完成。", "TrdBillCancelDrawValidator_2_6_1", "tmc-cdm-business", new Object[0]));
                                    }
                                }
                                // For a plain split, the first entry's draft must be in splited
                                // status. Equal-split bills skip this check.
                                if (isSplit) {
                                    DynamicObjectCollection entryColl = tradeBill.getDynamicObjectCollection("entrys");
                                    if (EmptyUtil.isNoEmpty(entryColl)) {
                                        DynamicObject entry = entryColl.get(0);
                                        String draftBillStatus = entry.getDynamicObject("draftbill").getString("draftbillstatus");
                                        if (!"splited".equals(draftBillStatus) && !isEqualSplit) {
                                            this.addErrorMessage(data, ResManager.loadKDString("被拆分的票据状态不是已拆分，不能取消完成", "TrdBillCancelDrawValidator_2", "tmc-cdm-business", new Object[0]));
                                        }
                                    }
                                }
                                String rpType = tradeBill.getString("rptype");
                                // Maps draft id to the entry's billamt. Collectors.toMap throws on
                                // a duplicate key, so each draft may appear in only one entry.
                                Map<Long, BigDecimal> draftIdAndTranAmountMap = entrys.stream().collect(Collectors
                                        .toMap(e1 -> e1.getDynamicObject("draftbill").getLong("id"), e1 -> e1.getBigDecimal("billamt")));
                                Set<Long> draftbillIds = draftIdAndTranAmountMap.keySet();
                                // Receivable bills compare each draft's face amount with its
                                // available amount. An amount smaller than the available amount,
                                // such as 100 against 120, blocks.
                                if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rpType)) {
                                    if (EmptyUtil.isNoEmpty(draftbillIds)) {
                                        DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill",
                                                "id,amount,availableamount,draftbillstatus",
                                                new QFilter[]{new QFilter("id", "in", draftbillIds.toArray(new Long[0]))});
                                        if (EmptyUtil.isNoEmpty(receivebills)) {
                                            for (DynamicObject receivebill : receivebills) {
                                                BigDecimal amount = receivebill.getBigDecimal("amount");
                                                BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
                                                logger.info("amount:" + amount + ",availableamount:" + availableamount);
                                                // Null amounts skip the comparison.
                                                if (amount != null && availableamount != null && amount.compareTo(availableamount) < 0) {
                                                    if (isDrawFail) {
                                                        this.addErrorMessage(data, ResManager.loadKDString("业务处理单据内的票据已经被使用，不能执行“取消确认失败”。",
                                                                "TrdBillCancelDrawValidator_10_1",
                                                                "tmc-cdm-business", new Object[0]));
                                                    } else {
                                                        this.addErrorMessage(data, ResManager.loadKDString("业务处理单据内的票据已经被使用，不能取消完成",
                                                                "TrdBillCancelDrawValidator_10",
                                                                "tmc-cdm-business", new Object[0]));
                                                    }

                                                }
                                            }
                                        }
                                    }
                                    // 再判断等分化生成的票据是否被使用
                                    DynamicObject[] receivebills = TmcDataServiceHelper.load("cdm_receivablebill",
                                            "id,amount,availableamount,draftbillstatus",
                                            new QFilter[]{new QFilter("equaltradebillid", "=", tradeBill.getLong("id"))});
                                    // The receivable bills loaded here are the sub-bills generated
                                    // from this bill through equaltradebillid. Any whose amount
                                    // differs from its available amount, such as 50 against 30,
                                    // counts as used.
                                    if (EmptyUtil.isNoEmpty(receivebills)) {
                                        for (DynamicObject receivebill : receivebills) {
                                            BigDecimal amount = receivebill.getBigDecimal("amount");
                                            BigDecimal availableamount = receivebill.getBigDecimal("availableamount");
                                            logger.info("sub amount:" + amount + ",availableamount:" + availableamount);
                                            // Cancel failure always blocks. Completion cancel
                                            // blocks only when the sub-bill is not itself one of
                                            // the entry drafts.
                                            if (amount != null && availableamount != null && amount.compareTo(availableamount) != 0) {
                                                if (isDrawFail) {
                                                    this.addErrorMessage(data, ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能“取消确认失败”。",
                                                            "TrdBillCancelDrawValidator_11_1", "tmc-cdm-business", new Object[0]));
                                                } else {
                                                    if (!draftBillIdSet.contains(receivebill.getLong("id"))) {
                                                        this.addErrorMessage(data, ResManager.loadKDString("业务处理单据内的被拆分票据已经被使用，不能取消完成",
                                                                "TrdBillCancelDrawValidator_11", "tmc-cdm-business", new Object[0]));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Payable drafts are checked against the entry's transaction
                                    // amount instead of the face amount.
                                    if (EmptyUtil.isNoEmpty(draftbillIds)) {
                                        DynamicObjectCollection paybills = QueryServiceHelper.query("cdm_payablebill", "id,amount,billno,availableamount",
                                                new QFilter[]{new QFilter("id", "in", draftbillIds.toArray(new Long[0]))});
                                        if (EmptyUtil.isNoEmpty(paybills)) {
                                            for (DynamicObject paybill : paybills) {
                                                BigDecimal availableamount = paybill.getBigDecimal("availableamount");
                                                BigDecimal transAmount = draftIdAndTranAmountMap.get(paybill.getLong("id"));
                                                logger.info("sub availableamount:" + availableamount + ",transAmount :" + transAmount);
                                                // Available amount minus billamt must not be
                                                // negative. For example, 80 available against an
                                                // entry amount of 100 gives -20, which blocks.
                                                boolean isUnAvaiable = availableamount.subtract(transAmount).compareTo(BigDecimal.ZERO) < 0;
                                                if (isUnAvaiable) {
                                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("业务处理单据内的被拆分票据 %s 已经被使用，不能取消完成。",
                                                            "TrdBillCancelDrawValidator_11_2", "tmc-cdm-business", new Object[0]), paybill.getString("billno")));
                                                }
                                            }
                                        }
                                    }
                                }

                                // Returns the downstream bills of this trade bill, keyed by entity
                                // number. Every check that follows this line reads them.
                                Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper
                                        .findTargetBills(
                                                "cdm_drafttradebill",
                                                new Long[]{tradeBill.getLong("id")});
                                // 存在下游单据时校验下游单据状态
                                if (!EmptyUtil.isEmpty(botpMap) && botpMap.size() > 0) {
                                    // Apart from splits, any downstream receivable bill whose
                                    // billstatus is not 'A' blocks. The filter value is a char
                                    // literal, not a String.
                                    if (!isSplit) {
                                        // 拆分的不需要下游
                                        HashSet<Long> ids = new HashSet(10);
                                        HashSet<Long> pkValues = (HashSet) botpMap.get("cdm_receivablebill");
                                        if (null != pkValues && pkValues.size() > 0) {
                                            ids.addAll(pkValues);
                                        }
                                        if (null != ids && ids.size() > 0) {
                                            QFilter qFilterId = new QFilter("id", "in", ids);
                                            QFilter qFilterBillStatus = new QFilter("billstatus", "!=", 'A');
                                            boolean exists = QueryServiceHelper.exists("cdm_receivablebill", new QFilter[]{qFilterId, qFilterBillStatus});
                                            if (exists) {
                                                if (isDrawFail) {
                                                    this.addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游应收票据，不能执行“取消确认失败”。",
                                                            "TrdBillCancelDrawValidator_9_2", "tmc-cdm-business", new Object[0]));
                                                } else {
                                                    this.addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游应收票据不能取消完成",
                                                            "TrdBillCancelDrawValidator_9", "tmc-cdm-business", new Object[0]));
                                                }
                                            }

                                        }
                                    }
                                    // Walks the downstream entity types in the map's iteration
                                    // order. Entities skipped by continue do not count, so the
                                    // break ends the loop after the first entity that reaches the
                                    // status checks.
                                    for (Map.Entry<String, HashSet<Long>> entry : botpMap.entrySet()) {
                                        String entityNumber = entry.getKey();
                                        HashSet<Long> targetBillIds = entry.getValue();
                                        // Downstream bills in SAVE status are excluded, so only
                                        // bills beyond that status can block.
                                        DynamicObjectCollection targetBills = QueryServiceHelper.query(entityNumber, "billno,billstatus",
                                                new QFilter[]{new QFilter("id", "in", targetBillIds),
                                                        new QFilter("billstatus", "!=", BillStatusEnum.SAVE.getValue())});
                                        if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr) && "gm_pledgebill".equals(entityNumber)
                                                && EmptyUtil.isNoEmpty(targetBills)) {
                                            if (isDrawFail) {
                                                this.addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。", "TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
                                            } else {
                                                this.addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                                            }
                                        }
                                        // 撤销允许退票下游付款单状态为暂存
                                        if (isReFund && "cas_paybill".equals(entityNumber)) {
                                            if (EmptyUtil.isEmpty(targetBills)) {
                                                continue;
                                            }
                                        }
                                        // 放开流水类关联单据校验
                                        if (EmptyUtil.isEmpty(targetBills) || "cas_bankjournal".equals(entityNumber) || isSplit
                                                || isPayInterest || (isDeductPosit && isPayOff) || isRedeem) {
                                            continue;
                                        }
                                        // A downstream cash pay bill blocks unless all its
                                        // effective rows have billstatus G. The numbers of the
                                        // blocking bills are logged.
                                        if ("cas_paybill".equals(entityNumber)) {
                                            List<DynamicObject> billstatusList = targetBills.stream()
                                                    .filter(e -> !"G".equals(e.getString("billstatus"))).collect(Collectors.toList());
                                            if (EmptyUtil.isNoEmpty(billstatusList)) {
                                                Set<String> billno = billstatusList.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
                                                logger.info("billno is:" + SerializationUtils.toJsonString(billno));
                                                if (isDrawFail) {
                                                    this.addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。", "TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
                                                } else {
                                                    this.addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                                                }
                                            }
                                        } else {
                                            logger.info("entityNumber is:" + entityNumber + "id:" + SerializationUtils.toJsonString(targetBillIds));
                                            // 下游业务处理单全部作废时不阻断
                                            boolean isDiscard = isAllDiscardBill(entityNumber, targetBills);
                                            // 出纳发起取消时不校验下游付款排程单
                                            if (!(isFromCasCancel && "psd_schedulebill".equals(entityNumber)) && !isDiscard) {
                                                if (isDrawFail) {
                                                    this.addErrorMessage(data, ResManager.loadKDString("存在有效的下游单据，不允许取消失败。", "TrdBillCancelDrawValidator_9_3", "tmc-cdm-business", new Object[0]));
                                                } else {
                                                    this.addErrorMessage(data, cdmBizResource.getCancelTipExistTargetBill());
                                                }
                                            }
                                        }
                                        // 只校验首个需要校验的下游单据类型
                                        break;
                                    }
                                    // For splits, the downstream receivable and payable ids are
                                    // the sub-bills produced by the split. They are all loaded
                                    // from cdm_receivablebill and checked one by one.
                                    if (isSplit) {
                                        // 需要判断这些拆分后的票据是否有被某个下游单据锁定的情况 如果被锁定了则阻断
                                        // 首先判断下游票据集合
                                        List<Long> splitSubBills = new ArrayList<>(8);
                                        HashSet<Long> recBillIds = (HashSet<Long>) botpMap.get("cdm_receivablebill");
                                        HashSet<Long> payBillIds = (HashSet<Long>) botpMap.get("cdm_payablebill");
                                        if (EmptyUtil.isNoEmpty(recBillIds)) {
                                            splitSubBills.addAll(recBillIds);
                                        }
                                        if (EmptyUtil.isNoEmpty(payBillIds)) {
                                            splitSubBills.addAll(payBillIds);
                                        }
                                        // 加载拆分后的子票
                                        DynamicObject[] splitTargetBills = TmcDataServiceHelper.load("cdm_receivablebill",
                                                "billno,rptype,billpool,locksourcebilltype,locksourcebillid,draftbillstatus," +
                                                        "lockedamount,claimnoticebillno,supperbillid",
                                                new QFilter[]{new QFilter("id", "in", splitSubBills)});
                                        // The sub-bill checks run only when the load returns rows.
                                        // The other-trade-bill occupancy query at the end also
                                        // depends on this.
                                        if (EmptyUtil.isNoEmpty(splitTargetBills)) {
                                            // 判断拆分后的票据是否有收付在途
                                            if (!isEqualSplit) {
                                                // Non-equal splits check every downstream sub-bill
                                                // for a cash reference before the per-sub-bill
                                                // checks.
                                                String quoteByCasStr = LockDraftHelper.draftIsQuoteCasBill(splitSubBills, tradeBill.getDynamicObject("company").getLong("id"), tradebillId);
                                                if (EmptyUtil.isNoEmpty(quoteByCasStr)) {
                                                    this.addErrorMessage(data, String.format(ResManager.loadKDString("拆分后的子票被“ %s”使用，不能“取消完成”。",
                                                            "TrdBillCancelDrawValidator_12_1", "tmc-cdm-business", new Object[0]), quoteByCasStr));
                                                    continue;
                                                }
                                            }

                                            // Each sub-bill is checked for a lock amount, a
                                            // registered status, the locking document type,
                                            // bill-pool membership and, for plain splits, its
                                            // claim-notice number against the parent.
                                            for (DynamicObject targetBill : splitTargetBills) {
                                                String draftbillstatus = targetBill.getString("draftbillstatus");
                                                BigDecimal lockedAmount = targetBill.getBigDecimal("lockedamount");
                                                String draftBillno = targetBill.getString("billno");
                                                // A non-empty, non-zero lockedamount blocks with the
                                                // equal-split lock message.
                                                if (EmptyUtil.isNoEmpty(lockedAmount)) {
                                                    if (BigDecimal.ZERO.compareTo(lockedAmount) != 0) {
                                                        this.addErrorMessage(data, String.format(ResManager.loadKDString("已选票据 %s 等分化生成的票据被锁定，不能取消完成",
                                                                "TradeBillDrawBillValidator_7", "tmc-cdm-business", new Object[0]), draftBillno));
                                                    }
                                                }
                                                // 子票须为已登记状态
                                                if (!"registered".equals(draftbillstatus)) {
                                                    // 等分化的情况下需要核对状态
                                                    boolean isgenbysplit = tradeBill.getBoolean("isgenbysplit");
                                                    // A status other than registered is still accepted
                                                    // when the trade bill is isgenbysplit and the status
                                                    // equals DraftHelper.tradeTypeStatus of
                                                    // euqaldifferetype. Any other status blocks.
                                                    String euqaldifferetype = tradeBill.getString("euqaldifferetype");
                                                    String tradeTypeStatus = DraftHelper.tradeTypeStatus(euqaldifferetype);
                                                    boolean isEqualStatus = draftbillstatus.equals(tradeTypeStatus);
                                                    if (!isgenbysplit || !isEqualStatus) {
                                                        this.addErrorMessage(data, ResManager.loadKDString(
                                                                "拆分后的票据状态不是已登记，不能取消完成", "TrdBillCancelDrawValidator_4", "tmc-cdm-business", new Object[0]));
                                                    }
                                                }
                                                // The lock source type picks the message: any cas_
                                                // prefix, a trade bill or a payment schedule. An
                                                // empty value adds nothing.
                                                String lockBillTypeStr = targetBill.getString("locksourcebilltype");
                                                if (EmptyUtil.isNoEmpty(lockBillTypeStr)) {
                                                    if (lockBillTypeStr.startsWith("cas_")) {
                                                        this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被出纳单据使用，不能取消完成",
                                                                "TrdBillCancelDrawValidator_5", "tmc-cdm-business", new Object[0]));
                                                    }
                                                    if (lockBillTypeStr.equals("cdm_drafttradebill")) {
                                                        this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被票据业务处理单据使用，不能取消完成",
                                                                "TrdBillCancelDrawValidator_6", "tmc-cdm-business", new Object[0]));
                                                    }
                                                    if (lockBillTypeStr.equals("psd_schedulebill")) {
                                                        this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已被付款排程单据使用，不能取消完成",
                                                                "TrdBillCancelDrawValidator_8", "tmc-cdm-business", new Object[0]));
                                                    }
                                                }
                                                // 是否加入票据池
                                                if ("receivebill".equals(targetBill.getString("rptype"))) {
                                                    // Only receivable sub-bills are checked for a bill
                                                    // pool.
                                                    if (EmptyUtil.isNoEmpty(targetBill.getString("billpool"))) {
                                                        this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已加入票据池，不能取消完成",
                                                                "TrdBillCancelDrawValidator_7", "tmc-cdm-business", new Object[0]));
                                                    }
                                                }
                                                // For plain splits, the parent is found through
                                                // supperbillid in the getTradeDraftMap rows, so the
                                                // parent must be one of this bill's entry drafts.
                                                if (!isEqualSplit) {
                                                    long supperbillid = targetBill.getLong("supperbillid");
                                                    DynamicObject supperDy = tradeDraftIdAndDyMap.get(supperbillid);
                                                    String claimnoticebillnoSup = supperDy.getString("claimnoticebillno");
                                                    String claimnoticebillnoSub = targetBill.getString("claimnoticebillno");
                                                    if (!claimnoticebillnoSub.equals(claimnoticebillnoSup)) {
                                                        this.addErrorMessage(data, String.format(ResManager.loadKDString("已选票据“%s”的等分化拆分后单据已经操作通知认领，不能“取消完成”。",
                                                                "TradeBillDrawBillValidator_9_2", "tmc-cdm-business", new Object[0]), draftBillno));
                                                    }
                                                }
                                            }

                                            // 需要再次排除当前单据的情况保证没有其他单据占用
                                            DynamicObject[] occOtherDedalBills = TmcDataServiceHelper.load("cdm_drafttradebill",
                                                    "billno,tradetype",
                                                    new QFilter[]{new QFilter("entrys.draftbill", "in", splitSubBills.toArray(new Object[0])),
                                                            new QFilter("id", "not in", tradeBill.getPkValue())});
                                            // Any other trade bill, in any status, whose entries
                                            // reference a sub-bill means the sub-bills have new
                                            // business. This adds the common-module message.
                                            if (!EmptyUtil.isEmpty(occOtherDedalBills)) {
                                                this.addErrorMessage(data, ResManager.loadKDString("拆分后的票据已发生新业务，不允许反审核。", "CdmBizResource_35_1", "tmc-cdm-common", new Object[0]));
                                            }
                                        }
                                    }
                                }

                                // 需要判断下当前单据相关的汇票是否被未审核未作废的其他业务使用到，如果是则提示
                                DynamicObject[] occDraftsBills = TmcDataServiceHelper.load("cdm_drafttradebill",
                                        "billno",
                                        new QFilter[]{new QFilter("entrys.draftbill", "in", draftBillIdSet.toArray(new Object[0])),
                                                new QFilter("id", "not in",
                                                        tradeBill.getPkValue()),
                                                new QFilter("billstatus", "not in", new String[]{"C", "S"})});

                                if (!EmptyUtil.isEmpty(occDraftsBills)) {
                                    if (isDrawFail) {
                                        this.addErrorMessage(data, ResManager.loadKDString("票据已发生新业务，不允许执行“取消确认失败”。", "TrdBillCancelDrawValidator_8_2", "tmc-cdm-business", new Object[0]));
                                    } else {
                                        this.addErrorMessage(data, cdmBizResource.getTipNewBizHappen());
                                    }
                                }
                                // A deposit-deducted payoff is blocked by a downstream surety
                                // release bill whose billstatus is not A.
                                if (isPayOff && isDeductPosit) {
                                    HashSet<Long> fbd_suretyreleasebill = botpMap.get("fbd_suretyreleasebill");
                                    if (EmptyUtil.isNoEmpty(fbd_suretyreleasebill)) {
                                        QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
                                        QFilter qFilterId = new QFilter("id", "in", fbd_suretyreleasebill);
                                        boolean exists = QueryServiceHelper.exists("fbd_suretyreleasebill", new QFilter[]{qFilterStatus, qFilterId});
                                        if (exists) {
                                            this.addErrorMessage(data, ResManager.loadKDString("存在下游单据不能取消完成", "TrdBillCancelDrawValidator_7_1", "tmc-cdm-business", new Object[0]));
                                        }
                                    }
                                }

                                // Trusteeship cancel needs every entry draft found in
                                // cdm_receivablebill to still be collocated. Only when that holds
                                // are later retrieve bills searched.
                                if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeTypeStr)) {
                                    DynamicObjectCollection recBillSet = QueryServiceHelper.query("cdm_receivablebill", "id", new QFilter[]{new QFilter("id", "in", draftBillIdSet),
                                            new QFilter("draftbillstatus", "!=", "collocated")});
                                    if (EmptyUtil.isNoEmpty(recBillSet)) {
                                        this.addErrorMessage(data, ResManager.loadKDString("选票据不是已托管状态，不能取消完成。", "TrdBillCancelDrawValidator_2_5", "tmc-cdm-business", new Object[0]));
                                    } else {
                                        // Finds retrieve trade bills created after this one that
                                        // reference the same drafts.
                                        DynamicObjectCollection retrieveColl = this.getReleatedTradeBill(tradeBill, draftBillIdSet, "retrieve");
                                        if (EmptyUtil.isNoEmpty(retrieveColl)) {
                                            this.addErrorMessage(data, ResManager.loadKDString("所选票据存在后续的托管取回业务处理单，不能取消完成。", "TrdBillCancelDrawValidator_2_6", "tmc-cdm-business", new Object[0]));
                                        }
                                    }
                                }

                                // Discount and collect bills are blocked by a downstream
                                // cas_recbill whose status is not A, with wording chosen by
                                // isDrawFail.
                                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr) ||
                                        DraftTradeTypeEnum.COLLECT.getValue().equals(tradeTypeStr)) {
                                    HashSet<Long> cas_recbillIdSet = botpMap.get("cas_recbill");
                                    if (EmptyUtil.isNoEmpty(cas_recbillIdSet) && cas_recbillIdSet.size() > 0) {
                                        // 需要校验下游收款单的单据状态不为暂存态
                                        QFilter qFilterStatus = new QFilter("billstatus", "!=", "A");
                                        QFilter qFilterId = new QFilter("id", "in", cas_recbillIdSet);
                                        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cas_recbill", "billstatus", new QFilter[]{qFilterStatus, qFilterId});
                                        if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                                            if (isDrawFail) {
                                                this.addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游收款处理，不能取消失败。", "TrdBillCancelDrawValidator_7_3", "tmc-cdm-business", new Object[0]));
                                            } else {
                                                this.addErrorMessage(data, ResManager.loadKDString("存在非暂存的下游收款处理，不能取消完成。", "TrdBillCancelDrawValidator_7_2", "tmc-cdm-business", new Object[0]));
                                            }
                                        }
                                    }
                                }

                                // billdSet is filled by getDraftBillStatus and reused by the later
                                // rlspledge search, so that search also covers split sub-bills.
                                boolean isPledge = DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeBill.getString("tradetype"));
                                Set<Long> billdSet = new HashSet<>(8);
                                // 质押登记取消完成时的校验(所有分录对应的票据)
                                if (isPledge) {
                                    String draftStatusStr = "pledged";
                                    if (isDrawFail) {
                                        draftStatusStr = "registered";
                                    }
                                    // Pledge drafts must all be pledged for completion cancel, or
                                    // registered for cancel failure. For example, two entries with
                                    // one matching draft give 1 ≠ 2, which is an error.
                                    int rlspledgeCount = getDraftBillStatus(entrys, draftStatusStr, billdSet);
                                    if (rlspledgeCount != entrys.size()) {
                                        this.addErrorMessage(data, ResManager.loadKDString("票据状态不正确，不能取消完成。", "TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
                                    }

                                }

                                // 取消确认失败无需校验以下单据依赖关系
                                if (isDrawFail) {
                                    continue;
                                }
                                // 校验重复票据
                                checkSameDraftBillNo(data);

                                boolean isRlspledge = DraftTradeTypeEnum.RLSPLEDGE.getValue().equals(tradeBill.getString("tradetype"));
                                // For rlspledge bills, the count uses the draftbillstatus of each
                                // entry's draftbill object, and every entry must be registered.
                                if (isRlspledge) {
                                    long registerCount = entrys.stream().filter(o1 -> DraftBillStatusEnum.REGISTERED.getValue().equals(o1.getDynamicObject("draftbill").getString("draftbillstatus"))).count();
                                    if (registerCount != entrys.size()) {
                                        this.addErrorMessage(data, ResManager.loadKDString("票据状态不正确，不能取消完成。", "TrdBillCancelDrawValidator_9_1", "tmc-cdm-business", new Object[0]));
                                    }
                                }
                                // 质押登记的票据存在后续的解除质押业务处理单则阻断
                                if (isPledge) {
                                    // Pledge bills are blocked when a later rlspledge trade bill,
                                    // not in status S, references any of the drafts collected in
                                    // billdSet.
                                    DynamicObjectCollection pledgebillArr = getReleatedTradeBill(tradeBill, billdSet, "rlspledge");
                                    if (EmptyUtil.isNoEmpty(pledgebillArr)) {
                                        this.addErrorMessage(data, ResManager.loadKDString("所选票据存在后续的质押解除业务处理单，不能取消完成。", "TrdBillCancelDrawValidator_2_4", "tmc-cdm-business", new Object[0]));
                                    }
                                }
                            } else {
                                // 跳过当前单据后清空，以免影响后续单据
                                needSkpiSet.clear();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged after logging, so the operation still fails, and
            // the finally block runs first.
            logger.error("TradeBillDrawBillValidator has error", e);
            throw e;
        } finally {
            // 记录加锁成功的单据
            if (EmptyUtil.isNoEmpty(succLockSet)) {
                logger.info("will add succLockSet");
                // The ids are added whether validation passed, failed or threw, so the caller
                // always receives every lock taken for this batch.
                successLockDraftIdList.addAll(succLockSet);
            }
        }
    }

    /**
     * Selects payoff bills whose company has the ispushpay parameter on, that come from cash
     * according to checkFromCas, and whose draft type settles as PROMISSORY. It then dry-runs
     * manualcancelbook on their source cash pay bills and returns each failure message keyed by
     * trade bill id. An empty map means nothing blocks.
     */
    private Map<Long, String> preValidatePayBillCancelBook(ExtendedDataEntity[] dataEntitys) {
        Map<Long, String> checkResult = new HashMap<>(16);
        // Key: payBillId
        Map<Long, Long> payBillTradeBillIdMap = new HashMap<>(16);
        // 存放需要校验的业务处理单
        List<DynamicObject> deleteCasBankJournalIdList = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            String tradeType = data.getString("tradetype");
            if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
                DynamicObject company = data.getDynamicObject("company");
                // company is null-checked before the parameter lookup. Bills without a company are
                // not pre-validated.
                if (company != null && DraftHelper.getCdmParameterBoolean(company.getLong("id"), "ispushpay")
                        && checkFromCas(data)) {
                    String settlementtype = data.getDynamicObject("drafttype").getString("settlementtype");
                    if (StringUtils.equals(SettleMentTypeEnum.PROMISSORY.getValue(), settlementtype)) {
                        deleteCasBankJournalIdList.add(data);
                    }
                }
            }
        }
        if (!CollectionUtils.isEmpty(deleteCasBankJournalIdList)) {
            Set<Long> payBillSet = new HashSet<>(16);
            for (DynamicObject bill : deleteCasBankJournalIdList) {
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
                if (entrys == null || entrys.size() == 0) {
                    continue;
                }
                for (DynamicObject entry : entrys) {
                    DynamicObject draftBill = entry.getDynamicObject("draftbill");
                    String source = draftBill.getString("source");
                    // Only entry drafts whose source is cas, ignoring case, contribute their
                    // sourcebillid as a pay bill id.
                    if ("cas".equalsIgnoreCase(source)) {
                        long sourceBillid = draftBill.getLong("sourcebillid");
                        payBillSet.add(sourceBillid);
                        // When two trade bills share a source pay bill, the later one overwrites
                        // the mapping, and only that bill receives the error.
                        payBillTradeBillIdMap.put(sourceBillid, bill.getLong("id"));
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(payBillSet)) {
                DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "id,billstatus",
                        new QFilter[]{new QFilter("id", "in", payBillSet),new QFilter("billstatus","=","D")});
                // Only pay bills in status D are sent to the validate-only operation. Other
                // statuses produce no message.
                if (!payBills.isEmpty()) {
                    Set<Long> payIdSet = payBills.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    // The onlyvalidate and cdm_promissory_book variables are set on a fresh option
                    // for the cash-side operation. execOperateWithoutThrow returns errors in the
                    // result instead of throwing.
                    OperateOption create = OperateOption.create();
                    create.setVariableValue("cdm_promissory_book", "true");
                    create.setVariableValue("onlyvalidate", "true");
                    OperationResult operationResult = TmcOperateServiceHelper.execOperateWithoutThrow("manualcancelbook", "cas_paybill", payIdSet.toArray(new Object[0]), create);
                    List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
                    if (EmptyUtil.isNoEmpty(errorInfos)) {
                        for (IOperateInfo errorInfo : errorInfos) {
                            // The map keys are Long, so an error is attributed only when its
                            // reported pk equals a Long key. If one trade bill gets several
                            // errors, the last message wins.
                            Long tradeBillId = payBillTradeBillIdMap.get(errorInfo.getPkValue());
                            if (tradeBillId != null) {
                                checkResult.put(tradeBillId, errorInfo.getMessage());
                            }
                        }
                    }
                }
            }


        }
        return checkResult;
    }


    /**
     * Counts as from cash only for a bill with exactly one entry whose draft has source cas,
     * compared case-sensitively, or is quoted by a cash document according to LockDraftHelper.
     * Bills with no entries, several entries or a null draft return false.
     */
    private boolean checkFromCas(DynamicObject info) {
        DynamicObjectCollection entrys = info.getDynamicObjectCollection("entrys");
        if (entrys == null || entrys.size() != 1) {
            return Boolean.FALSE;
        } else {
            DynamicObject entry = entrys.get(0);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null) {
                Long draftId = draftBill.getLong("id");
                if ("cas".equals(draftBill.getString("source")) || LockDraftHelper.draftIsQuoteCas(draftId)) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        }
    }

    /**
     * Two independent DraftHelper lookups on the draft id. A pay-interest bill for the draft's
     * amount and an endorse trade bill each add their own message, so one draft can add two
     * errors.
     */
    private void checkIsHavePayInterestTradeBill(ExtendedDataEntity data, DynamicObject draftBill) {
        BigDecimal amount = draftBill.getBigDecimal("amount");
        boolean isHavePayInterest = DraftHelper.isHavePayInterestTradeBill(draftBill.getLong("id"), amount);
        if (isHavePayInterest) {
            this.addErrorMessage(data, ResManager.loadKDString("背书的票据已经买方付息，不能取消完成。", "TrdBillCancelDrawValidator_2_1", "tmc-cdm-business", new Object[0]));
        }
        // The second message is added independently of the first lookup's result.
        boolean isEndorse = DraftHelper.isHaveEndorseTradeBill(draftBill.getLong("id"));
        if (isEndorse) {
            this.addErrorMessage(data, ResManager.loadKDString("背书的票据已经保贴登记，不能取消完成。", "TrdBillCancelDrawValidator_2_3", "tmc-cdm-business", new Object[0]));
        }
    }

    /**
     * Counts the drafts behind the entries that are in draftStatus, and adds the checked ids to
     * the caller's billdSet as a side effect. Entries needing a split are checked through their
     * split sub-bills, the others through their own draft.
     */
    private int getDraftBillStatus(DynamicObjectCollection entrys, String draftStatus, Set<Long> billdSet) {
        int rlspledgeCount = 0;
        Set<Long> billLogIdSet = new HashSet<>(8);
        // 分组
        for (DynamicObject entry : entrys) {
            boolean isneedsplit = entry.getBoolean("isneedsplit");
            if (isneedsplit) {
                long billlogid = entry.getLong("billlogid");
                billLogIdSet.add(billlogid);
            } else {
                long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                billdSet.add(draftBillId);
            }
        }
        // For isneedsplit entries, the sub-bill id comes from the entry's bill log when that log
        // has issplit set. A log without issplit contributes nothing, which lowers the count
        // against the caller's entry total.
        if (EmptyUtil.isNoEmpty(billLogIdSet)) {
            DynamicObjectCollection billlogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,issplit,splitedsubbillid", new QFilter[]{new QFilter("id", "in", billLogIdSet)});
            // For example, two plain entries for drafts A and B plus one split entry whose log
            // points to sub-bill 99 give billdSet {A, B, 99}. If all three are pledged, the count
            // is 3.
            Set<Long> subBillIdSet = billlogColl.stream().filter(e -> e.getBoolean("issplit")).map(e -> e.getLong("splitedsubbillid")).collect(Collectors.toSet());
            // 未拆分的直接取主票 拆分的分组部分取拆分的子票
            if (EmptyUtil.isNoEmpty(subBillIdSet)) {
                billdSet.addAll(subBillIdSet);
            }
        }
        // The result is the number of distinct matching ids, so duplicate draft ids across entries
        // also make the count fall short of the entry count.
        DynamicObjectCollection peldgeColl = QueryServiceHelper.query("cdm_draftbillf7", "id", new QFilter[]{new QFilter("id", "in", billdSet),
                new QFilter("draftbillstatus", "=", draftStatus)});
        if (EmptyUtil.isNoEmpty(peldgeColl)) {
            rlspledgeCount = peldgeColl.size();
        }
        return rlspledgeCount;
    }

    /**
     * Finds trade bills of tradeTypeStr that are not in status S, were created after this bill,
     * and reference any draft in billdSet. Callers treat any row as a blocking follow-up business.
     */
    private DynamicObjectCollection getReleatedTradeBill(DynamicObject tradeBill, Set<Long> billdSet, String tradeTypeStr) {
        QFilter qFilter1 = new QFilter("entrys.draftbill", "in", billdSet);
        QFilter qFilter2 = new QFilter("tradetype", "=", tradeTypeStr);
        QFilter qFilter3 = new QFilter("billstatus", "!=", "S");
        QFilter qFilter4 = new QFilter("createtime", ">", tradeBill.getDate("createtime"));
        DynamicObjectCollection pledgebillArr = QueryServiceHelper.query("cdm_drafttradebill", "id", new QFilter[]{qFilter1, qFilter2, qFilter3, qFilter4});
        return pledgebillArr;
    }

    /**
     * Queries the current stored rows of the entry drafts and indexes them by id. Callers look up
     * by draft id and by supperbillid, so ids missing from the result yield null.
     */
    private Map<Long, DynamicObject> getTradeDraftMap(DynamicObjectCollection entrys) {
        Set<Long> draftIdSet = new HashSet<>(16);
        // 收集分录中的票据id
        for (DynamicObject entry : entrys) {
            DynamicObject draftbill = entry.getDynamicObject("draftbill");
            long draftBillId = draftbill.getLong("id");
            draftIdSet.add(draftBillId);
        }
        DynamicObjectCollection draftsColl = QueryServiceHelper.query("cdm_draftbillf7", "id,billno,subbillstartflag,draftbillstatus,claimnoticebillno",
                new QFilter[]{new QFilter("id", "in", draftIdSet)});
        // Query ids are unique, so toMap cannot hit a duplicate key here.
        Map<Long, DynamicObject> tradeDraftIdAndDyMap = draftsColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        return tradeDraftIdAndDyMap;
    }

    /**
     * 背书取消完成时，校验票据是否与已登记的应收票据重复
     *
     * @param data 业务处理单取消数据
     */
    private void checkSameDraftBillNo(ExtendedDataEntity data) {
        DynamicObject tradeBill = data.getDataEntity();
        // 是否背书取消完成
        boolean isEndorse = DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeBill.getString("tradetype"));
        if (isEndorse) {
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            // Only endorse bills reach the per-draft duplicate check. Other trade types return
            // without a query.
            List<Long> draftBillIdList = entrys.stream()
                    .map(v -> v.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", draftBillIdList);
            DynamicObjectCollection draftBills = QueryServiceHelper.query("cdm_draftbillf7",
                    "id,company.id,draftbilltype.settlementtype,issplit,subbillrange," +
                            "draftbillno,drawerbank.id,drawerbank.number,isfromequalspilt,isequalbill", qFilter.toArray());
            // The merge function keeps the first row on a duplicate id, and the concrete map is a
            // HashMap.
            HashMap<Long, DynamicObject> draftBillMap = draftBills.stream()
                    .collect(Collectors.toMap(v -> v.getLong("id"), o -> o, (o1, o2) -> o1, HashMap::new));
            for (DynamicObject entry : entrys) {
                long draftBillId = entry.getDynamicObject("draftbill").getLong("id");
                DynamicObject draftBill = draftBillMap.get(draftBillId);
                checkSameDraftBillNo(draftBill, data);
            }
        }
    }

    /**
     * Looks for another registered, non-H receivable bill with the same draftbillno that was not
     * generated by a trade bill. It blocks according to split support, split state and overlap of
     * sub-bill ranges between drawer banks of the same category. The check is off when the company
     * parameter ignorejudgere contains rec.
     */
    private void checkSameDraftBillNo(DynamicObject draftBill, ExtendedDataEntity data) {
        CdmBizResource cdmBizResource = new CdmBizResource();
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        // 应收票据参数：是否忽略重复票据校验
        String ignorejudgereArr = (String) SystemParamServiceHelper.getAppParameter(appId, "08",draftBill.getLong("company.id"), "ignorejudgere");
        // An empty parameter value means the check is on.
        boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgereArr) || !ignorejudgereArr.contains("rec");

        // Business and bank acceptance types are the only ones that support splitting, and they
        // are searched together as one group.
        boolean split = draftBill.getBoolean("issplit");
        String settlementtype = draftBill.getString("draftbilltype.settlementtype");
        // 是否支持拆分，业务承兑和银行承兑汇票才设置是否拆分
        boolean isSupportSplit = settlementtype.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || settlementtype.equals(SettleMentTypeEnum.BANK.getValue());
        String subBillRange = draftBill.getString("subbillrange");
        String draftBillNo = draftBill.getString("draftbillno");
        Long drawerBankId = draftBill.getLong("drawerbank.id");
        logger.info("drawerBankId is null:" + EmptyUtil.isEmpty(drawerBankId));
        // Drafts without a drawer bank are never checked for duplicates.
        if (!EmptyUtil.isEmpty(drawerBankId)) {
            // 汇票编号+结算方式＋汇票状态 （已登记）+ 单据状态不为作废
            // 银行承兑，业务承兑一起查询
            QFilter filters = new QFilter("draftbillno", "=", draftBillNo);
            // For the two splittable settlement types, a duplicate under either type counts. Any
            // other type must match exactly.
            if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementtype)
                    || SettleMentTypeEnum.BANK.getValue().equals(settlementtype)) {
                String[] types = {SettleMentTypeEnum.BUSINESS.getValue(),
                        SettleMentTypeEnum.BANK.getValue()};
                filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
            } else {
                filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementtype));
            }
            // 汇票状态 （已登记）
            filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
            // 单据状态不为“作废”
            filters.and(new QFilter("billstatus", "!=", "H"));
            // Excludes the draft itself and limits the search to receivable bills.
            filters.and(new QFilter("id", "!=", draftBill.getLong("id")));
            filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue())); // 收付类型
            // 排除由业务处理单生成的票据
            filters.and(new QFilter("sourcebilltype", "!=", "cdm_drafttradebill"));
            DynamicObjectCollection bills = QueryServiceHelper.query("cdm_receivablebill",
                    "id,issplit,drawerbank.id,drawerbank.number,subbillrange", new QFilter[]{filters});
            // For types that cannot split, any duplicate blocks.
            if (needJudgeRep && !isSupportSplit && !bills.isEmpty()) {
                logger.info("bills size is:" + bills.size());
                this.addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
            }


            // 支持拆分但未拆分时，存在重复票据则阻断
            if (needJudgeRep && isSupportSplit && !split && !bills.isEmpty()) {
                logger.info("isSupportSplit bills size is:" + bills.size());
                this.addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
            }
            // 已拆分时，存在未拆分的重复票据则阻断
            boolean isExistNoSplit = false;
            // Finds whether at least one duplicate is itself unsplit.
            for (DynamicObject dynamicObject : bills) {
                boolean isSplitDb = dynamicObject.getBoolean("issplit");
                if (!isSplitDb) {
                    isExistNoSplit = true;
                    break;
                }
            }
            // A split draft is blocked by any unsplit duplicate.
            if (needJudgeRep && isSupportSplit && split && isExistNoSplit) {
                logger.info("isExistNoSplit bills");
                this.addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
            }
            // 区间拆分时：子票区间重叠且出票银行相同则阻断
            if (needJudgeRep && isSupportSplit && split &&
                    StringUtils.isNotEmpty(subBillRange) && subBillRange.contains("-") && !bills.isEmpty()) {
                // subBillRange has the form start-end, so "1-500" gives 1 and 500. A non-numeric
                // part would throw NumberFormatException.
                Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                for (DynamicObject bill : bills) {
                    // 按出票银行查询金融机构信息
                    DynamicObject finOrgInfoBill = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo", "id,bank_cate",
                            new QFilter[]{new QFilter("bebank", "=", drawerBankId)});
                    // DraftHelper.isRepeatDraftBillNo compares the stored range with start and
                    // end. It only matters together with the bank comparison.
                    String subBillRangeFrombase = bill.getString("subbillrange");
                    boolean isSameSubBillRange = DraftHelper.isRepeatDraftBillNo(subBillRangeFrombase, startFlag, endFlag);
                    logger.info("isSameSubBillRange is:" + isSameSubBillRange);
                    String number = draftBill.getString("drawerbank.number");
                    Long billdrawerbankId = bill.getLong("drawerbank.id");
                    // Without a financial-org record for this draft's bank, the banks are compared
                    // by number prefix. For example, a number of 1024567 is cut to 102 and matches
                    // a duplicate whose bank number starts with 102, provided the ranges overlap.
                    if (EmptyUtil.isEmpty(finOrgInfoBill) && EmptyUtil.isNoEmpty(number)) {
                        number = number.substring(0, Math.min(number.length(), 3));
                        String billdrawerbankNumber = bill.getString("drawerbank.number");
                        if (EmptyUtil.isNoEmpty(billdrawerbankId) && EmptyUtil.isNoEmpty(billdrawerbankNumber) &&
                                billdrawerbankNumber.startsWith(number) && isSameSubBillRange) {
                            logger.info("billdrawerbank number is:" + billdrawerbankNumber + ",number:" + number);
                            this.addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
                        }
                    } else {
                        DynamicObject bankCate = finOrgInfoBill.getDynamicObject("bank_cate");
                        // 是否等分化生成的票据
                        boolean isEqualBill = draftBill.getBoolean("isfromequalspilt") && draftBill.getBoolean("isequalbill");
                        // With a financial-org record, bank categories are compared instead.
                        // Drafts generated by equal split, with both isfromequalspilt and
                        // isequalbill set, skip this comparison.
                        if (!EmptyUtil.isEmpty(bankCate) && !isEqualBill) {
                            Long id = bankCate.getLong("id");
                            if (!EmptyUtil.isEmpty(billdrawerbankId)) {
                                DynamicObject finOrgInfoBillDo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                                        "id,bank_cate", new QFilter[]{new QFilter("bebank", "=", billdrawerbankId)});
                                DynamicObject bankCateDo = null;
                                if (EmptyUtil.isNoEmpty(finOrgInfoBillDo)){
                                    bankCateDo=finOrgInfoBillDo.getDynamicObject("bank_cate");
                                }
                                // A duplicate whose drawer bank has no financial-org record or
                                // category is passed over without an error.
                                if (bankCateDo == null) {
                                    continue;
                                }
                                Long idDo = bankCateDo.getLong("id");
                                // Equal category ids plus an overlapping range block, and each
                                // such duplicate adds its own error.
                                if (id.compareTo(idDo) == 0 && isSameSubBillRange) {
                                    logger.info("idDo is:" + id);
                                    this.addErrorMessage(data, cdmBizResource.getCancelSameDraftBillCheck());
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns true unless entityNumber is cdm_drafttradebill and at least one target is not in
     * DISCARD status. Every other entity type, and an empty target list, yields true.
     */
    private boolean isAllDiscardBill(String entityNumber, DynamicObjectCollection targetBills) {
        boolean isAllDiscard = true;
        if ("cdm_drafttradebill".equals(entityNumber)) {
            List<DynamicObject> billstatusDys = targetBills.stream()
                    .filter(e -> !BillStatusEnum.DISCARD.getValue().equals(e.getString("billstatus")))
                    .collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(billstatusDys)) {
                isAllDiscard = false;
            }
        }
        logger.info("isAllDiscard is:" + isAllDiscard);
        return isAllDiscard;
    }

}
