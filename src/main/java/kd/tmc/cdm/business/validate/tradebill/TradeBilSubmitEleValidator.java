/*
 * Checks a batch of draft trade bills before electronic-draft submission and records an error
 * message against each failing bill instead of stopping at the first failure. validate first walks
 * every bill once to collect company ids and draft-type ids, and to map each draft id to the bill
 * numbers that use it. It then resolves, in one bulk call each, which draft types count as
 * electronic (getEleDraftTypes) and which companies have the submission parameter enabled
 * (getParams). A second pass applies the per-bill rules: a draft shared across the batch, a
 * supported operation via transferOpEnum, no prior submission, draft and transaction status, and
 * operation-specific checks for discount, collect and endorse.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.cdm.business.helper.TradeBillHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.BeBankHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 业务处理单提交电票校验
 */
public class TradeBilSubmitEleValidator extends AbstractTmcBizOppValidator {

    /**
     * Logs the start, each bill number, the first conflicting handling trade bill id, completion,
     * and any exception before validate rethrows it.
     */
    private final static Log logger = LogFactory.getLog(TradeBilSubmitEleValidator.class);

    /**
     * Appends to the inherited selector list the header, entry and discount-entry fields that
     * validate reads, and returns that same list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entrys.draftbill.sourcebillid");// 票据池票据id
        selector.add("entrys.draftbill");// 票据
        selector.add("entrys.changeflag");// 变更标识
        selector.add("billstatus"); // 状态
        selector.add("electag"); // 电票标识
        selector.add("draftbilltranstatus");// 交易状态
        selector.add("company"); // 付款组织
        selector.add("tradetype"); // 业务操作
        selector.add("recbody");// 受理机构
        selector.add("bankaccount");// 银行账户
        selector.add("isrepay");//失败重付
        selector.add("isrejectrefund");//拒绝退票
        selector.add("isdrawfail");//确认失败
        selector.add("ispaybyagree");//协议付息
        selector.add("agreepayertype");//协议付息人类型
        selector.add("payerofinterest");//付息人
        selector.add("payerofinterestname");//协议付息人文本
        selector.add("payinterbankaccount");//付息人银行账号
        selector.add("payinteropenbank");//付息人账号开户银行
        selector.add("drafttype"); // 票据类型
        selector.add("iseditdiscountentry");//分录手录
        selector.add("discountentry");//分录
        selector.add("changeflag");//票据变更标识
        selector.add("rate");//贴现利率
        selector.add("entryisrejectrefund");//分录拒收退票
        selector.add("entryisrepay");//分录失败重付
        selector.add("isrepaygen");//失败重付生成
        selector.add("oppaccname");//背书被背书人名称
        selector.add("billno");
        selector.add("dis_rate");
        return selector;
    }

    /**
     * Walks the bills twice. Shared lookups are built first so the per-bill loop needs no repeated
     * queries for draft types or company parameters. Errors are collected with addErrorMessage,
     * and a bill can receive several messages unless a check ends its turn with continue.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        logger.info("TradeBilSubmitEleValidator is start");

        // Created once for the whole batch and used only when an endorse bill's counterparty
        // account name is checked through TradeBillHelper.checkOppAccName.
        CdmBizResource cdmBizResource = new CdmBizResource();
        // Any exception is logged and rethrown unchanged, so the caller still sees the failure.
        try {
            // <票据id,billnos>
            Map<Long, Set<String>> draftAllBillIdMap = new HashMap<>(8);
            // Company and draft-type ids are gathered across all bills so that getParams and
            // getEleDraftTypes each run a single lookup for the whole batch.
            Set<Long> companyIdSet = new HashSet<>(16);
            Set<Long> draftTypeIdSet = new HashSet<>(16);
            // This first pass reads company and every entry's draftbill and its draftbilltype
            // without null checks, so each bill needs a company and each entry a draft with a
            // type.
            for (ExtendedDataEntity dataEntity : dataEntitys) {
                DynamicObject DraftTradeBill = dataEntity.getDataEntity();
                String billno = DraftTradeBill.getString("billno");
                DynamicObject company = DraftTradeBill.getDynamicObject("company");
                companyIdSet.add(company.getLong("id"));
                logger.info("TradeBilSubmitEleValidator validate billno is" + billno);
                DynamicObjectCollection entrys = DraftTradeBill.getDynamicObjectCollection("entrys");
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftTypeId = draftbill.getDynamicObject("draftbilltype").getLong("id");
                    draftTypeIdSet.add(draftTypeId);
                    long draftBillId = draftbill.getLong("id");
                    // Each draft id maps to an insertion-ordered set of bill numbers. Example: if
                    // bills A and B both hold draft 7, the map gets 7 -> {A, B}, size 2, and both
                    // bills are flagged below. If only bill A holds draft 7 in two entries, the
                    // set stays {A}, size 1, and nothing is flagged.
                    Set<String> billNoSet = draftAllBillIdMap.getOrDefault(draftBillId, new LinkedHashSet<>(5));
                    billNoSet.add(billno);
                    draftAllBillIdMap.put(draftBillId, billNoSet);
                }
            }
            // 判断是否为电票的票据类型id集合
            Set<Long> eleDraftTypeIdSet = getEleDraftTypes(draftTypeIdSet);
            // 判断是否启用这些组织的提交电票参数
            Set<Long> openParamIdSet = getParams(companyIdSet);
            // Shared across all bills in the loop. When it is non-empty, the next bill skips the
            // refund and operation checks and the set is cleared. While it stays empty, those
            // checks run for every bill.
            Set<String> needSkpiSet = new HashSet<>(8);

            // Second pass. Each continue ends the checks for the current bill after one error, so
            // checks placed after it are skipped only for that bill. Checks without continue let
            // several messages accumulate on the same bill.
            for (ExtendedDataEntity dataEntity : dataEntitys) {
                DynamicObject DraftTradeBill = dataEntity.getDataEntity();
                DynamicObjectCollection entrys = DraftTradeBill.getDynamicObjectCollection("entrys");
                boolean haveSameDraft = false;
                for (DynamicObject entry : entrys) {
                    DynamicObject draftbill = entry.getDynamicObject("draftbill");
                    long draftBillId = draftbill.getLong("id");
                    String draftBillno = draftbill.getString("billno");
                    // An entry whose draft maps to more than one bill number adds its own message,
                    // naming that draft's billno.
                    if (draftAllBillIdMap.containsKey(draftBillId) && draftAllBillIdMap.get(draftBillId).size() > 1) {
                        haveSameDraft = true;
                        addErrorMessage(dataEntity, ResManager.loadKDString("业务处理单批量提交电票时不能包含同一张票据（%1$s）。", "TradeBilSubmitEleValidator_28", "tmc-cdm-business", draftBillno));
                    }
                }
                // Skips the remaining checks when any entry shares its draft with another bill.
                if (haveSameDraft) {
                    continue;
                }
                String bizType = DraftTradeBill.getString("tradetype");
                // Only endorse, discount, pledge, rlspledge and collect map to an electronic-draft
                // operation. Any other tradetype yields null.
                ElcDraftBillOpEnum opEnum = transferOpEnum(bizType);
                // A null operation, for example for tradetype "refund", adds the
                // unsupported-operation message and ends this bill's checks.
                if (ObjectUtils.isEmpty(opEnum)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("电票暂不支持当前业务操作。", "ElcManagerImpl_2", "tmc-cdm-business"));
                    continue;
                }
                // electag marks a bill already submitted. A second submission is refused and must
                // go through the failed-repay operation instead.
                boolean isSubmitElecTag = DraftTradeBill.getBoolean("electag");
                if (isSubmitElecTag) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("业务处理%s已操作过”提交电票“操作，不允许重复操作，如需重新”提交电票“，请通过”失败重付“操作处理。", "TradeBilSubmitEleValidator_15", "tmc-cdm-business", DraftTradeBill.getString("billno")));
                    continue;
                }
                String tradeType = DraftTradeBill.getString("tradetype");
                boolean haveChangeBill = false;
                Set<Long> draftBillIdSet = new HashSet<>(8);
                // haveChangeBill becomes true when any entry has changeflag set. It relaxes the
                // handling-state check just below and widens the transaction statuses accepted
                // further down.
                List<DynamicObject> hasChangeDraftEntry = entrys.stream().filter(e -> (e.getBoolean("changeflag"))).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(hasChangeDraftEntry)) {
                    haveChangeBill = true;
                }
                // A draft whose own draftbilltranstatus is handling blocks submission, with one
                // message per draft, unless some entry of this bill is flagged as changed.
                for (DynamicObject entry : entrys) {
                    DynamicObject recDraftBill = entry.getDynamicObject("draftbill");
                    draftBillIdSet.add(recDraftBill.getLong("id"));
                    String draftBillTranstatus = recDraftBill.getString("draftbilltranstatus");
                    String draftBillno = recDraftBill.getString("billno");

                    boolean isHandling = DraftTranStatusEnum.HANDLEING.getValue().equals(draftBillTranstatus);
                    if (isHandling && !haveChangeBill) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("业务处理单对应的票据 %s 状态为电票处理中，不能提交电票", "TradeBillDrawBillValidator_0_1_1", "tmc-cdm-business"), draftBillno));
                    }
                }
                DynamicObject draftBillTypeDy = DraftTradeBill.getDynamicObject("drafttype");
                String settleTypeStr = draftBillTypeDy.getString("settlementtype");
                // The isproofofcredit flag is checked only for draft types whose settlementtype is
                // "5". The error does not end the bill's checks.
                if ("5".equals(settleTypeStr)) {
                    boolean isproofofCredit = draftBillTypeDy.getBoolean("isproofofcredit"); //是否债权凭证
                    if (isproofofCredit) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("对应的票据类型为“债权凭证”，该类型票据不支持“提交电票”。", "TradeBillDrawBillValidator_0_1_11", "tmc-cdm-business"));
                    }
                }

                // Searches for other trade bills in the handling state that use any draft in
                // draftBillIdSet. It excludes this bill and, for bills generated by failed repay,
                // their source trade bills, so a regenerated bill is not blocked by the bill it
                // came from.
                if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
                    boolean isRepayGen = DraftTradeBill.getBoolean("isrepaygen");
                    Set<Long> supperTradeIdSet = new HashSet<>(16);
                    if (isRepayGen) {
                        /** 失败重付的 */
                        List<Long> draftTradeIdSet = new ArrayList<>(1);
                        long drafttradeId = DraftTradeBill.getLong("id");
                        draftTradeIdSet.add(drafttradeId);
                        // 追溯源业务处理单
                        Map<Long, Map<String, Set<Long>>> botpMapById = TmcBotpHelper.getSourceBillIdMap("cdm_drafttradebill", draftTradeIdSet, null, null, false);
                        // Guards both levels of the map, and the entry for cdm_drafttradebill,
                        // before reading the source ids, so a bill with no traced source keeps an
                        // empty exclusion set.
                        if (EmptyUtil.isNoEmpty(botpMapById) && botpMapById.size() > 0) {
                            Map<String, Set<Long>> botpMap = botpMapById.get(drafttradeId);
                            if (EmptyUtil.isNoEmpty(botpMap) && botpMap.size() > 0 && EmptyUtil.isNoEmpty(botpMap.get("cdm_drafttradebill"))) {
                                supperTradeIdSet = botpMap.get("cdm_drafttradebill");
                            }
                        }
                    }
                    QFilter qFilterDraft = new QFilter("entrys.draftbill", "in", draftBillIdSet);
                    QFilter qFilterStatus = new QFilter("draftbilltranstatus", "=", "handleing");
                    long billId = DraftTradeBill.getLong("id");
                    // 排除本单及其源单
                    supperTradeIdSet.add(billId);
                    QFilter qFilterId = new QFilter("id", "not in", supperTradeIdSet);
                    // Only id, billno and status are fetched. When several bills match, only the
                    // first one's billno appears in the message.
                    DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,billno,draftbilltranstatus", new QFilter[]{qFilterDraft, qFilterStatus, qFilterId});
                    if (EmptyUtil.isNoEmpty(draftTradeBills)) {
                        logger.info("is handleing tradebill:" + draftTradeBills.get(0).getLong("id"));
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("业务处理单的票据已被其他“电票处理中”的业务处理单“%s”使用，不允许“提交电票”。", "TradeBillDrawBillValidator_0_1_5", "tmc-cdm-business"), draftTradeBills.get(0).getString("billno")));
                        continue;
                    }
                }
                // Exactly one of three paths runs. A non-empty needSkpiSet only clears itself;
                // refund gets a fixed message; every other operation goes through the full checks
                // below.
                if (EmptyUtil.isNoEmpty(needSkpiSet)) {
                    needSkpiSet.clear();
                } else if ("refund".equalsIgnoreCase(tradeType)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("票据退票不是电票业务，不能提交电票", "TradeBilSubmitEleValidator_5_1", "tmc-cdm-business"));

                } else {
                    // A confirm-failed bill gets a message but continues through the operation
                    // checks, so it may collect further errors.
                    boolean isdrawfail = DraftTradeBill.getBoolean("isdrawfail");
                    if (isdrawfail) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("确认失败的业务处理单不能提交电票。", "TradeBilSubmitEleValidator_5_2", "tmc-cdm-business"));
                    }

                    // payinterest, billsplit, payoff, trusteeship, retrieve and rlspledge each get
                    // their own rejection message. Only the remaining operations reach the
                    // detailed checks in the final else.
                    if ("payinterest".equalsIgnoreCase(tradeType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("买方付息不属于电票业务，无法提交电票。", "TradeBilSubmitEleValidator_8", "tmc-cdm-business"));

                    } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equalsIgnoreCase(tradeType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("票据拆分不支持提交电票。", "TradeBilSubmitEleValidator_16", "tmc-cdm-business"));

                    } else if (DraftTradeTypeEnum.PAYOFF.getValue().equalsIgnoreCase(tradeType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("票据解付不支持提交电票。", "TradeBilSubmitEleValidator_17", "tmc-cdm-business"));

                    } else if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equalsIgnoreCase(tradeType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("票据托管不支持提交电票。", "TradeBilSubmitEleValidator_18", "tmc-cdm-business"));

                    } else if (DraftTradeTypeEnum.RETRIEVE.getValue().equalsIgnoreCase(tradeType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("托管取回不支持提交电票。", "TradeBilSubmitEleValidator_19", "tmc-cdm-business"));

                    } else if (DraftTradeTypeEnum.RLSPLEDGE.getValue().equalsIgnoreCase(tradeType)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("质押解除不支持提交电票。", "TradeBilSubmitEleValidator_20", "tmc-cdm-business"));

                    } else {

                        // Uses the set prebuilt by getParams, so a company whose iselectronicbill
                        // parameter is missing or false is rejected here.
                        DynamicObject company = DraftTradeBill.getDynamicObject("company");
                        boolean isElectronicBill = openParamIdSet.contains(company.getLong("id"));
                        if (!isElectronicBill) {
                            //控制参数，是否启用提交/撤销电票，未启用给出提示
                            addErrorMessage(dataEntity, ResManager.loadKDString("未启用提交电票参数，不能操作。", "TradeBilSubmitEleValidator_5", "tmc-cdm-business"));
                        }
                        // Only a bill whose status equals BillStatusEnum.AUDIT passes. Other
                        // statuses add a message but do not end the checks.
                        String billStatus = DraftTradeBill.getString("billstatus");
                        //单据状态为"已审核"
                        if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("单据状态为已审核才允许提交电票。", "TradeBilSubmitEleValidator_0", "tmc-cdm-business"));
                        }
                        // 票据存在校验
                        QFilter[] filters = {new QFilter("id", "in", entrys.stream().map(e -> e.getDynamicObject("draftbill").getLong("sourcebillid")).collect(Collectors.toList()))};
                        // Looks up electronic bills whose ids equal each entry draft's
                        // sourcebillid, reading the query type and the electronic-bank status.
                        DynamicObjectCollection elecBills = QueryServiceHelper.query("cdm_electronicbill", "id,querydrafttype,ebstatus", filters);
                        // Lists the draftbillno of every entry whose sourcebillid is not among the
                        // returned ids. Example: sourcebillids 101 and 102 with only 101 found
                        // puts 102's draft number into the message. The id list is rebuilt for
                        // each entry.
                        List<String> noExistDraftBills = entrys.stream()
                                .filter(e -> !elecBills.stream().map(e_ -> e_.getLong("id")).collect(Collectors.toList()).contains(e.getDynamicObject("draftbill").getLong("sourcebillid")))
                                .map(e -> e.getDynamicObject("draftbill").getString("draftbillno"))
                                .collect(Collectors.toList());
                        if (!noExistDraftBills.isEmpty()) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("%s为非电票签收的应收票据，无法提交电票。", "TradeBilSubmitEleValidator_6", "tmc-cdm-business", noExistDraftBills));
                        }
                        // Electronic bills whose querydrafttype equals HISTORYHOLD are exempt from
                        // the status check. Each other bill still processing at the EB side, at
                        // the bank, or with status BANK_UNKNOWN adds its own message.
                        for (DynamicObject elecBill : elecBills) {
                            // 判断状态
                            String ebStatus = elecBill.getString("ebstatus");
                            if (EleDraftExistCatEnum.HISTORYHOLD.getValue().equals(elecBill.getString("querydrafttype"))) {
                                continue;
                            }
                            //处理中的票据不能操作
                            if (EbStatus.EB_PROCESSING.getName().equals(ebStatus) || EbStatus.BANK_PROCESSING.getName().equals(ebStatus) || "BANK_UNKNOWN".equals(ebStatus)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("处理中的在手票据，无法提交电票", "TradeBilSubmitEleValidator_26", "tmc-cdm-business"));
                            }
                        }
                        // 交易状态
                        String draftTranStatus = DraftTradeBill.get("draftbilltranstatus")==null?"":DraftTradeBill.getString("draftbilltranstatus");
                        // Without changed entries, only an empty status or FAILING is accepted.
                        // With a changed entry, PORSUCCESS and HANDLEING are accepted as well. A
                        // null field is read as empty, so a fresh bill passes.
                        if (haveChangeBill) {
                            if (!StringUtils.isEmpty(draftTranStatus)
                                    && !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue())
                                    && !draftTranStatus.equals(DraftTranStatusEnum.PORSUCCESS.getValue())
                                    && ! draftTranStatus.equals(DraftTranStatusEnum.HANDLEING.getValue())) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为空、交易失败、部分成功或电票处理中才可以提交电票。", "TradeBilSubmitEleValidator_21", "tmc-cdm-business"));
                            }
                        } else {
                            if (!StringUtils.isEmpty(draftTranStatus) && !draftTranStatus.equals(DraftTranStatusEnum.FAILING.getValue())) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("只有票据交易状态为空或交易失败才可以提交电票。", "TradeBilSubmitEleValidator_1", "tmc-cdm-business"));
                            }
                        }

                        // 票据
                        DynamicObjectCollection tradeEntryCol = DraftTradeBill.getDynamicObjectCollection("entrys");
                        // Catches a bill whose single entry has no draft selected and ends its
                        // checks, since the entry loop below dereferences each draft.
                        if (tradeEntryCol.size() == 1 && null == tradeEntryCol.get(0).getDynamicObject("draftbill")) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("请选择票据。", "TradeBilSubmitEleValidator_7", "tmc-cdm-business"));
                            continue;
                        }

                        // Every entry needs an electronic draft type (from eleDraftTypeIdSet) and
                        // an electronic direct-connect setting whose default account is the
                        // draft's bank account. A failing entry adds its own message each time.
                        for (DynamicObject tradeEntry : tradeEntryCol) {
                            DynamicObject draftBill = (DynamicObject) tradeEntry.get("draftbill");
                            DynamicObject draftBillType = (DynamicObject) draftBill.get("draftbilltype");
                            if (!eleDraftTypeIdSet.contains(draftBillType.getLong("id"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("业务处理的票据中存在纸票，不能提交电票。", "TradeBilSubmitEleValidator_2", "tmc-cdm-business"));
                            }

                            // 校验电票直连设置中维护了对应的默认票据账号，没维护给出提示
                            DynamicObject bankAcct = draftBill.getDynamicObject("bankaccount");
                            // A draft without a bank account uses id 0. A bank account whose
                            // primary key is null yields a null id. Otherwise the key's string
                            // form is parsed to Long.
                            Long drawerAccountId = bankAcct == null ? Long.valueOf(0L) : Optional.ofNullable(bankAcct.getPkValue())
                                    .map(o -> Long.valueOf(o.toString())).orElseGet(() -> null);

                            QFilter qFilter = new QFilter("defaultaccount.id", "=", drawerAccountId);
                            // Only ids are loaded. An empty result means no setting names this
                            // account as its default.
                            Map<Object, DynamicObject> eleConSet = BusinessDataServiceHelper.loadFromCache("cdm_electicdirconset", "id", new QFilter[]{qFilter});
                            if (EmptyUtil.isEmpty(eleConSet)) {
                                addErrorMessage(dataEntity,
                                        ResManager.loadKDString("请在电票直连设置内维护默认票据账号。", "TradeBilSubmitEleValidator_3", "tmc-cdm-business"));
                            }
                        }

                        // Discount requires a non-zero rate. Rates come from each discountentry
                        // row when entries are edited by hand, otherwise from the header rate.
                        if ("discount".equalsIgnoreCase(tradeType)) {
                            /** 业务操作选择贴现时，贴现利率必须大于0 */
                            if (DraftTradeBill.getBoolean("iseditdiscountentry")) {
                                // compareTo ignores scale, so a row with dis_rate 0.00 counts as
                                // zero and fails, just as 0 does.
                                boolean haveZero = DraftTradeBill.getDynamicObjectCollection("discountentry").stream()
                                        .anyMatch(e -> e.getBigDecimal("dis_rate").compareTo(BigDecimal.ZERO) == 0);
                                if (haveZero) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("贴现业务提交电票，贴现利息明细中的“贴现利率”必须大于0。", "TradeBilSubmitEleValidator_25", "tmc-cdm-business"));
                                }
                            } else {
                                // The header rate is compared without a null check, so the field
                                // must hold a value for discount bills.
                                BigDecimal discountRate = DraftTradeBill.getBigDecimal("rate");
                                if (discountRate.compareTo(BigDecimal.ZERO) == 0) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("贴现业务提交电票，贴现利率必须大于0。", "TradeBilSubmitEleValidator_22", "tmc-cdm-business"));
                                }
                            }
                            /** 受理机构的银行类别和行名行号校验 */
                            DynamicObject reBody = DraftTradeBill.getDynamicObject("recbody");
                            // The accepting institution is optional. When present, its bebank must
                            // be set. A missing bank_cate only skips the BC-0030 other-code check.
                            if (!ObjectUtils.isEmpty(reBody)) {
                                DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");// 银行类别
                                DynamicObject bebankDyn = reBody.getDynamicObject("bebank");// 行名行号
                                if (EmptyUtil.isEmpty(bebankDyn)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("受理机构的银行类别或行名行号为空，请维护。", "TradeBilSubmitEleValidator_12", "tmc-cdm-business"));
                                } else {
                                    Long beBankId = bebankDyn.getLong("id");
                                    // Queries the bebank record by id to read other_code and the
                                    // province and city fields checked below.
                                    DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank",
                                            "id,name,other_code,country,country.number,country.name,provincetxt,citytxt", new QFilter[]{new QFilter("id", "=", beBankId)});
                                    if (EmptyUtil.isNoEmpty(bank_cate)) {
                                        String number2 = bank_cate.getString("number");
                                        String otherCode = beBank.getString("other_code");
                                        // The bank category numbered BC-0030 additionally needs
                                        // other_code filled on the bebank record, as the message
                                        // explains.
                                        if ("BC-0030".equals(number2) && StringUtil.isEmpty(otherCode)) {
                                            addErrorMessage(dataEntity, ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构", "TradeBilSubmitEleValidator_11", "tmc-cdm-business"));
                                        }
                                    }

                                    // BeBankHelper decides whether the bebank's province and city
                                    // fields are empty. The message names the record by its name.
                                    if (BeBankHelper.isBeBankProvinceCityFromBankEmpty(beBank)) {
                                        addErrorMessage(dataEntity, ResManager.loadKDString("合作金融机构“%s”对应行名行号基础数据的省份（银企）、城市（银企）字段为空，请先前往“基础服务云>基础资料>公共数据>行名行号”维护。", "CDM-E-207783", "tmc-cdm-business",beBank.getString("name")));
                                    }
                                }
                            }
                            // 判断票据账号开户行是否有行名行号，没有报错
                            DynamicObject bankAccount = DraftTradeBill.getDynamicObject("bankaccount");
                            // Follows bankaccount to its bank in bd_finorginfo, then to that
                            // bank's bebank in bd_bebank, to apply the same other_code rule to the
                            // payer's own opening bank.
                            if (!ObjectUtils.isEmpty(bankAccount)) {
                                Long bankId = bankAccount.getDynamicObject("bank").getLong("id");
                                DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankId, "bd_finorginfo");
                                DynamicObject bebankDynAcc = (DynamicObject) bank.get("bebank");
                                if (EmptyUtil.isEmpty(bebankDynAcc)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("银行账户的开户行的“行名行号”为空，请维护。", "TradeBilSubmitEleValidator_13", "tmc-cdm-business"));
                                } else {
                                    Long beBankId = bebankDynAcc.getLong("id");
                                    DynamicObject beBank = BusinessDataServiceHelper.loadSingle(beBankId, "bd_bebank");

                                    String otherCode = beBank.getString("other_code");
                                    DynamicObject bank_cate = bank.getDynamicObject("bank_cate");
                                    if (EmptyUtil.isNoEmpty(bank_cate)) {
                                        // Loads the bank category record because only its number
                                        // identifies BC-0030.
                                        DynamicObject bankCat = BusinessDataServiceHelper.loadSingle(Long.valueOf(bank_cate.getLong("id")), "bd_bankcgsetting");
                                        String number = bankCat.getString("number");
                                        if ("BC-0030".equals(number) && StringUtil.isEmpty(otherCode)) {
                                            addErrorMessage(dataEntity, ResManager.loadKDString("光大银行贴现需要在行名行号其他代码处维护银行账号开户行及受理机构的机构号，具体机构号请咨询贴现机构", "TradeBilSubmitEleValidator_11", "tmc-cdm-business"));
                                        }

                                    } else {
                                        // With no bank category the other_code check is skipped
                                        // and only logged.
                                        logger.info("bank_cate is null");
                                    }
                                }
                            }
                            // "是否协议付息"是：
                            // 需要填写付息人类型、付息人、付息人银行账号、付息人账号开户银行
                            boolean isPaybyAgree = DraftTradeBill.getBoolean("ispaybyagree");
                            // With agreed interest payment on, an empty payer type fails outright.
                            // Type "other" needs only the free-text payer name. Any other type
                            // needs the payer, the opening bank and the bank account number.
                            if(isPaybyAgree){
                                String agreePayerType = DraftTradeBill.getString("agreepayertype");
                                if(EmptyUtil.isNoEmpty(agreePayerType)){
                                    if("other".equals(agreePayerType)){
                                        String payerOfinterestName = DraftTradeBill.getString("payerofinterestname");
                                        //不需要主数据
                                        if(EmptyUtil.isEmpty(payerOfinterestName)){
                                            addErrorMessage(dataEntity, ResManager.loadKDString("协议付息开启时，请完善协议付息人类型、付息人、付息人银行账号、付息人账号开户行等信息。", "TradeBilSubmitEleValidator_12_1", "tmc-cdm-business"));
                                        }
                                    }else {
                                        // 非其他类型，需要基础资料
                                        DynamicObject payerOfInterest = DraftTradeBill.getDynamicObject("payerofinterest");
                                        DynamicObject payinterOpenbank = DraftTradeBill.getDynamicObject("payinteropenbank");
                                        String payinterBankAccount = DraftTradeBill.getString("payinterbankaccount");
                                        if(EmptyUtil.isEmpty(payerOfInterest)||EmptyUtil.isEmpty(payinterOpenbank)||EmptyUtil.isEmpty(payinterBankAccount)){
                                            addErrorMessage(dataEntity, ResManager.loadKDString("协议付息开启时，请完善协议付息人类型、付息人、付息人银行账号、付息人账号开户行等信息。", "TradeBilSubmitEleValidator_12_1", "tmc-cdm-business"));
                                        }
                                    }
                                }else {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("协议付息开启时，请完善协议付息人类型、付息人、付息人银行账号、付息人账号开户行等信息。", "TradeBilSubmitEleValidator_12_1", "tmc-cdm-business"));
                                }
                            }
                        }
                        // 收款时：校验票据收款开户行对应行名行号的省份、城市是否维护
                        if ("collect".equalsIgnoreCase(tradeType)) {
                            // For collect, each draft's receiverbank id is used, or 0 when it is
                            // empty, to fetch the bebank record whose province and city
                            // BeBankHelper then checks.
                            for (DynamicObject entry : entrys) {
                                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                                DynamicObject receiverBank = draftBill.getDynamicObject("receiverbank");
                                long receiverBankId = EmptyUtil.isEmpty(receiverBank) ? 0 : receiverBank.getLong("id");
                                DynamicObject beBank = QueryServiceHelper.queryOne("bd_bebank",
                                        "id,name,other_code,country,country.number,country.name,provincetxt,citytxt", new QFilter[]{new QFilter("id", "=", receiverBankId)});
                                if (BeBankHelper.isBeBankProvinceCityFromBankEmpty(beBank)) {
                                    addErrorMessage(dataEntity, ResManager.loadKDString("合作金融机构“%s”对应行名行号基础数据的省份（银企）、城市（银企）字段为空，请先前往“基础服务云>基础资料>公共数据>行名行号”维护。", "CDM-E-207783", "tmc-cdm-business",beBank.getString("name")));
                                }
                            }
                        }
                        // 业务操作为背书时，校验对方账户名称
                        if ("endorse".equalsIgnoreCase(tradeType)) {
                            // checkOppAccName returns an error text or an empty value. Only a
                            // non-empty text is added as a message.
                            String msgErr = TradeBillHelper.checkOppAccName(cdmBizResource, DraftTradeBill);
                            if (EmptyUtil.isNoEmpty(msgErr)) {
                                addErrorMessage(dataEntity, msgErr);
                            }
                        }

                        //选择“已失败重付/拒收退票”的票据不能提交电票
                        DynamicObjectCollection entryList = DraftTradeBill.getDynamicObjectCollection("entrys");
                        // The message appears only when every entry is flagged for failed repay or
                        // reject-refund. Example: one entry with entryisrepay true and one with
                        // both flags false gives no error. allMatch on an empty entry collection
                        // returns true.
                        boolean isRepayOrRejectRefund = entryList.stream().allMatch(e -> e.getBoolean("entryisrepay") || e.getBoolean("entryisrejectrefund"));
                        if (isRepayOrRejectRefund) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("已失败重付或拒收退票的票据不能提交电票。", "TradeBilSubmitEleValidator_14", "tmc-cdm-business"));
                        }
                    }
                }
            }
            // Reached after all bills are processed, whether or not errors were recorded.
            logger.info("提交电票校验执行完成。");
        } catch (Exception e) {
            // The exception is logged with its stack and thrown again, so a failing lookup aborts
            // the whole batch.
            logger.error("TradeBilSubmitEleValidator has error", e);
            throw e;
        }

    }

    /**
     * 根据业务处理单的业务操作转换电票操作类型
     */
    ElcDraftBillOpEnum transferOpEnum(String bizType) {
        // A switch on a String calls hashCode on it, so a null bizType throws NullPointerException
        // rather than returning null.
        switch (bizType) {
            case "endorse":
                return ElcDraftBillOpEnum.NOTEENDORSE;
            case "discount":
                return ElcDraftBillOpEnum.NOTEDISCOUNT;
            case "pledge":
                return ElcDraftBillOpEnum.PLEDGENOTE;
            case "rlspledge":
                return ElcDraftBillOpEnum.REMOVEPLEDGE;
            case "collect":
                return ElcDraftBillOpEnum.PRESENTPAYMENT;
            // Any other operation, such as "refund" or "payinterest", gets null, which validate
            // reports as unsupported.
            default:
                return null;
        }
    }

    /**
     * Returns the subset of the given draft-type ids whose cdm_billtype record has billmedium "2".
     * Types outside this set are reported as paper drafts in validate. When the query finds
     * nothing, an empty set is returned instead of null.
     */
    private Set<Long> getEleDraftTypes(Set<Long> draftTypeIdSet) {
        Set<Long> eleDraftTypeIdSet = new HashSet<>(16);
        DynamicObjectCollection draftBillTypeColl = QueryServiceHelper.query("cdm_billtype", "id", new QFilter[]{new QFilter("id", "in", draftTypeIdSet), new QFilter("billmedium", "=", "2")});
        if (EmptyUtil.isNoEmpty(draftBillTypeColl)) {
            eleDraftTypeIdSet = draftBillTypeColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        }
        return eleDraftTypeIdSet;
    }

    /**
     * Reads the system parameter map for the given companies. It keeps the ids whose
     * iselectronicbill value is Boolean true or exactly the string "true". Keys are parsed with
     * Long.parseLong, so each key must be a numeric company id. A missing value leaves the company
     * out.
     */
    private Set<Long> getParams(Set<Long> companyIdSet) {
        Set<Long> openParamIdSet = new HashSet<>(16);
        Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
        for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
            String keyId = paraMap.getKey();
            Map<String, Object> valueMap = paraMap.getValue();
            Object iselectronicbill = valueMap.get("iselectronicbill");
            if (null != iselectronicbill) {
                boolean isTrue = false;
                if (iselectronicbill instanceof Boolean) {
                    isTrue = (boolean) iselectronicbill;
                } else {
                    // equals on the raw object matches only a String equal to "true", so values
                    // such as "TRUE" or "1" count as disabled.
                    isTrue = ("true".equals(iselectronicbill));
                }
                if (isTrue) {
                    openParamIdSet.add(Long.parseLong(keyId));
                }
            }
        }
        return openParamIdSet;
    }
}
