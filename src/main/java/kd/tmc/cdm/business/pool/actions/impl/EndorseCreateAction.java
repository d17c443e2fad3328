/*
 * Creates, saves, submits and audits the endorsement trade bills (cdm_drafttradebill) that a
 * draft-pool transfer bill needs for its current step, then links them back to the transfer
 * entries. validate checks the draft's bank account and may preset createpoolaccount on the
 * transfer bill. doExecute then reuses trade bills left by an earlier failed run and pushes new
 * ones for entries that still lack one. It fills endorsee, owning company, debtor bank data and
 * counterpart account name, runs save, submit and audit, and writes the trade bill ids back to the
 * entries. The bank fill-in reads instance fields that predealBankAccountInfoBatch and
 * findByAmAccount load in bulk just before the per-bill loop. Entries flagged isneedpush for a
 * push are unflagged again by setPushInfo when the run fails, yields nothing or succeeds.
 */
package kd.tmc.cdm.business.pool.actions.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.pool.state.TransferStateEnums;
import kd.tmc.cdm.common.enums.DispatchRuleEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.TransBillOpStatusEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.BotpHelper;
import kd.tmc.cdm.common.helper.RecEleDraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 背书处理单创建
 */
public class EndorseCreateAction extends AbstractTransferAction {

    private static final Log logger = LogFactory.getLog(EndorseCreateAction.class);
    /**
     * Account number taken from the endorsee company's first cdm_electicdirconset row, used when a
     * draft's bank category has no matching setting; it is only ever assigned, never cleared, so
     * it keeps its value across later runs on the same instance.
     */
    private String remainBankNumberStr = "";

    /**
     * Account number from the endorsee company's first am_accountbank row, set by findByAmAccount
     * and used as the last fallback; doExecute writes it into bankacct even while it is still the
     * empty string.
     */
    private String remainBankNumberStrByAm = "";
    /**
     * bd_finorginfo row (bebank, union_number) for the bank of remainBankNumberStr; while it is
     * null, the fallback fills only bankacct and leaves bankcode and bank empty.
     */
    private DynamicObject remainBankAccount = null;

    /**
     * bd_finorginfo row for the bank of remainBankNumberStrByAm, supplying bankcode and bank in
     * the last fallback.
     */
    private DynamicObject remainBankAccountByAm = null;

    /**
     * 票据id and 金融机构id
     */
    private Map<Long, Long> draftIdAndBankIdMap = new HashMap<>();
    /**
     * 金融机构id and 银行类别id
     */
    private Map<Long, Long> bdFinOrgIdAndCateIdMap = new HashMap<>();

    /**
     * cdm_electicdirconset rows keyed by their directconnchannel id; the rows are queried with
     * bank category ids as the channel, so doExecute looks them up with a category id, and the
     * first row wins when two share a channel.
     */
    private Map<Long, DynamicObject> directConnChannelIdAndDyMap = new HashMap<>();
    /**
     * 金融机构id and 金融机构信息（电票直连设置）
     */
    private Map<Object, DynamicObject> bdfinorginfoByConsetMap = new HashMap<>();
    /**
     * 银行类别id and 银行账户
     */
    private Map<Long, DynamicObject> bankCateAndDyMapByAm = new HashMap<>();
    /**
     * 金融机构id and 金融机构信息（银行账户）
     */
    private Map<Object, DynamicObject> bdfinorginfoByAmMap = new HashMap<>();


    /**
     * Runs the base checks first and returns false when they fail. When isSubmitEle() holds, the
     * draft bill on the current entry must carry a bank account, otherwise a KDBizException is
     * raised. If the transfer bill has a sourcebillid, its dispatch rule is not DIRECT and
     * RecEleDraftHelper.judgeOfEleOrPaperBill returns true, getCreatePoolOrg sets
     * createpoolaccount, which doExecute later reads in the ENDORSEUP_CREATE state. Every other
     * path returns true.
     */
    @Override
    public boolean validate() {
        boolean validate = super.validate();
        if (!validate) {
            logger.info("EndorseCreateAction validate is false");
            return false;
        }
        DynamicObject transferBill = context.getTransferBill();
        DynamicObject transferEntry =  context.getTransferEntry();
        DynamicObject draftBill = transferEntry.getDynamicObject("e_draftbill");
        if (isSubmitEle()) {
            DynamicObject bankAccount = draftBill.getDynamicObject("bankaccount");
            if (Objects.isNull(bankAccount)) {
                throw new KDBizException(ResManager.loadKDString("票据介质为电票时，银行账户为必填项。", "EndorseCreateAction_1", "tmc-cdm-business", new Object[0]));
            }
            Long resourceId = transferBill.getLong("sourcebillid");
            String dispatchrule = transferBill.getString("dispatchrule");
            boolean isDirect = Objects.equals(dispatchrule, DispatchRuleEnum.DIRECT.getValue());
            if (EmptyUtil.isNoEmpty(resourceId) && !isDirect) {
                boolean judgeOfEleOrPaperBill = RecEleDraftHelper.judgeOfEleOrPaperBill(transferBill, draftBill);
                logger.info("judgeOfEleOrPaperBill is:" + judgeOfEleOrPaperBill);
                if (judgeOfEleOrPaperBill) {
                    // 根据原票据账户的银行类别，从电票直连设置中取创建方的默认账户
                    DynamicObject bankAccountDy =  TmcDataServiceHelper.loadSingle(bankAccount.getPkValue(), "bd_accountbanks");
                    // The account is reloaded as a full bd_accountbanks record so getCreatePoolOrg
                    // can walk bank.bank_cate on it.
                    getCreatePoolOrg(transferBill, bankAccountDy);
                }
            }
        }
        return true;
    }

