/*
 * Validates a batch of trade-processing bills before they are confirmed complete, confirmed
 * failed, or sent back after a failed discount; the operation variables "isdrawfail" and
 * "discountfailback" choose which rules apply. validate first maps every draft bill id to the bill
 * numbers that reference it, loads the drafts' current transaction status, and locks the bills
 * through TradeBillHelper.lockByBillId. It then checks each bill in turn and records problems with
 * addErrorMessage instead of throwing. In a finally block, the ids that were locked successfully
 * are appended to the list passed to the constructor, so the caller receives them even when
 * validation throws.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 业务处理单确认完成校验器
 *
 */
public class TradeBillDrawBillValidator extends AbstractTmcBizOppValidator {
    private static final Log logger = LogFactory.getLog(TradeBillDrawBillValidator.class);
    public static final String BILLTYPE = "draw";
    /**
     * Holds the ids that were locked successfully; the constructor replaces this initial empty
     * list with the caller's list, so what validate adds is visible to the caller.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);

    public TradeBillDrawBillValidator(List<String> lockDraftIdList){
        successLockDraftIdList = lockDraftIdList;
    }

    @Override
    public List<String> getSelector() {
        // Adds the header and entry fields that validate reads, such as entrys.draftbill,
        // entrys.transtatus and entrys.billlogid, to the fields loaded for each bill.
        List<String> selector = super.getSelector();
        selector.add("draftbilltranstatus");
        selector.add("electag");
        selector.add("entrys");
        selector.add("isrejectrefund");
        selector.add("billstatus");
        selector.add("deposit");
        selector.add("depositdeduct");
        selector.add("deposit");
        selector.add("depositamount");
        selector.add("deductamount");
        selector.add("tradetype");
        selector.add("amount");
        selector.add("billno");
        selector.add("isrepay");
        selector.add("drafttype");
        selector.add("isequalsplit");
        selector.add("isdrawfail");
        selector.add("isfaildiscount");
        selector.add("isrepaygen");
        selector.add("source");
        selector.add("sourcebillid");
        selector.add("entrys.changeflag");
        selector.add("entrys.draftbill");
        selector.add("entrys.transtatus");
        selector.add("entrys.billlogid");
        return selector;
    }

    /**
     * Runs three passes: it collects draft ids across the whole batch, loads and locks in bulk,
     * then runs the per-bill checks; a bill that fails an early gate is skipped with continue,
     * while later checks can add several errors to the same bill.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        Set<String> succLockSet = new HashSet<>(8);
        Set<String> notNeedDealTradeBIllSet = new HashSet<>(8);
        Map<String, String> variables = getOption().getVariables();
        String isdrawfail = variables.get("isdrawfail");
        boolean isdiscountfailback = Boolean.parseBoolean(variables.getOrDefault("discountfailback", "false"));
        // Failure mode is on only when the variable is exactly "y"; a missing value or any other
        // value means confirm-complete mode.
        boolean isDrawFail = "y".equals(isdrawfail);
        try {
            Map<Long, Set<String>> draftAllBillIdMap = new HashMap<>(8);
            List<DynamicObject> tradeBillDyList = new ArrayList<>(8);
            //拼接业务处理单和票据的ID
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                tradeBillDyList.add(data);
                String billno = data.getString("billno");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    // Keys each draft to the set of bill numbers using it; a set means a draft
                    // listed twice in one bill still counts once. For example, draft 100 in bills
                    // A and B gives {A, B}, size 2, which the duplicate check below reports.
                    Set<String> billNoSet = draftAllBillIdMap.getOrDefault(draftBillId, new LinkedHashSet<>(5));
                    billNoSet.add(billno);
                    draftAllBillIdMap.put(draftBillId, billNoSet);
                }
            }
            Map<Long, DynamicObject> draftIdToReceivableBillMap = new HashMap<>(8);
            //从数据库中获取票据的交易状态
            DynamicObject[] draftBillArr = TmcDataServiceHelper.load("cdm_draftbillf7", "id,draftbilltranstatus", new QFilter[]{new QFilter("id", "in", draftAllBillIdMap.keySet())});
            for (DynamicObject draftBill : draftBillArr) {
                draftIdToReceivableBillMap.put(draftBill.getLong("id"), draftBill);
            }

            //锁票据
            Map<String, Set<String>> resultMap = TradeBillHelper.lockByBillId(tradeBillDyList.toArray(new DynamicObject[0]),"draw");
            succLockSet = resultMap.get("succLockSet");
            notNeedDealTradeBIllSet = resultMap.get("notNeedDealTradeBIllSet");
            Set<String> needSkpiSet = new HashSet<>(8);

            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                String billno = data.getString("billno");
                boolean isfailDiscount = data.getBoolean("isfaildiscount");
                String draftTradeBillId = data.getString("id");

                // Bills the helper reported as already being processed are rejected here with a
                // retry message and receive no further checks.
                if (notNeedDealTradeBIllSet.contains(draftTradeBillId)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单对应的票据正在确认完成或者提交电票，请稍后再试", "TradeBillDrawBillValidator_5", "tmc-cdm-business"));
                    continue;
                }

                //同一张票据不允许在批量处理的多张单据中出现
                DynamicObjectCollection entrys = data.getDynamicObjectCollection("entrys");
                boolean haveSameDraft = false;
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // True when the draft is referenced by more than one bill number in this
                    // batch; each such entry adds its own error naming the draft.
                    if (draftAllBillIdMap.containsKey(draftBillId) && draftAllBillIdMap.get(draftBillId).size() > 1) {
                        haveSameDraft = true;
                        //业务处理单批量确认完成时不能包含同一张票据（%1$s）。
                        addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单批量确认完成时不能包含同一张票据（%1$s）。", "TradeBillDrawBillValidator_4",
                                "tmc-cdm-business", draftBillno));
                    }
                }
                if (haveSameDraft) {
                    continue;
                }
                DynamicObject drafttype = data.getDynamicObject("drafttype");
                logger.info("TradeBillDrawBillValidator validate billno is" + billno);
                Set<Long> failLogIdSet = new HashSet<>(16);
                //电票对应票据的交易状态为处理中时不能确认完成，跳过该单据的后续校验
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    String transtatus = entry.getString("transtatus");
                    // Entries whose own status is FAILING contribute their log id; the
                    // discount-fail-back checks below use this set to require a partial failure
                    // and to look up splits.
                    if (DraftTranStatusEnum.FAILING.getValue().equals(transtatus)) {
                        long logId = entry.getLong("billlogid");
                        failLogIdSet.add(logId);
                    }
                    long draftBillId = draftbill.getLong("id");
                    String billmedium = drafttype.getString("billmedium");
                    // Only when the draft type's billmedium is "2" is the freshly loaded draft
                    // status compared with HANDLEING; other drafts skip this check.
                    if("2".equals(billmedium)){
                        DynamicObject draftBillDy = draftIdToReceivableBillMap.get(draftBillId);
                        String draftBillTranstatus = draftBillDy.getString("draftbilltranstatus");
                        String draftBillno = draftbill.getString("billno");
                        boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                        if (isHandling) {
                            //业务处理单对应的票据%s状态为电票处理中，不能提交确认完成。
                            addErrorMessage(dataEntity, String.format(ResManager.loadKDString("业务处理单对应的票据%s状态为电票处理中，不能提交确认完成。",
                                    "TradeBillDrawBillValidator_0_1_4", "tmc-cdm-business"), draftBillno));
                            // Marks the bill to be skipped after the entry loop, so every
                            // in-progress draft in it is still reported.
                            needSkpiSet.add(draftTradeBillId);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(needSkpiSet)) {
                    // Cleared before continue so the next bill starts with an empty set.
                    needSkpiSet.clear();
                    continue;
                }
                String draftBillTranStatus = data.getString("draftbilltranstatus");
                String billStatus = data.getString("billstatus");

                // A non-audited status only adds an error; the checks below still run and can add
                // more errors to the same bill.
                if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                    if (isDrawFail) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("只有单据状态为已审核才可以确认失败。", "TradeBillDrawBillValidator_7_1", "tmc-cdm-business"));
                    } else {
                        addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核才可确认完成。", "TradeBillDrawBillValidator_6", "tmc-cdm-business"));
                    }
                }
                // A bill already sent back after a failed discount is rejected for every
                // operation, with the message chosen by mode: fail-back first, then failure, then
                // completion.
                if (isfailDiscount) {
                    if (isdiscountfailback) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("已经进行贴现失败打回的单据不能再进行贴现失败打回操作。", "TradeBillDrawBillValidator_6_24", "tmc-cdm-business"));
                    } else {
                        if (isDrawFail) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("已经进行贴现失败打回的单据不能进行确认失败。", "TradeBillDrawBillValidator_6_22", "tmc-cdm-business"));
                        } else {
                            addErrorMessage(dataEntity, ResManager.loadKDString("已经进行贴现失败打回的单据不能进行确认完成。", "TradeBillDrawBillValidator_6_23", "tmc-cdm-business"));
                        }
                    }
                } else {
                    boolean submitEle = data.getBoolean("electag");
                    // In failure mode an electronically submitted bill is rejected outright, and
                    // the branch below does not run.
                    if (isDrawFail && submitEle) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("提交电票的单据不能进行“确认失败”。", "TradeBillDrawBillValidator_6_23_1", "tmc-cdm-business"));
                    } else {
                        if (isdiscountfailback) {
                            // Fail-back needs an electronic bill in which some entries, but not
                            // all, are FAILING. With 3 entries: 1 or 2 failing passes; 0 or 3
                            // failing is rejected.
                            if (!submitEle || failLogIdSet.size() <= 0 || failLogIdSet.size() >= entrys.size()) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("只有提交电票后部分分录失败的业务单据才能进行贴现失败打回操作。", "TradeBillDrawBillValidator_6_25", "tmc-cdm-business"));
                                continue;
                            }
                            // Any log record of a failing entry that has issplit = "1" means that
                            // draft was already split, so fail-back is refused.
                            DynamicObjectCollection draftBillLogColl = QueryServiceHelper.query("cdm_draftbill_log", "id,issplit,draftbillnumber", new QFilter[]{new QFilter("id", "in", failLogIdSet), new QFilter("issplit", "=", "1")});
                            if (EmptyUtil.isNoEmpty(draftBillLogColl)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单失败状态的分录对应的票据已经拆分，不能进行贴现失败打回操作。", "TradeBillDrawBillValidator_6_26", "tmc-cdm-business"));
                                continue;
                            }
                        }
                        if (isDrawFail) {
                            // These checks do not stop at the first error, so a bill can collect
                            // several failure-mode messages at once.
                            Object draftTranstatus = data.getString("draftbilltranstatus");
                            boolean isHasDrawfail = data.getBoolean("isdrawfail");
                            boolean isrepaygen = data.getBoolean("isrepaygen");
                            if (isrepaygen) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("失败重付生成的业务单据不支持“确认失败”。", "TradeBillDrawBillValidator_8_5", "tmc-cdm-business"));
                            }
                            String tradeType = data.getString("tradetype");
                            String source = data.getString("source");
                            long sourceBillId = data.getLong("sourcebillid");
                            // Failure is allowed only while the bill's draft transaction status is
                            // empty.
                            if (EmptyUtil.isNoEmpty(draftTranstatus)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("票据交易状态为空才允许确认失败。", "TradeBillDrawBillValidator_8_1", "tmc-cdm-business"));
                            }
                            if (isHasDrawfail) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单已经确认失败，不能重复确认失败。", "TradeBillDrawBillValidator_8_2", "tmc-cdm-business"));
                            }
                            // Only the trade types endorse, pledge and discount may be confirmed
                            // as failed.
                            if (!"endorse".equals(tradeType) && !"pledge".equals(tradeType) && !"discount".equals(tradeType)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("只有背书，质押，贴现业务支持确认失败。", "TradeBillDrawBillValidator_8_3", "tmc-cdm-business"));
                            }
                            // The source is compared without regard to case, so any casing of
                            // "cdm-draftallocate" together with a source bill id is rejected.
                            if ("cdm-draftallocate".equalsIgnoreCase(source) && EmptyUtil.isNoEmpty(Long.valueOf(sourceBillId))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("调度生成的背书业务处理单，不能确认失败。", "TradeBillDrawBillValidator_8_4_3", "tmc-cdm-business"));
                            }
                        } else {
                            // In complete mode a bill that was already confirmed as failed cannot
                            // be completed.
                            boolean isHasDrawfail = data.getBoolean("isdrawfail");
                            if (isHasDrawfail) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单已经确认失败，不能确认完成。", "TradeBillDrawBillValidator_8_4_1", "tmc-cdm-business"));
                            }
                        }

                        if (!isDrawFail) {

                            // Electronically submitted bills are judged by their entries: the
                            // first PENDING or HANDLEING entry adds a single error and stops the
                            // loop.
                            if (data.getBoolean("electag")) {
                                //提交电票的单据，如果分录存在处理中则提示不允许确认完成，否则不校验
                                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entrys");
                                for (DynamicObject entry : entryList) {
                                    String tranStatus = entry.getString("transtatus");
                                    if (DraftTranStatusEnum.PENDING.getValue().equals(tranStatus) || DraftTranStatusEnum.HANDLEING.getValue().equals(tranStatus)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("存在处理中的分录, 不允许确认完成",
                                                "TradeBillDrawBillValidator_1", "tmc-cdm-business"));
                                        break;
                                    }
                                }
                            } else {
                                // Bills not submitted electronically are judged by the header
                                // status read earlier, which must be empty or FAILING.
                                if (!StringUtils.isEmpty(draftBillTranStatus) && !DraftTranStatusEnum.FAILING.getValue().equals(draftBillTranStatus)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成", "TradeBillDrawBillValidator_0", "tmc-cdm-business"));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Logs and rethrows, so the caller still sees the original exception; the finally
            // block runs in both cases.
            logger.error("TradeBillDrawBillValidator has error", e);
            throw e;
        }  finally {
            // Runs on success and on failure, so locks taken by lockByBillId are always passed to
            // the caller's list when any succeeded.
            if (EmptyUtil.isNoEmpty(succLockSet)) {
                logger.info("will add succLockSet");
                successLockDraftIdList.addAll(succLockSet);
            }
        }
    }
}