    /**
     * Picks the create-side pool account from the company's cdm_electicdirconset settings and
     * stores it in createpoolaccount. The first choice is the setting whose directconnchannel equals
     * the bank category id read from the account's bank. Otherwise, among all settings of the
     * company, the first one marked istransbank is used, else whichever entry the returned map
     * yields first. With no setting at all, createpoolaccount is left as it was. The caller must
     * pass a record whose bank and bank.bank_cate are loaded, since both are dereferenced
     * directly.
     */
    private void getCreatePoolOrg(DynamicObject transferBill, DynamicObject bankAccount) {
        DynamicObject createPoolOrg = transferBill.getDynamicObject("company");
        // 按账户组织 + 银行类别id 查找电票直连设置
        long bankId = bankAccount.getDynamicObject("bank").getDynamicObject("bank_cate").getLong("id");
        QFilter billBankIdIdFilter = new QFilter("directconnchannel", "=", bankId);
        QFilter createOrgIdFilter = new QFilter("company", "=", createPoolOrg.getPkValue());
        // 先取单银行的维护
        DynamicObject eleDirectSetListByBank = BusinessDataServiceHelper.loadSingleFromCache("cdm_electicdirconset",
                "id,defaultaccount", new QFilter[]{createOrgIdFilter, billBankIdIdFilter});
        if (EmptyUtil.isEmpty(eleDirectSetListByBank)) {
            Map<Object, DynamicObject> eleDirectSetListByCreateOrg = BusinessDataServiceHelper.loadFromCache("cdm_electicdirconset",
                    "id,defaultaccount,istransbank", new QFilter[]{createOrgIdFilter});
            if (EmptyUtil.isNoEmpty(eleDirectSetListByCreateOrg)) {
                // Example: settings S1 (istransbank false) and S2 (istransbank true) give S2's
                // default account; with both false, the account of the first map entry is used.
                List<DynamicObject> istransbankList = eleDirectSetListByCreateOrg.values().stream().filter(x -> x.getBoolean("istransbank")).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(istransbankList)) {
                    transferBill.set("createpoolaccount", istransbankList.get(0).getDynamicObject("defaultaccount"));
                } else {
                    transferBill.set("createpoolaccount", eleDirectSetListByCreateOrg.values().iterator().next().getDynamicObject("defaultaccount"));
                }
            }
        } else {
            transferBill.set("createpoolaccount", eleDirectSetListByBank.getDynamicObject("defaultaccount"));
        }

    }


    /**
     * Builds the trade bills for the current step and drives them through save, submit and audit.
     * On a retry (fromFailResend or entry status FAIL), trade bills already generated from this
     * transfer bill are reused, and their entries are dropped from the set to push. Entries still
     * lacking a trade bill are flagged isneedpush, saved and pushed through BotpHelper. The
     * collected bills get endorsee, owning company and bank data by TransferStateEnums state,
     * debtor bank fields where bankacct is empty, and an oppaccname. Their ids then go back into
     * outendorsebill or inendorsebill with status SUCCESS; an empty result, a failed retry save or
     * a failed last operation raises KDBizException.
     */
    @Override
    protected boolean doExecute() {
        DynamicObject transferBill = context.getTransferBill();
        DynamicObject transferEntry =  context.getTransferEntry();
        boolean fromFailResend = context.getFromFailResend();
        // Starts as every entry id of the bill; on retry, entries that already own a trade bill
        // are removed, so what is left is the set still to push.
        Set<Long> entryIdSet = transferBill.getDynamicObjectCollection("entryentity").stream().
                map(e -> e.getLong("id")).collect(Collectors.toSet());
        logger.info("EndorseCreateAction doExecute start that。" + fromFailResend + ",entryIdSet size:" + entryIdSet.size());
        List<DynamicObject> tradeBillList = new ArrayList<>(16);
        String dispatchRule = transferBill.getString("dispatchrule");
        String bizType = transferBill.getString("biztype");
        // The step code drives the endorsee filter on retry, the single-deal test and whether the
        // write-back uses outendorsebill or inendorsebill.
        String e_opbilltsteps = transferEntry.getString("e_opbilltsteps");
        // isSingleDeal marks the indirect allocate flow at its downward step: only the current
        // entry is pushed and kept, and its trade bill goes to outendorsebill one to one.
        boolean isSingleDeal = DispatchRuleEnum.INDIRECT.getValue().equals(dispatchRule) &&
                "allocate".equals(bizType) && "endorsedown_create".equals(e_opbilltsteps);
        // Ids of trade bills found from a previous run; when non-empty, the operation phase takes
        // the branch that saves only the newly pushed bills.
        Set<Long> hashPushedIdSet = new HashSet<>(16);
        // Entries flagged isneedpush in this run, so setPushInfo clears exactly those flags on
        // error, on empty output or after a successful push.
        Set<Long> pushEntryIdSet = new HashSet<>(16);
        try {
            //重试+下推
            String e_transoptionstatus = transferEntry.getString("e_transoptionstatus");
            // Only a resend or a failed entry status looks for leftovers; a first run goes
            // straight to the push.
            if (fromFailResend || TransBillOpStatusEnum.FAIL.getValue().equals(e_transoptionstatus)) {
                // Matches trade bills generated from this transfer bill for any of its entries;
                // the switch below narrows them to the endorsee of the current step.
                QFilter qFilters = new QFilter("sourcebilltype", "=", "cdm_draftallocation")
                        .and(new QFilter("allocbillentryid", "in", entryIdSet))
                        .and(new QFilter("sourcebillid", "=", transferBill.getLong("id")));
                // 按当前步骤确定被背书人，查询已生成的业务处理单
                switch (e_opbilltsteps) {
                    // Downward and plain endorse steps endorse to the in-company, the upward step
                    // to the pool's company; any other step adds no endorsee condition.
                    case "endorse_create":
                    case "endorsedown_create":
                        qFilters.and(new QFilter("beendorsor", "=", transferBill.getDynamicObject("incompany").getLong("id")));
                        break;
                    case "endorseup_create":
                        qFilters.and(new QFilter("beendorsor", "=", transferBill.getDynamicObject("billpool").getDynamicObject("company").getLong("id")));
                        break;
                    default:
                        break;
                }
                DynamicObjectCollection tradeBillArr = QueryServiceHelper.query("cdm_drafttradebill",
                            "id,allocbillentryid", new QFilter[]{qFilters});
                if (EmptyUtil.isNoEmpty(tradeBillArr)) {
                    logger.info("EndorseCreateAction doExecute tradeBillArr is not null。"+ tradeBillArr.get(0).getLong("id"));
                    hashPushedIdSet = tradeBillArr.stream().
                            map(e -> e.getLong("id")).collect(Collectors.toSet());
                    // The query above returns only id and allocbillentryid, so the full trade
                    // bills are loaded here because later steps set fields on them and pass them
                    // to operations.
                    DynamicObject[] tradeBills = BusinessDataServiceHelper.load(hashPushedIdSet.toArray(),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    if (EmptyUtil.isNoEmpty(tradeBills)) {
                        tradeBillList.addAll(Arrays.stream(tradeBills).collect(Collectors.toList()));
                    }
                    // 已经生成的分录id进行移除后，再进行下推
                    Set<Long> allocbillentryidSet = tradeBillArr.stream().
                            map(e -> e.getLong("allocbillentryid")).collect(Collectors.toSet());
                    // Example: entries {11, 12, 13} with an existing trade bill whose
                    // allocbillentryid is 12 leave {11, 13} to push.
                    entryIdSet.removeAll(allocbillentryidSet);
                }
            }
            // When every entry already has a trade bill, no push happens and only the reused bills
            // go on.
            if (EmptyUtil.isNoEmpty(entryIdSet)) {
                logger.info("EndorseCreateAction doExecute tradeBillArr is null。");
                Map<String, String> tCustomParam = new HashMap<>();
                tCustomParam.put("autoallocation", "true");
                // 再判断是否来自付款单
                long sourceBillId = transferBill.getLong("sourcebillid");
                // isfromcas is added only when the source id belongs to an existing cas_paybill; a
                // source id from any other bill type leaves it out.
                if (EmptyUtil.isNoEmpty(sourceBillId)) {
                    DynamicObject casPayBillDy = QueryServiceHelper.queryOne("cas_paybill", "id",
                            new QFilter[]{new QFilter("id", "=", sourceBillId)});
                    if (EmptyUtil.isNoEmpty(casPayBillDy)) {
                        tCustomParam.put("isfromcas", "true");
                    }
                }
                // 已生成业务处理单的分录不再标记下推，其业务处理单id记录到 pushedTradeBillIdSet
                Set<Long> pushedTradeBillIdSet = new HashSet<>(16);
                // Single deal looks only at the current entry; it is flagged when it has no
                // outendorsebill, is still in the push set and no trade bill endorsed to the
                // in-company refers to it yet.
                if (isSingleDeal) {
                    if (EmptyUtil.isEmpty(transferEntry.getLong("outendorsebill")) && entryIdSet.contains(transferEntry.getLong("id"))) {
                        Long entryId = transferEntry.getLong("id");
                        long inCompanyId = transferBill.getDynamicObject("incompany").getLong("id");
                        // Besides its answer, queryPushedAllocEntryId adds the ids of any trade
                        // bills it finds to pushedTradeBillIdSet, so an entry with an existing
                        // bill is not flagged again but its bill is still loaded after the push.
                        Set<Long> tradeBillAllocEntryIdSet = queryPushedAllocEntryId(entryId, pushedTradeBillIdSet, inCompanyId);
                        if (!tradeBillAllocEntryIdSet.contains(entryId)) {
                            transferEntry.set("isneedpush", true);
                            pushEntryIdSet.add(entryId);
                            // The flag is stored with the whole transfer bill before
                            // BotpHelper.push is called.
                            SaveServiceHelper.save(new DynamicObject[]{transferBill});
                        }
                    }
                } else {
                    // 非背向时根据方向确定在哪个位置找目标就行了
                    DynamicObjectCollection entitys = transferBill.getDynamicObjectCollection("entryentity");
                    // Records whether any entry was flagged, so the bill is saved once after the
                    // loop and only when needed.
                    boolean isNeedUpdate = false;
                    for (DynamicObject entity : entitys) {
                        Long  entryId = entity.getLong("id");
                        // 向下：按分录id + 调入公司判断是否已生成
                        if ("endorsedown_create".equals(e_opbilltsteps)) {
                            // Downward step: entries that already hold an outendorsebill are
                            // skipped, and only trade bills endorsed to the in-company count as
                            // existing.
                            if (EmptyUtil.isEmpty(entity.getLong("outendorsebill")) && entryIdSet.contains(entryId)) {
                                long inCompanyId = transferBill.getDynamicObject("incompany").getLong("id");
                                Set<Long> tradeBillAllocEntryIdSet = queryPushedAllocEntryId(entryId, pushedTradeBillIdSet, inCompanyId);
                                if (!tradeBillAllocEntryIdSet.contains(entryId)) {
                                    entity.set("isneedpush", true);
                                    pushEntryIdSet.add(entryId);
                                    isNeedUpdate = true;
                                }
                            }
                        } else {
                            // 其他：只按分录id判断是否已生成
                            if (EmptyUtil.isEmpty(entity.getLong("inendorsebill")) && entryIdSet.contains(entryId)) {
                                // Other steps check inendorsebill instead and pass 0L as the
                                // in-company id; queryPushedAllocEntryId adds the beendorsor
                                // condition only when EmptyUtil.isNoEmpty accepts the id.
                                Set<Long> tradeBillAllocEntryIdSet = queryPushedAllocEntryId(entryId, pushedTradeBillIdSet, 0L);
                                if (!tradeBillAllocEntryIdSet.contains(entryId)) {
                                    entity.set("isneedpush", true);
                                    pushEntryIdSet.add(entryId);
                                    isNeedUpdate = true;
                                }
                            }
                        }
                    }
                    if (isNeedUpdate) {
                        SaveServiceHelper.save(new DynamicObject[]{transferBill});
                    }
                }
                // Pushes the transfer bill into cdm_drafttradebill with autoallocation and, when
                // set, isfromcas; only a non-empty result clears the flags and joins
                // tradeBillList.
                DynamicObject[] tradeBillsByPushNow = BotpHelper.push(transferBill, "cdm_drafttradebill", tCustomParam);
                if (EmptyUtil.isNoEmpty(tradeBillsByPushNow)) {
                    setPushInfo(transferBill, pushEntryIdSet);
                    tradeBillList.addAll(Arrays.stream(tradeBillsByPushNow).collect(Collectors.toList()));
                }
                // Trade bills that queryPushedAllocEntryId found for entries that were not flagged
                // are loaded and processed alongside the new ones.
                if (!pushedTradeBillIdSet.isEmpty()) {
                    DynamicObject[] pushedTradeBills = BusinessDataServiceHelper.load(pushedTradeBillIdSet.toArray(),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    tradeBillList.addAll(Arrays.stream(pushedTradeBills).collect(Collectors.toList()));
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup or push clears this run's flags in memory and rethrows the
            // same exception.
            logger.error("调拨单下推业务处理单异常。", e);
            setPushInfo(transferBill, pushEntryIdSet);
            throw e;
        }
        // Nothing was reused, pushed or found: flags are cleared and the run fails with a business
        // error.
        if (EmptyUtil.isEmpty(tradeBillList)) {
            setPushInfo(transferBill, pushEntryIdSet);
            throw new KDBizException(ResManager.loadKDString("票据池调度单下推的业务处理单为空。", "EndorseCreateAction_0", "tmc-cdm-business", new Object[]{}));
        }
        TransferStateEnums currState = context.getCurrState();

        // 背向业务只保留当前分录的业务处理单
        if (isSingleDeal) {
            // Single deal keeps only bills whose sourcebillentryid equals this entry's key, so
            // bills of other entries found on retry are dropped.
            tradeBillList.removeIf(tb -> !Objects.equals(tb.getLong("sourcebillentryid"), transferEntry.getPkValue()));
        }

        DynamicObject createPoolCompany = transferBill.getDynamicObject("billpool").getDynamicObject("company");
        // The single-deal filter can empty the list, so it is checked again with the same message.
        if (tradeBillList.isEmpty()) {
            logger.info("tradeBillList 为空。");
            throw new KDBizException(ResManager.loadKDString("票据池调度单下推的业务处理单为空。", "EndorseCreateAction_0", "tmc-cdm-business", new Object[]{}));
        }
        logger.info("tradeBillList size is:" + tradeBillList.size());
        // Upward step: the pool's company becomes the endorsee, the owning company comes from the
        // draft bill of the first entrys row, and bank fields come from createpoolaccount only
        // under the INDIRECT rule; every bill needs at least one entrys row with a draft bill.
        if (currState == TransferStateEnums.ENDORSEUP_CREATE) {
            DynamicObject createAccount = transferBill.getDynamicObject("createpoolaccount");
            // getBankAcctByAm returns null for a null account; fillTradeTypeDy then sets bankacct
            // alone, or nothing when the account itself is null.
            DynamicObject bankAcctByAm = getBankAcctByAm(createAccount);
            for (DynamicObject tradeBillDy : tradeBillList) {
                // 被背书人是创建方，所属公司为票据所在公司
                DynamicObject cpmpanyDy = tradeBillDy.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getDynamicObject("company");
                tradeBillDy.set("beendorsor", createPoolCompany);
                tradeBillDy.set("company", cpmpanyDy);
                if (Objects.equals(dispatchRule, DispatchRuleEnum.INDIRECT.getValue())) {
                    fillTradeTypeDy(createAccount, bankAcctByAm, tradeBillDy);
                }
            }

        } else if (currState == TransferStateEnums.ENDORSEDOWN_CREATE) { // 调入方向
            // Downward step: the endorsee is the in-company and bank fields come from the
            // in-account, again only under the INDIRECT rule.
            DynamicObject inAccount = transferBill.getDynamicObject("inaccount"); // 调入账户
            DynamicObject inAccountByAm = getBankAcctByAm(inAccount);
            for (DynamicObject tradeBillDy : tradeBillList) {
                // 被背书人是调入方，所属公司为票据所在公司
                DynamicObject cpmpanyDy = tradeBillDy.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getDynamicObject("company");
                tradeBillDy.set("beendorsor", transferBill.get("incompany"));
                tradeBillDy.set("company", cpmpanyDy);
                //债务人开户行信息涉及处理
                if (Objects.equals(dispatchRule, DispatchRuleEnum.INDIRECT.getValue())) {
                    fillTradeTypeDy(inAccount, inAccountByAm, tradeBillDy);
                }
            }

        } else if (currState == TransferStateEnums.ENDORSE_CREATE) {
            // Plain endorse step: same endorsee and in-account as the downward step, but bank
            // fields are filled only under the DIRECT rule.
            DynamicObject inAccount = transferBill.getDynamicObject("inaccount"); // 调入账户
            DynamicObject inAccountByAm = getBankAcctByAm(inAccount);
            for (DynamicObject tradeBillDy : tradeBillList) {
                // 被背书人是调入方，所属公司为票据所在公司
                DynamicObject cpmpanyDy = tradeBillDy.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill").getDynamicObject("company");
                tradeBillDy.set("beendorsor", transferBill.getDynamicObject("incompany"));
                tradeBillDy.set("company", cpmpanyDy);
                //债务人开户行信息涉及处理
                if (Objects.equals(dispatchRule, DispatchRuleEnum.DIRECT.getValue())) {
                    fillTradeTypeDy(inAccount, inAccountByAm, tradeBillDy);
                }
            }
        }
        // 这里填充债务人银行信息
        Set<Long> closeSubmEleByBatch = isCloseSubmEleByBatch(tradeBillList);
        if (EmptyUtil.isNoEmpty(closeSubmEleByBatch)) {
            // Targets bills of those draft types whose bankacct is still empty after the
            // state-specific filling above.
            List<DynamicObject> tradeBillBankEmptyList = tradeBillList.stream()
                    .filter(e -> closeSubmEleByBatch.contains(e.getDynamicObject("drafttype").getLong("id")) && EmptyUtil.isEmpty(e.getString("bankacct"))).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(tradeBillBankEmptyList)) {
                // Draft bill ids from every entrys row of those bills, used to load the lookup
                // maps in one pass; the loop below reads only each bill's first row.
                Set<Long> draftBillIdSet = tradeBillBankEmptyList.stream().map(e -> e.getDynamicObjectCollection("entrys")).filter(o2 -> !CollectionUtils.isEmpty(o2)).flatMap(Collection::stream).map(e -> e.getDynamicObject("draftbill").getLong("id")).collect(Collectors.toSet());
                // Must run before the loop: it replaces draftIdAndBankIdMap,
                // bdFinOrgIdAndCateIdMap, directConnChannelIdAndDyMap and the fallback fields that
                // the loop reads.
                predealBankAccountInfoBatch(tradeBillBankEmptyList, draftBillIdSet);
                for (DynamicObject tradeBillDy : tradeBillBankEmptyList) {
                    String bankAcctStr = tradeBillDy.getString("bankacct");
                    DynamicObject draftBillDy = tradeBillDy.getDynamicObjectCollection("entrys").get(0).getDynamicObject("draftbill");
                    // The draft id maps to the financial institution of the draft's own bank
                    // account.
                    long bankId = draftIdAndBankIdMap.get(draftBillDy.getLong("id"));
                    // Proceeds only when bankacct is still empty and a bank id was found for the
                    // draft.
                    if (!EmptyUtil.isNoEmpty(bankAcctStr) && !EmptyUtil.isEmpty(bankId)) {
                        // 票据id + 金融机构id 拿到渠道id
                        long cateId = bdFinOrgIdAndCateIdMap.get(bankId);
                        // Order of sources for a bill: the endorsee's setting for that category,
                        // then remainBankNumberStr, then an am_accountbank account of that
                        // category, then remainBankNumberStrByAm.
                        DynamicObject consetDy = directConnChannelIdAndDyMap.get(cateId);
                        if (EmptyUtil.isNoEmpty(consetDy)) {
                            // 拿到直连设置的默认账户
                            tradeBillDy.set("bankacct", consetDy.getString("defaultaccount.bankaccountnumber"));
                            long bconsetBnkId = consetDy.getLong("defaultaccount.bank");
                            // bdfinorginfoByConsetMap holds only the banks of the matched
                            // settings' default accounts; when the bank is absent, bankcode and
                            // bank stay empty while bankacct is already set.
                            DynamicObject bdfinorginfoDy = bdfinorginfoByConsetMap.get(bconsetBnkId);
                            if (EmptyUtil.isNoEmpty(bdfinorginfoDy)) {
                                tradeBillDy.set("bankcode", bdfinorginfoDy.getString("union_number"));
                                tradeBillDy.set("bank", bdfinorginfoDy.getDynamicObject("bebank"));
                            }
                        } else {
                            // 取公司电票直连设置中的某一个默认账户填充
                            if (EmptyUtil.isNoEmpty(remainBankNumberStr)) {
                                tradeBillDy.set("bankacct", remainBankNumberStr);
                                if (EmptyUtil.isNoEmpty(remainBankAccount)) {
                                    tradeBillDy.set("bankcode", remainBankAccount.getString("union_number"));
                                    tradeBillDy.set("bank", remainBankAccount.getDynamicObject("bebank"));
                                }
                            } else {
                                // 再从银行账户中按银行类别寻找对应的账户填充
                               DynamicObject bankByAmDy = bankCateAndDyMapByAm.get(cateId);
                               if (EmptyUtil.isNoEmpty(bankByAmDy)) {
                                   tradeBillDy.set("bankacct", bankByAmDy.getString("bankaccountnumber"));
                                   long bankIdByAm = bankByAmDy.getLong("bank");
                                   DynamicObject bdfinorginfoByAm = bdfinorginfoByAmMap.get(bankIdByAm);
                                   if (EmptyUtil.isNoEmpty(bdfinorginfoByAm)) {
                                       tradeBillDy.set("bankcode", bdfinorginfoByAm.getString("union_number"));
                                       tradeBillDy.set("bank", bdfinorginfoByAm.getDynamicObject("bebank"));
                                   }
                               } else {
                                   // 这里取公司的第一个银行账户填充，不然就导致直接生成失败
                                   tradeBillDy.set("bankacct", remainBankNumberStrByAm);
                                   if (EmptyUtil.isNoEmpty(remainBankAccountByAm)) {
                                       tradeBillDy.set("bankcode", remainBankAccountByAm.getString("union_number"));
                                       tradeBillDy.set("bank", remainBankAccountByAm.getDynamicObject("bebank"));
                                   }
                               }
                            }
                        }
                    }
                }
            }
        }
        // 业务处理单的对方户名填充
        setOppAccNameBatch(tradeBillList);
        // The same options go to every save, submit and audit below: autoallocation, isindrect
        // taken from isSingleDeal, and WF.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("autoallocation", "true");
        operateOption.setVariableValue("isindrect", String.valueOf(isSingleDeal));
        operateOption.setVariableValue("WF", "TRUE");
        OperationResult result = null;
        try {
            logger.info("isFromReFail is:");
            // Retry branch: bills pushed now still need saving, while bills reused from the
            // earlier run already exist and go straight to the status split.
            if (EmptyUtil.isNoEmpty(hashPushedIdSet)) {
                // The set is copied into an effectively final local so the stream lambdas can
                // capture it.
                Set<Long> finalHashPushedIdSet = hashPushedIdSet;
                List<DynamicObject> newPushTradeBillColl = tradeBillList.stream().filter(e -> !finalHashPushedIdSet.contains(e.getLong("id"))).collect(Collectors.toList());
                List<DynamicObject> hasPushTradeBillColl = tradeBillList.stream().filter(e -> finalHashPushedIdSet.contains(e.getLong("id"))).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(newPushTradeBillColl)) {
                    // After a successful save, the saved bills are reloaded by their success ids
                    // and merged with the reused ones; on failure the reused bills still proceed,
                    // and result ends with the save failure even when a later operation succeeds.
                    result = doOperate("save",
                            "cdm_drafttradebill", newPushTradeBillColl.toArray(new DynamicObject[0]), operateOption);
                    if (result.isSuccess()) {
                        DynamicObject[] saveDys = BusinessDataServiceHelper.load(result.getSuccessPkIds().stream().map(o2 -> Long.parseLong(o2.toString())).toArray(),
                                MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                        if (EmptyUtil.isNoEmpty(newPushTradeBillColl)) {
                            hasPushTradeBillColl.addAll(Arrays.stream(saveDys).collect(Collectors.toList()));
                        }
                    }
                }
                OperationResult saveResult = result;
                // Bills in status "A" are submitted first and bills in status "B" go straight to
                // audit; bills in any other status are left untouched.
                Map<String, List<DynamicObject>> tradeListByStatus = hasPushTradeBillColl.stream().collect(Collectors.groupingBy(e -> e.getString("billstatus")));
                // groupingBy yields no key for a status no bill has, so get returns null, hence
                // the empty checks.
                List<DynamicObject> saveTradeList = tradeListByStatus.get("A");
                List<DynamicObject> submitTradeList = new ArrayList<>(16);
                if (EmptyUtil.isNoEmpty(tradeListByStatus.get("B"))) {
                    submitTradeList.addAll(tradeListByStatus.get("B"));
                }
                if (EmptyUtil.isNoEmpty(saveTradeList)) {
                    result = doOperate("submit", "cdm_drafttradebill",
                            saveTradeList.toArray(new DynamicObject[0]), operateOption);
                    if (result.isSuccess()) {
                        // Submitted bills are reloaded by the ids in the result so the audit sees
                        // their stored version.
                        DynamicObject[] submitDys = BusinessDataServiceHelper.load(result.getSuccessPkIds().stream().map(o2 -> Long.parseLong(o2.toString())).toArray(),
                                MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                        submitTradeList.addAll(Arrays.stream(submitDys).collect(Collectors.toList()));
                    }
                }
                if (EmptyUtil.isNoEmpty(submitTradeList)) {
                    result = doOperate("audit", "cdm_drafttradebill",
                            submitTradeList.toArray(new DynamicObject[0]), operateOption);
                }
                if (saveResult != null && !saveResult.isSuccess()) {
                    result = saveResult;
                }
            } else {
                // First-run branch: the same split, but status "A" bills are saved, reloaded and
                // submitted in turn before joining the audit list.
                Map<String, List<DynamicObject>> tradeListByStatus = tradeBillList.stream().collect(Collectors.groupingBy(e -> e.getString("billstatus")));
                List<DynamicObject> saveTradeList = tradeListByStatus.get("A");
                List<DynamicObject> submitTradeList = new ArrayList<>(16);
                if (EmptyUtil.isNoEmpty(tradeListByStatus.get("B"))) {
                    submitTradeList.addAll(tradeListByStatus.get("B"));
                }
                if (EmptyUtil.isNoEmpty(saveTradeList)) {
                    result = doOperate("save", "cdm_drafttradebill",
                            saveTradeList.toArray(new DynamicObject[0]), operateOption);
                    if (result.isSuccess()) {
                        DynamicObject[] saveDys = BusinessDataServiceHelper.load(result.getSuccessPkIds().stream().map(o2 -> Long.parseLong(o2.toString())).toArray(),
                                MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                        result = doOperate("submit", "cdm_drafttradebill",
                                saveDys, operateOption);
                        if (result.isSuccess()) {
                            // The in-memory originals are added here; the audit step reloads every
                            // bill by id, so their earlier field values are not what gets audited.
                            submitTradeList.addAll(saveTradeList);
                        }
                    }
                }
                if (EmptyUtil.isNoEmpty(submitTradeList)) {
                    // Reload by id so the audit works on the stored versions after save and
                    // submit.
                    Set<Long> submtIdSet = submitTradeList.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
                    DynamicObject[] submitDys = BusinessDataServiceHelper.load(submtIdSet.toArray(),
                            MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
                    result = doOperate("audit", "cdm_drafttradebill",
                            submitDys, operateOption);
                }
            }
        } catch (Exception e) {
            logger.error("业务处理单创建异常。", e);
            throw e;
        }
        // result holds whichever operation ran last, or a failed retry save; it is null when none
        // ran, which passes.
        if (result != null && !result.isSuccess()) {
            throw new KDBizException(TmcOperateServiceHelper.decodeErrorMsg(result));
        }
        // Maps each transfer entry id to its trade bill id; Collectors.toMap without a merge
        // function throws IllegalStateException if two bills share a sourcebillentryid.
        Map<Long, Long> entryIdAndTradeBillMap = tradeBillList.stream().collect(Collectors.toMap(e -> e.getLong("sourcebillentryid"), e -> e.getLong("id")));
        // 只有背向时一对一
        if (isSingleDeal) {
            // Single deal updates only the current entry, and leaves it unchanged when no bill for
            // it was kept.
            Long tradeBillId = entryIdAndTradeBillMap.get(transferEntry.getLong("id"));
            if (EmptyUtil.isNoEmpty(tradeBillId)) {
                transferEntry.set("outendorsebill", tradeBillId);
                transferEntry.set("isneedpush", false);
            }
        } else {
            DynamicObjectCollection entryColl = transferBill.getDynamicObjectCollection("entryentity");
            Map<Long, DynamicObject> entryIdAndDyMap = entryColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
            // Entries without a trade bill in this run keep their current links and status.
            for (Map.Entry<Long, DynamicObject> entry : entryIdAndDyMap.entrySet()) {
                long key = entry.getKey();
                Long tradeBillId = entryIdAndTradeBillMap.get(key);
                if (EmptyUtil.isNoEmpty(tradeBillId)) {
                    DynamicObject entryDy = entry.getValue();
                    // 两种生成方式，一个生成是从上往下，一个是从下往上
                    if ("endorsedown_create".equals(e_opbilltsteps)) { // 从上往下
                        // The downward step records the bill as outendorsebill; upward and plain
                        // steps record it as inendorsebill.
                        entryDy.set("outendorsebill", tradeBillId);
                    } else { // 从下往上
                        entryDy.set("inendorsebill", tradeBillId);
                    }
                    // Records the trade bill type, step and SUCCESS status on the entry and clears
                    // its push flag; these are in-memory changes to the transfer bill.
                    entryDy.set("e_opbilltype", "cdm_drafttradebill");
                    entryDy.set("e_opbilltsteps", e_opbilltsteps);
                    entryDy.set("e_transoptionstatus", TransBillOpStatusEnum.SUCCESS.getValue());
                    entryDy.set("isneedpush", false);
                }
            }
        }
        return true;
    }



    /**
     * 重置已下推分录的下推标识
     * @param transferBill
     * @param pushEntryIdSet
     */
    private void setPushInfo(DynamicObject transferBill, Set<Long> pushEntryIdSet) {
        // Touches in-memory entries only, without saving the bill; entries not in the set keep
        // their flag.
        DynamicObjectCollection entryColl = transferBill.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entryColl) {
            long entryId = entry.getLong("id");
            if (pushEntryIdSet.contains(entryId)) {
                entry.set("isneedpush", false);
            }
        }
    }

    /**
     * Copies the account number into bankacct and, when the bank record was found, its
     * union_number to bankcode and bebank to bank. A null account leaves the trade bill untouched.
     */
    private void fillTradeTypeDy(DynamicObject createAccount, DynamicObject bankAcctByAm, DynamicObject tradeBillDy) {
        if (null != createAccount) {
            tradeBillDy.set("bankacct", createAccount.getString("bankaccountnumber"));
            if (null != bankAcctByAm) {
                tradeBillDy.set("bankcode", bankAcctByAm.getString("union_number"));
                // 这里需要找到银行联行号，是金融机构
                tradeBillDy.set("bank", bankAcctByAm.getDynamicObject("bebank"));
            }
        }
    }

    /**
     * Loads the lookup maps and fallback values that doExecute's bank fill-in reads. The endorsee
     * of the first trade bill is taken as the company for every query, so the list is expected to
     * share one endorsee. The chain runs from draft to its account's bank, to the bank category,
     * to the company's cdm_electicdirconset row with that category as directconnchannel, plus
     * bd_finorginfo rows for those rows' default-account banks. A category without a setting makes
     * the company's first setting the fallback; a company without any setting sends the search to
     * findByAmAccount. With an empty draft id set, nothing is loaded and earlier field values
     * stay.
     */
    private void predealBankAccountInfoBatch(List<DynamicObject> draftTrades, Set<Long> draftBillIdSet) {
        long beendorsorId = draftTrades.get(0).getDynamicObject("beendorsor").getLong("id");
        QFilter companyFilter = new QFilter("company", "=", beendorsorId);
        if (EmptyUtil.isNoEmpty(draftBillIdSet)) {
            DynamicObjectCollection draftAccountIdColl = QueryServiceHelper.query("cdm_receivablebill",
                    "id,bankaccount,bankaccount.bank", new QFilter[]{new QFilter("id", "in", draftBillIdSet)});
            // The draft ids come from an id-in query, so they are unique and toMap needs no merge
            // function.
            draftIdAndBankIdMap = draftAccountIdColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("bankaccount.bank")));
            Set<Long> bankIdSet = new HashSet<>(draftIdAndBankIdMap.values());
            // 通过金融机构id 拿到所属的渠道id
            if (EmptyUtil.isNoEmpty(bankIdSet)) {
                DynamicObjectCollection bdfinorginfoColl = QueryServiceHelper.query("bd_finorginfo",
                        "id,bebank,union_number,bank_cate", new QFilter[]{new QFilter("id", "in", bankIdSet)});
                // Each financial institution's bank_cate, whose values become the channel ids
                // searched next.
                bdFinOrgIdAndCateIdMap = bdfinorginfoColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getLong("bank_cate")));
                Set<Long> bankCateIdSet = new HashSet<>(bdFinOrgIdAndCateIdMap.values());
                // 取出直连渠道id
                QFilter channelFilter = new QFilter("directconnchannel", "in", bankCateIdSet);
                // Settings of the endorsee company whose directconnchannel is one of the drafts'
                // bank categories.
                DynamicObjectCollection eleDirConSets = QueryServiceHelper.query("cdm_electicdirconset",
                        "id,defaultaccount,defaultaccount.bank,defaultaccount.bankaccountnumber,directconnchannel",
                        new QFilter[]{companyFilter, channelFilter });
                if (EmptyUtil.isNoEmpty(eleDirConSets)) {
                    Set<Long> defaultAccountBankIdSet = eleDirConSets.stream().map(e -> e.getLong("defaultaccount.bank")).collect(Collectors.toSet());
                    Set<Long> directconnchannelIdSet = eleDirConSets.stream().map(e -> e.getLong("directconnchannel")).collect(Collectors.toSet());
                    if (EmptyUtil.isNoEmpty(directconnchannelIdSet)) {
                        // When several settings share a channel, the first one returned is kept.
                        directConnChannelIdAndDyMap = eleDirConSets.stream().collect(Collectors.toMap(e -> e.getLong("directconnchannel"), e -> e, (a, b) -> a));
                        // 存在票据的渠道id未在直连设置中找到时，取一个备用账户
                        boolean isAllContain = directconnchannelIdSet.containsAll(bankCateIdSet);
                        if (!isAllContain) {
                            // 从电票直连设置中获取某一个值，
                            DynamicObjectCollection eleDirConSetsByCompanyColl = QueryServiceHelper.query("cdm_electicdirconset",
                                    "id,defaultaccount,defaultaccount.bank,defaultaccount.bankaccountnumber,directconnchannel",
                                    new QFilter[]{companyFilter});
                            if (EmptyUtil.isNoEmpty(eleDirConSetsByCompanyColl)) {
                                // The company's first setting, whatever its channel, provides the
                                // fallback account number and its bank record.
                                DynamicObject remainEleConsetDy = eleDirConSetsByCompanyColl.get(0);
                                long remainBankId = remainEleConsetDy.getLong("defaultaccount.bank");
                                remainBankNumberStr = remainEleConsetDy.getString("defaultaccount.bankaccountnumber");
                                // 查询银行
                                DynamicObject bdfinorginfo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                                        "bebank,union_number", new QFilter[]{new QFilter("id", "=", remainBankId)});
                                if (EmptyUtil.isNoEmpty(bdfinorginfo)) {
                                    remainBankAccount = bdfinorginfo;
                                }
                            } else {
                                // 去从银行账户里找有没有对应的银行
                                findByAmAccount(beendorsorId, bankCateIdSet);
                            }
                        }
                    }
                    // Bank records of the matched settings' default-account banks, keyed by
                    // primary key for lookups in doExecute; an empty result keeps the previous
                    // map.
                    if (EmptyUtil.isNoEmpty(defaultAccountBankIdSet)) {
                        // 获取金融机构联行号
                        Map<Object, DynamicObject> bdfinorginfoByConsetColl = BusinessDataServiceHelper.loadFromCache("bd_finorginfo",
                                "bebank,union_number,id", new QFilter[]{new QFilter("id", "in", defaultAccountBankIdSet)});
                        if (!bdfinorginfoByConsetColl.isEmpty()) {
                            bdfinorginfoByConsetMap = bdfinorginfoByConsetColl;
                        }
                    }
                } else {
                    // 从电票直连设置中获取某一个值，
                    DynamicObjectCollection eleDirConSetsByCompanyColl = QueryServiceHelper.query("cdm_electicdirconset",
                            "id,defaultaccount,defaultaccount.bank,defaultaccount.bankaccountnumber,directconnchannel",
                            new QFilter[]{companyFilter});
                    // No setting matched any category: the company's first setting becomes the
                    // fallback, and without one the am_accountbank search runs.
                    if (EmptyUtil.isNoEmpty(eleDirConSetsByCompanyColl)) {
                        remainBankNumberStr = eleDirConSetsByCompanyColl.get(0).getString("defaultaccount.bankaccountnumber");
                        long remainBankId = eleDirConSetsByCompanyColl.get(0).getLong("defaultaccount.bank");
                        // 获取金融机构联行号
                        DynamicObject bdfinorginfoByConsetColl = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                                "bebank,union_number,id", new QFilter[]{new QFilter("id", "=", remainBankId)});
                        if (EmptyUtil.isNoEmpty(bdfinorginfoByConsetColl)) {
                            remainBankAccount = bdfinorginfoByConsetColl;
                        }
                    } else {
                        // 去从银行账户里找有没有对应的银行
                        findByAmAccount(beendorsorId, bankCateIdSet);
                    }
                }
            }
        }
    }

    /**
     * Searches the endorsee company's am_accountbank rows whose bank category is among the drafts'
     * categories, keeping the first row per category in bankCateAndDyMapByAm and their
     * bd_finorginfo rows in bdfinorginfoByAmMap. When some category is uncovered or no row
     * matches, the company's first account becomes remainBankNumberStrByAm, with its bank record
     * in remainBankAccountByAm. A company without any am_accountbank row leaves both unchanged.
     */
    private void findByAmAccount(long beendorsorId, Set<Long> bankCateIdSet) {
        QFilter companyIdFilter = new QFilter("company", "=", beendorsorId);
        QFilter bankCateFilter = new QFilter("bank.bank_cate", "in", bankCateIdSet);
        DynamicObjectCollection amBanks = QueryServiceHelper.query("am_accountbank",
                "id,bank,bank.bank_cate,bankaccountnumber",
                new QFilter[]{companyIdFilter, bankCateFilter});
        if (EmptyUtil.isNoEmpty(amBanks)) {
            // When two accounts share a category, the first row returned is kept.
            bankCateAndDyMapByAm = amBanks.stream().collect(Collectors.toMap(e -> e.getLong("bank.bank_cate"), e -> e, (a, b) -> a));
            Set<Long> bankCateByAm = amBanks.stream().map(e -> e.getLong("bank.bank_cate")).collect(Collectors.toSet());
            Set<Long> bankByAm = amBanks.stream().map(e -> e.getLong("bank")).collect(Collectors.toSet());
            Map<Object, DynamicObject> bdfinorginfoByConsetCollByAM = BusinessDataServiceHelper.loadFromCache("bd_finorginfo",
                    "bebank,union_number,id", new QFilter[]{new QFilter("id", "in", bankByAm)});
            if (EmptyUtil.isNoEmpty(bdfinorginfoByConsetCollByAM)) {
                bdfinorginfoByAmMap =  bdfinorginfoByConsetCollByAM;
            }
            // Example: categories {3, 5} with accounts only in category 3 still load the company's
            // first account as the fallback for category 5.
            if (!bankCateByAm.containsAll(bankCateIdSet)) {
                // 取公司的第一个银行账户作为备用
                DynamicObjectCollection amBanksByCompany = QueryServiceHelper.query("am_accountbank",
                        "id,bank,bank.bank_cate,bankaccountnumber",
                        new QFilter[]{companyIdFilter});
                remainBankNumberStrByAm = amBanksByCompany.get(0).getString("bankaccountnumber");
                long remainBankId = amBanksByCompany.get(0).getLong("bank");
                DynamicObject bdfinorginfoByConsetColl = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                        "bebank,union_number,id", new QFilter[]{new QFilter("id", "=", remainBankId)});
                if (EmptyUtil.isNoEmpty(bdfinorginfoByConsetColl)) {
                    remainBankAccountByAm = bdfinorginfoByConsetColl;
                }

            }
        } else {
            // 取公司的第一个银行账户作为备用
            DynamicObjectCollection amBanksByCompany = QueryServiceHelper.query("am_accountbank",
                    "id,bank,bank.bank_cate,bankaccountnumber",
                    new QFilter[]{companyIdFilter});
            if (EmptyUtil.isNoEmpty(amBanksByCompany)) {
                remainBankNumberStrByAm = amBanksByCompany.get(0).getString("bankaccountnumber");
                long remainBankId = amBanksByCompany.get(0).getLong("bank");
                DynamicObject bdfinorginfoByConsetColl = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                        "bebank,union_number,id", new QFilter[]{new QFilter("id", "=", remainBankId)});
                if (EmptyUtil.isNoEmpty(bdfinorginfoByConsetColl)) {
                    remainBankAccountByAm = bdfinorginfoByConsetColl;
                }
            }
        }
    }

    /**
     * Returns the bd_finorginfo row (bebank, union_number) for the account's bank, or null for an
     * empty account or when no row is found; the account's bank reference must be present.
     */
    private DynamicObject getBankAcctByAm(DynamicObject amBank) {
        if (EmptyUtil.isEmpty(amBank)) {
            return null;
        }
        Object pkId = amBank.getDynamicObject("bank").getPkValue();
        // 查询银行
        DynamicObject bdfinorginfo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo",
                "bebank,union_number", new QFilter[]{new QFilter("id", "=", pkId)});
        if (EmptyUtil.isNoEmpty(bdfinorginfo)) {
            return bdfinorginfo;
        }
        return null;
    }

    /**
     * Returns the ids of the given bills' draft types whose cdm_billtype billmedium is "2"; every
     * bill must carry a drafttype, and an empty result means no bill gets the debtor bank fill-in.
     */
    protected Set<Long> isCloseSubmEleByBatch(List<DynamicObject> tradebillList) {
        Set<Long> draftTypeIdSet = tradebillList.stream().map(e -> e.getDynamicObject("drafttype").getLong("id")).collect(Collectors.toSet());
        DynamicObjectCollection draftBillTypeColl = QueryServiceHelper.query("cdm_billtype", "id,billmedium",
                new QFilter[]{ new QFilter("id", "in", draftTypeIdSet), new QFilter("billmedium", "=", "2")});
        Set<Long> eleDraftIdSet = draftBillTypeColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        return eleDraftIdSet;
    }


    /**
     * 背书类业务处理单填充对方户名
     */
    private void setOppAccNameBatch(List<DynamicObject> draftTradeList) {
        // The first bill decides for the whole list: its tradetype must be ENDORSE, and its
        // payeetypetext and beendorsor pick where the name comes from. For a supplier or customer
        // endorsee, the name comes from bd_accountbanks by bankacct or from the first entry_bank
        // row. For an organisation endorsee, it comes from that company's accounts. Any bill still
        // without a name takes its own beendorsortext. The list must not be empty.
        DynamicObject draftTrade = draftTradeList.get(0);
        // 首先判断业务类型是否为背书
        String tradeTypeStr = draftTrade.getString("tradetype");
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
            // 按被背书人类型处理：供应商/客户、组织；最后未填充的取 beendorsortext
            String payeeTypeText = draftTrade.getString("payeetypetext");
            DynamicObject beenDorSor = draftTrade.getDynamicObject("beendorsor");
            // Every bill's bankacct, empty ones included, is collected so all account names come
            // from one query.
            Set<String> bankAccSet = new HashSet<>(16);
            for (DynamicObject draftTradeDy : draftTradeList) {
                String bankAcct = draftTradeDy.getString("bankacct");
                bankAccSet.add(bankAcct);
            }
            Map<String, String> bankNumAndNameMap = new HashMap<>(16);
            if (EmptyUtil.isNoEmpty(bankAccSet)) {
                // 账户状态必须为正常
                QFilter accountBankFilter = new QFilter("bankaccountnumber", "in", bankAccSet);
                accountBankFilter.and(BankAccountHelper.getNormalBankStatusFilter());
                DynamicObjectCollection bankAccts = QueryServiceHelper.query("bd_accountbanks",
                        "bankaccountnumber,acctname", new QFilter[]{accountBankFilter});
                if (EmptyUtil.isNoEmpty(bankAccts)) {
                    // When two accounts share a number, the first name returned is kept.
                    bankNumAndNameMap = bankAccts.stream().collect(Collectors.toMap(e -> e.getString("bankaccountnumber"), e -> e.getString("acctname"), (a, b) -> a));
                }
            }
            if ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText)) {
                if (EmptyUtil.isNoEmpty(beenDorSor)) {
                    // The endorsee is reloaded in full so its entry_bank rows and the
                    // internal-unit check can be read.
                    DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(beenDorSor.getPkValue(), beenDorSor.getDataEntityType().getName());
                    DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                    // An endorsee that is an internal business unit is handled per bill by its
                    // company's parameter; any other endorsee gives the first entry_bank account
                    // name to every bill.
                    boolean isInnerOrg = BaseDataHelper.isExistInternalBusinessUnit(beendorsor);
                    if (isInnerOrg) {
                        // 根据所属公司的出纳参数决定：1 取银行账户的户名，2 取往来单位银行信息第一行的账户名称
                        Set<Long> companyIdSet = draftTradeList.stream().map(e -> e.getDynamicObject("company").getLong("id")).collect(Collectors.toSet());
                        // Example: a bill whose company has value "1" and bankacct X takes the
                        // acctname of account X; value "2" takes the first entry_bank accountname;
                        // any other value sets nothing here.
                        Map<Long, String> paraMaps = SystemParameterHelper.getCasSysParamMap(companyIdSet);
                        for (DynamicObject draftTradeDy : draftTradeList) {
                            long orgId = draftTradeDy.getDynamicObject("company").getLong("id");
                            String cs126 = paraMaps.get(orgId);
                            String bankAcctStr = draftTradeDy.getString("bankacct");
                            if ("1".equals(cs126) && EmptyUtil.isNoEmpty(bankAcctStr)) {
                                String nameStr = bankNumAndNameMap.get(bankAcctStr);
                                if (EmptyUtil.isNoEmpty(nameStr)) {
                                    draftTradeDy.set("oppaccname", nameStr);
                                }
                            } else if ("2".equals(cs126) && EmptyUtil.isNoEmpty(banks)) {
                                String accountName = banks.get(0).getString("accountname");
                                if (EmptyUtil.isNoEmpty(accountName)) {
                                    draftTradeDy.set("oppaccname", accountName);
                                }
                            }
                        }

                    } else if (EmptyUtil.isNoEmpty(banks)) { // 供应商设置
                        String accountName = banks.get(0).getString("accountname");
                        if (EmptyUtil.isNoEmpty(accountName)) {
                            for (DynamicObject draftTradeDy : draftTradeList) {
                                draftTradeDy.set("oppaccname", accountName);
                            }
                        }
                    }
                }
            } else if ("bos_org".equals(payeeTypeText)) {
                if (EmptyUtil.isNoEmpty(beenDorSor)) {
                    // 查询被背书组织的银行账户，取户名
                    QFilter accountBankFilter = new QFilter("company", "in", beenDorSor.getPkValue()).and(BankAccountHelper.getNormalBankStatusFilter());
                    // Holds the endorsee company's accounts whose numbers appear on the bills; it
                    // stays null when no number was collected.
                    DynamicObjectCollection bankAcctsByCompanyAndBankNumer = null;
                    if (EmptyUtil.isNoEmpty(bankAccSet)) {
                        QFilter qFilterBankNumBer = new QFilter("bankaccountnumber", "in", bankAccSet);
                        bankAcctsByCompanyAndBankNumer = QueryServiceHelper.query("bd_accountbanks",
                                "bankaccountnumber,acctname,company", new QFilter[]{accountBankFilter, qFilterBankNumBer});
                    }
                    // The company's first matching account, used for bills that carry no bankacct.
                    DynamicObject bankAcctsByCompanyDy = getDynamicObject(accountBankFilter);
                    logger.info("bankAccSet is :" + SerializationUtils.toJsonString(bankAccSet));
                    Map<String, String> numAndNameMapByCompany = new HashMap<>(16);
                    if (null != bankAcctsByCompanyAndBankNumer) {
                        numAndNameMapByCompany = bankAcctsByCompanyAndBankNumer.stream().filter(e -> EmptyUtil.isNoEmpty(e.getString("bankaccountnumber")))
                                .collect(Collectors.toMap(e -> e.getString("bankaccountnumber"), e -> e.getString("acctname"), (a, b) -> a)) ;
                    }
                    for (DynamicObject draftTradeDy : draftTradeList) {
                        String bankAcct = draftTradeDy.getString("bankacct");
                        // A bill with bankacct takes that account's name only when the account
                        // belongs to the endorsee company; a bill without one takes the name of
                        // the company's first account.
                        if (EmptyUtil.isNoEmpty(bankAcct)) {
                            String acctname = numAndNameMapByCompany.get(bankAcct);
                            if (EmptyUtil.isNoEmpty(acctname)) {
                                draftTradeDy.set("oppaccname", acctname);
                            }
                        } else if (null != bankAcctsByCompanyDy) {
                            draftTradeDy.set("oppaccname", bankAcctsByCompanyDy.getString("acctname"));
                        }
                    }
                }
            }
            // Final pass for every payee type: a bill still without oppaccname takes its
            // beendorsortext.
            for (DynamicObject draftTradeDy : draftTradeList) {
                String oppAccName = draftTradeDy.getString("oppaccname");
                if (EmptyUtil.isEmpty(oppAccName)) {
                    draftTradeDy.set("oppaccname", draftTradeDy.getString("beendorsortext"));
                }
            }
        }
    }

    /**
     * Returns the first bd_accountbanks row matching the filter, or null when none matches.
     */
    private DynamicObject getDynamicObject(QFilter accountBankFilter) {
        DynamicObject bankAcctsByCompanyDy = null;
        DynamicObjectCollection bankAcctsByCompany = QueryServiceHelper.query("bd_accountbanks",
                "bankaccountnumber,acctname,company", new QFilter[]{accountBankFilter});
        if (EmptyUtil.isNoEmpty(bankAcctsByCompany)) {
            bankAcctsByCompanyDy = bankAcctsByCompany.get(0);
        }
        return bankAcctsByCompanyDy;
    }

    /**
     * Finds trade bills whose allocbillentryid is the given entry, narrowed to the given endorsee
     * when EmptyUtil.isNoEmpty accepts its id. It returns their allocbillentryid values and, as a
     * side effect, adds their ids to pushedTradeBillIdSet, which doExecute loads later. The
     * returned set is either empty or holds only allocBillEntryId, so callers test contains on the
     * same entry id.
     */
    private Set<Long> queryPushedAllocEntryId(Long allocBillEntryId,  Set<Long> pushedTradeBillIdSet, Long inCompanyId) {
        Set<Long> tradeBillAllocEntryIdSet =  new HashSet<>();
        QFilter qFilter = new QFilter("allocbillentryid", "=", allocBillEntryId);
        if (EmptyUtil.isNoEmpty(inCompanyId)) {
            qFilter.and(new QFilter("beendorsor", "=", inCompanyId));
        }
        DynamicObjectCollection tradeBill = QueryServiceHelper.query("cdm_drafttradebill", "id,allocbillentryid",
                new QFilter[]{ qFilter});
        for (DynamicObject trade: tradeBill) {
            tradeBillAllocEntryIdSet.add(trade.getLong("allocbillentryid"));
            pushedTradeBillIdSet.add(trade.getLong("id"));
        }
        return tradeBillAllocEntryIdSet;
    }

}
