/*
 * Pulls electronic draft details from the bank note-query service one page at a time and matches
 * each returned draft against local cdm_electronicbill records, then creates new bills or updates
 * existing ones. The caller runs validate, then getRequestBuilder, which also advances the page
 * number, then handleResultBody or one of the error hooks. All of these share the mutable
 * eleDraftBillQueryInfo, which carries the page number, keepFlag, totalPage and concurrent between
 * calls, and they write per-bill outcomes into resultList. Each draft is matched by a composite
 * key of note number, account, receive/pay side and sub-range. On the last page of a HOLD batch,
 * drafts that were not returned are moved to history-hold and receivable storage runs. Drafts that
 * come from a bank import skip all matching and are appended as entries of a cdm_bankdrafts
 * record.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillCreator;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillQueryRequestBuilder;
import kd.tmc.cdm.business.service.EleBillCommonHelper;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftIsNewECDS;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.RecEleDraftBillBizCodeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillInfo;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.DraftBillQueryResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.query.ReciteInfo;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 电票查询服务实现
 *
 */
public class EleDraftBillQueryServiceImpl implements IEBService<List<NoteResult>> {

    private static Log logger = LogFactory.getLog(EleDraftBillQueryServiceImpl.class);

    /**
     * Outcome list returned by getEBResult. validate, rollback and handleEBException clear it and
     * then put in a single entry. handleResultBody appends to it one SUCCESS entry per created
     * bill and one per update row, added before the save is attempted; a failed save of new bills
     * adds one ERROR entry, and a failed update save turns the update rows to ERROR.
     */
    private List<NoteResult> resultList;

    /**
     * The four creator and updater singletons are split by side. The receive-side pair handles
     * HOLD, REPLY and the other receive queries. The pay-side pair (payBillCreator,
     * payBillUpdater) is used only when bizSubType is PREREGISTER.
     */
    private EleDraftBillCreator billCreator = EleDraftBillCreator.getInstance();

    private EleDraftBillUpdater billUpdater = EleDraftBillUpdater.getInstance();

    private EleDraftPayBillCreator payBillCreator = EleDraftPayBillCreator.getInstance();

    private EleDraftPayBillUpdater payBillUpdater = EleDraftPayBillUpdater.getInstance();

    /**
     * Both the query parameters and the running paging state. getRequestBuilder increments
     * pageNum. handleResultBody writes keepFlag, totalPage and concurrent from each response.
     * validate and the error hooks force keepFlag to "1", the value the last-page branch of
     * handleResultBody looks for.
     */
    private EleDraftBillQueryInfo eleDraftBillQueryInfo;

    private static final List<String> ELECT_PAYBILL_NOT_IN = Arrays.asList(EleDraftBillStatusEnum.REGISTED.getEbValueState(), EleDraftBillStatusEnum.ACCEPTANCE.getEbValueState(), EleDraftBillStatusEnum.ACCEPTANCESIGNED.getEbValueState());

    /**
     * Used together with ELECT_PAYBILL_CIRSTATUS_NOT_IN. A draft from a HOLD query is dropped only
     * when its note status is in this list and its circulation status is in the other list as
     * well; matching just one list keeps the draft.
     */
    private static final List<String> ELECT_PAYBILL_BILLSTATUS_NOT_IN = Arrays.asList(EleDraftNoteStatusEnum.CS01.getValue(), EleDraftNoteStatusEnum.CS02.getValue());

    private static final List<String> ELECT_PAYBILL_CIRSTATUS_NOT_IN = Arrays.asList(EleDraftCirStatusEnum.TF0302.getValue(), EleDraftCirStatusEnum.TF0101.getValue());

    /**
     * The page number is taken from the passed info unchanged, so the caller decides which page is
     * requested first. The initial capacity of 10 is only a sizing hint.
     */
    public EleDraftBillQueryServiceImpl(EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        this.resultList = new ArrayList(10);
        this.eleDraftBillQueryInfo = eleDraftBillQueryInfo;
    }

    /**
     * Builds the request body for the current page from the query info and returns a builder that
     * also carries the info. Each call sends the current pageNum and then increments it in the
     * shared info, so every call moves on one page. Calling it twice before handling a response
     * skips a page.
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        logger.info("execute is getRequestBuilder:");
        DraftBillQueryRequestBody body = new DraftBillQueryRequestBody();
        body.setIsNewECDS(eleDraftBillQueryInfo.getIsNewECDS());
        body.setTranType(eleDraftBillQueryInfo.getStatus());
        body.setDraftType(eleDraftBillQueryInfo.getDraftType());
        // The caller's dates are used only when both are set. If either is null, the else branch
        // builds the same windows around today's date instead.
        if (eleDraftBillQueryInfo.getStartDate() != null && eleDraftBillQueryInfo.getEndDate() != null) {
            // The issue window ends on the start date and begins at the start date moved one day
            // by getNextDay and one year by getLastYear. The due window starts on the end date and
            // ends at the end date moved one day back by getLastDay and one year on by
            // getNextYear. For a start date D, the issue range is therefore D+1 day minus one year
            // through D. All dates are sent as yyyyMMdd strings.
            body.setStartIssueDate(DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(eleDraftBillQueryInfo.getStartDate(), 1), 1), "yyyyMMdd"));
            body.setEndIssueDate(DateUtils.formatString(eleDraftBillQueryInfo.getStartDate(), "yyyyMMdd"));
            body.setStartDueDate(DateUtils.formatString(eleDraftBillQueryInfo.getEndDate(), "yyyyMMdd"));
            body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(eleDraftBillQueryInfo.getEndDate(), 1), 1), "yyyyMMdd"));
        } else {
            body.setStartIssueDate(DateUtils.formatString(DateUtils.getLastYear(DateUtils.getNextDay(new Date(), 1), 1), "yyyyMMdd"));
            body.setEndIssueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
            body.setStartDueDate(DateUtils.formatString(new Date(), "yyyyMMdd"));
            body.setEndDueDate(DateUtils.formatString(DateUtils.getNextYear(DateUtils.getLastDay(new Date(), 1), 1), "yyyyMMdd"));
        }
        // The page number goes out as a string before the increment, so a first call with pageNum
        // 1 requests "1" and leaves 2 in the info for the next call.
        body.setPageNum(String.valueOf(eleDraftBillQueryInfo.getPageNum()));
        eleDraftBillQueryInfo.setPageNum(eleDraftBillQueryInfo.getPageNum() + 1);
        return new EleDraftBillQueryRequestBuilder(body, eleDraftBillQueryInfo);
    }

    /**
     * Target entity name: the same cdm_electronicbill entity that the local lookups in this class
     * query.
     */
    public String getEntityName() {
        return "cdm_electronicbill";
    }

    /**
     * Resolves the company that the bank log entry is filed under. If the query object is itself
     * the bd_accountbanks record whose number equals the queried account, its company is read
     * directly. Otherwise the account bank is loaded from cache by that number. The log info is
     * generated with an empty first argument and a null third argument.
     */
    @Override
    public BankLogInfo getBankLogInfo() {
        DynamicObject obj = eleDraftBillQueryInfo.getObj();
        String acct = eleDraftBillQueryInfo.getAcct();
        long companyId;
        if ("bd_accountbanks".equals(obj.getDynamicObjectType().getName()) && acct.equals(obj.getString("number"))) {
            companyId = obj.getDynamicObject("company").getLong("id");
        } else {
            DynamicObject accountBank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,company", new QFilter[]{new QFilter("number", "=", eleDraftBillQueryInfo.getAcct())});
            companyId = accountBank.getDynamicObject("company").getLong("id");
        }
        return BankLogInfoElcFactory.generateBankLogInfo("", companyId, null);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return resultList;
    }

    /**
     * Pre-request time check. A blank NoteResult is added first so that
     * EleBillCommonHelper.isCorrectTimeToEB has an entry in resultList to work with.
     */
    public boolean validate() {
        NoteResult result = new NoteResult();
        resultList.add(result);
        boolean isCorrectTime = EleBillCommonHelper.isCorrectTimeToEB(resultList, eleDraftBillQueryInfo.getObj().getDynamicObject("company").getLong("id"));
        logger.info("execute is isCorrectTime:" + isCorrectTime);
        if (isCorrectTime) {
            // When the time is valid, the placeholder is removed, so the first page starts with an
            // empty result list.
            resultList.clear();
            return Boolean.TRUE;
        } else {
            // When the time is invalid, whatever isCorrectTimeToEB left in resultList stays as the
            // outcome, and keepFlag "1" marks the query as finished so no further pages are
            // requested.
            eleDraftBillQueryInfo.setKeepFlag("1");
            return Boolean.FALSE;
        }
    }

    public void beforeRequest() {

    }

    /**
     * Replaces every earlier outcome with a single ROLLBACK entry carrying errMsg, and sets
     * keepFlag to "1" so paging ends. e.getMessage() is read directly in the log line.
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        logger.info("execute is rollback:" + errMsg + "e:" + e.getMessage());
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        resultList.clear();
        resultList.add(result);
        eleDraftBillQueryInfo.setKeepFlag("1");

    }

    /**
     * Same pattern as rollback but with status ERROR: all earlier results are discarded, one error
     * entry carries errMsg, and keepFlag "1" ends paging. resultBody itself is not used.
     */
    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        logger.info("execute is handleEBException:" + errMsg + "e:" + e.getMessage() + ",querySeq:" + eleDraftBillQueryInfo.getQueryBatchSeq());
        NoteResult result = new NoteResult();
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        resultList.clear();
        resultList.add(result);
        eleDraftBillQueryInfo.setKeepFlag("1");
    }

    /**
     * Handles one page of the response. It records paging state, then either appends bank-import
     * rows, or sorts every returned draft into a create list or an update list and saves both. On
     * the final page of the batch it then runs the hold reconciliation and storage steps, each in
     * its own requiresNew transaction.
     */
    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillQueryServiceImpl handleResultBody resultBody.length is :" + resultBody.length());
        // All page-level work runs in one requiresNew transaction. The save failure handlers call
        // markRollback on it instead of rethrowing, so the method still returns normally.
        try (TXHandle tx = TX.requiresNew()) {
            DraftBillQueryResponseBody draftBillQueryResponseBody = JSON.parseObject(resultBody, DraftBillQueryResponseBody.class);
            // Only HOLD responses carry totalPage and concurrent, and blank values become 0.
            // PREREGISTER copies only keepFlag. Every other sub-type is treated as a single page
            // by forcing keepFlag to "1".
            if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
                eleDraftBillQueryInfo.setTotalPage(StringUtils.isEmpty(draftBillQueryResponseBody.getTotalPage()) ? 0 : Integer.parseInt(draftBillQueryResponseBody.getTotalPage()));
                eleDraftBillQueryInfo.setConcurrent(StringUtils.isEmpty(draftBillQueryResponseBody.getConcurrent()) ? 0 : Integer.parseInt(draftBillQueryResponseBody.getConcurrent()));
            } else if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                eleDraftBillQueryInfo.setKeepFlag(draftBillQueryResponseBody.getKeepFlag());
            } else {
                eleDraftBillQueryInfo.setKeepFlag("1");
            }
            List<DraftBillInfo> draftInfoList = draftBillQueryResponseBody.getDetails();
            boolean isFromBankImport = eleDraftBillQueryInfo.getFromBankImport();
            logger.info("isFromBankImport is：" + isFromBankImport);
            // 如果是银行流水数据生成，不需要判断存量
            if (isFromBankImport) {
                // Bank-import data bypasses key matching entirely. The return exits the method
                // from inside the try, so the last-page hold reconciliation below never runs on
                // this path.
                genDynamicObject(draftInfoList);
                return;
            }
            // All note numbers on the page feed one query for local bills and one query for
            // discarded bills, rather than one query per draft. If two drafts share a note number
            // but have different sub-ranges, the number is collected once.
            Set<String> draftBillNoSet = draftInfoList.stream().map(DraftBillInfo::getNoteNo).collect(Collectors.toSet());
            Map<String, Set<String>> sameDraftBillnoMap = new HashMap<>(16);
            // sameDraftBillnoMap starts empty and is filled by getLocalDraftBillMap only for HOLD
            // queries. isHasRepeatDraftBillNo later reads it using keys without the sub-range.
            Map<String, DynamicObject> localDraftBillMap = getLocalDraftBillMap(draftBillNoSet, sameDraftBillnoMap);
            // For HOLD this set holds keys already stamped with the current batch sequence. For
            // REPLY it holds bills already signed in locally. Any draft whose key is in the set is
            // skipped below.
            Set<String> localDiscardDraftBillSet = getLocalDiscardDraftBillSet(draftBillNoSet);
            // 存储要新增的电票列表
            List<DraftBillInfo> addNewInfoList = new ArrayList<>(10);
            // 存储要修改的电票列表
            List<Tuple<DraftBillInfo, Object>> updateInfoList = new ArrayList<>(10);
            for (DraftBillInfo draftBillInfo : draftInfoList) {
                //持票查询时，票据状态与流转状态均在排除范围内的电票不进入本地库
                if (ELECT_PAYBILL_BILLSTATUS_NOT_IN.contains(draftBillInfo.getNoteStatus())
                        && ELECT_PAYBILL_CIRSTATUS_NOT_IN.contains(draftBillInfo.getCirStatus()) && EleDraftExistCatEnum.HOLD.getValue().equals(eleDraftBillQueryInfo.getBizSubType())) {
                    logger.info("EleDraftBillQueryServiceImpl handleResultBody is paybill and noteNo {},noteStatus {}", draftBillInfo.getNoteNo(), draftBillInfo.getNoteStatus());
                    continue;
                }

                // The key has the form noteNo_acct_receivebill_subRange, or
                // noteNo_acct_paybill_subRange for PREREGISTER. It must match the
                // billno_conectno_rptype_subrange keys built from local rows, or an existing bill
                // would be created again.
                String key = getUniqueKey(draftBillInfo);
                if (!localDiscardDraftBillSet.isEmpty() && localDiscardDraftBillSet.contains(key)) {
                    logger.warn("EleDraftBillQueryServiceImpl handleResultBody localDiscardDraftBill " + key);
                    continue;
                }

                // For HOLD the key is added after the check, so a second draft with the same key
                // later on the same page is skipped as a duplicate.
                if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    localDiscardDraftBillSet.add(key);
                }

                DynamicObject localBill = localDraftBillMap.get(key);
                //持票查询且本地无对应电票时，子票区间与本地同号电票的其他子票区间重复则跳过
                if (localBill == null && EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    // Runs only for drafts with no exact local match. It catches a sub-range that
                    // overlaps a different stored sub-range of the same note number, which would
                    // otherwise be inserted as a new bill.
                    boolean hasRepeatDraftBillNo = isHasRepeatDraftBillNo(sameDraftBillnoMap, draftBillInfo);
                    if (hasRepeatDraftBillNo) {
                        logger.info("EleDraftBillQueryServiceImpl handleResultBody hasRepeatDraftBillNo " + key);
                        continue;
                    }
                }

                // A REPLY draft whose local bill was already signed in with BANK_SUCCESS is
                // re-processed only when the bank now reports more endorsement entries than the
                // local entryentity holds. A missing collection on either side counts as 0.
                if (localBill != null && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(localBill.getString("tradetype")) && EbStatus.BANK_SUCCESS.getName().equals(localBill.getString("ebstatus")) && EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    int localSize = localBill.getDynamicObjectCollection("entryentity") == null ? 0 : localBill.getDynamicObjectCollection("entryentity").size();
                    int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();
                    // For example, 3 local entries and 3 remote entries means nothing new has
                    // happened, so the draft is skipped. 3 local and 4 remote falls through to the
                    // single-addition check.
                    if (remoteSize <= localSize) {
                        logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS and endorse entry size not more than local", draftBillInfo.getNoteNo());
                        continue;
                    } else {
                        // When exactly one endorsement was added and its counterparty is this
                        // account, the draft is the same bill that was already signed, so it is
                        // skipped.
                        if (judgeSignedBillByNoteSidesInfo(draftBillInfo, localBill, localSize, remoteSize)) {
                            logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS,judged as same bill by noteSidesInfo,skip", draftBillInfo.getNoteNo());
                            continue;
                        }

                        logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS", draftBillInfo.getNoteNo());
                    }
                }

                logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},noteStatus {},key {},bizSubType = {},localBill is {}", draftBillInfo.getNoteNo(), draftBillInfo.getNoteStatus(), key, eleDraftBillQueryInfo.getBizSubType(), localBill == null ? "null" : "not null");
                // For REPLY drafts that still have a local bill, endorsement counts are compared
                // only when neither the bank nor the local bill flags a note-sides error. A
                // bank-flagged error skips the draft. A locally flagged error keeps the match
                // unchanged.
                if (localBill != null && EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    if ("Y".equals(draftBillInfo.getIsNoteSidesError())) {
                        logger.info("EleDraftBillQueryServiceImpl handleResultBody draftBillInfo isNoteSidesError is Y noteNo {}", draftBillInfo.getNoteNo());
                        continue;
                    } else {
                        if (localBill.getBoolean("isnotesideserror")) {
                            logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is Y noteNo {}", draftBillInfo.getNoteNo());
                        } else {
                            int localSize = localBill.getDynamicObjectCollection("entryentity") == null ? 0 : localBill.getDynamicObjectCollection("entryentity").size();
                            int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();
                            if (localSize != remoteSize) {
                                // The helper may return null, which turns this draft into a new
                                // bill instead of an update.
                                localBill = juadgeByMulitInfoCase(draftBillInfo, localBill);
                            }
                            logger.info("EleDraftBillQueryServiceImpl handleResultBody localBill isNoteSidesError is not Y noteNo {},compare noteSidesInfo localSize {},remoteSize {}", draftBillInfo.getNoteNo(), localSize, remoteSize);
                        }
                    }
                }

                //处理完 集线和前端电票签收数据后，如果本地电票为已签收，则本地电票不存在
                if (localBill != null && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(localBill.getString("tradetype")) && EbStatus.BANK_SUCCESS.getName().equals(localBill.getString("ebstatus")) && EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                    localBill = null;
                    logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},tradeType is note_sign_in,ebStatus is BANK_SUCCESS", draftBillInfo.getNoteNo());
                }
                logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {},compared noteSidesInfo localBill is {}", draftBillInfo.getNoteNo(), localBill == null ? "null" : "not null");
                // Final routing: with no local bill the draft goes to creation. Otherwise only the
                // local id is kept, and the full object is reloaded from cdm_electronic_sign_deal
                // before updating.
                if (localBill == null) {
                    addNewInfoList.add(draftBillInfo);
                } else {
                    updateInfoList.add(Tuple.create(draftBillInfo, localBill.get("id")));
                }
            }
            // PREREGISTER pages are saved through the pay-side entity. Both returns leave the
            // method before the last-page hold reconciliation, which would do nothing for this
            // sub-type anyway.
            if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                //预出票接口报文
                try {
                    saveOrUpdatePreRegisterResultBody(addNewInfoList, updateInfoList);
                    return;
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody has Exception:", e);
                    NoteResult result = new NoteResult();
                    result.setBillId(0L);
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(ResManager.loadKDString("预出票票据新增入库失败。", "EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
                    resultList.add(result);
                    return;
                }
            } else {
                //未结清持票电票或在库电票
                logger.info("EleDraftBillQueryServiceImpl handleResultBody bizSubType:" + eleDraftBillQueryInfo.getBizSubType());
                // New bills are created only when the query has a status, because that status
                // becomes the creator's status argument and, for REPLY, also operationcode and
                // trantype.
                if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
                    // 新增的情况
                    List<DynamicObject> addNewDraftBillList = billCreator.createDraftBill(addNewInfoList, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getStatus(), eleDraftBillQueryInfo.getBizSubType());
                    logger.info("start to add data");
                    // A SUCCESS result is recorded for each new bill before the save runs, using
                    // the id the creator already assigned.
                    for (DynamicObject draftBill : addNewDraftBillList) {
                        long billId = draftBill.getLong("id");
                        draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                        if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                            draftBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                            draftBill.set("trantype", eleDraftBillQueryInfo.getStatus());
                        }
                        NoteResult result = new NoteResult();
                        result.setBillId(billId);
                        result.setStatusCode(EBResultStatusCode.SUCCESS);
                        resultList.add(result);
                    }
                    //新增使用操作执行
                    try {
                        // New bills are saved through the "save" operation of
                        // cdm_electronic_sign_deal with the ishasright variable set to "true",
                        // rather than written directly. This is the operation path that
                        // execOperateWithoutThrow runs.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        OperationResult addResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cdm_electronic_sign_deal", addNewDraftBillList.toArray(new DynamicObject[0]), option);
                        if (!addResult.isSuccess()) {
                            throw new IllegalStateException(addResult.getMessage());
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error("EleDraftBillQueryServiceImpl handleResultBody save has Exception:", e);
                        NoteResult result = new NoteResult();
                        result.setBillId(0L);
                        result.setStatusCode(EBResultStatusCode.ERROR);
                        result.setErrMsg(ResManager.loadKDString("待签收票据或在手票据更新入库失败。", "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
                        resultList.add(result);
                    }
                }
                // 更新的情况
                if (updateInfoList.size() > 0) {
                    List<DynamicObject> updateList = new ArrayList<>(10);
                    // Bills are reloaded by id, with duplicate ids removed, because the objects
                    // from getLocalDraftBillMap were loaded with a limited field list from a
                    // different entity name. If two drafts point to the same id, the map keeps the
                    // first loaded object and both drafts are applied to it in turn.
                    DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream().map(o -> o.item2).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                    Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));
                    logger.info("start to update data");
                    for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                        DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
                        // The updater copies the bank data onto the reloaded bill. querybatchseq
                        // is then stamped so that a later HOLD page treats this key as already
                        // handled and the last-page reconciliation finds it.
                        billUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
                        long billId = needUpdateBill.getLong("id");
                        needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                        if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
                            needUpdateBill.set("operationcode", eleDraftBillQueryInfo.getStatus());
                            needUpdateBill.set("trantype", eleDraftBillQueryInfo.getStatus());
                        }
                        updateList.add(needUpdateBill);
                        NoteResult result = new NoteResult();
                        result.setBillId(billId);
                        result.setStatusCode(EBResultStatusCode.SUCCESS);
                        resultList.add(result);
                    }
                    //更新使用操作执行
                    try {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        OperationResult updateResult = TmcOperateServiceHelper.execOperateWithoutThrow("save", "cdm_electronic_sign_deal", updateList.toArray(new DynamicObject[0]), option);
                        if (!updateResult.isSuccess()) {
                            throw new IllegalStateException(updateResult.getMessage());
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        logger.error("EleDraftBillQueryServiceImpl handleResultBody update has Exception:", e);
                        for (NoteResult result : resultList.subList(resultList.size() - updateList.size(), resultList.size())) {
                            result.setStatusCode(EBResultStatusCode.ERROR);
                            result.setErrMsg(ResManager.loadKDString("待签收票据或在手票据更新入库失败。", "EleDraftBillQueryServiceImpl_2", "tmc-cdm-business", new Object[0]));
                        }

                    }
                }
            }
        }
        // 本批次最后一页时，更新剩余持票数据并将持票电票入库
        if ("1".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getConcurrent() <= 1) {
            // A separate transaction is used so that the page's own saves are already committed
            // when stale hold bills are recalculated. Any exception is logged and rolls back only
            // this transaction.
            try (TXHandle tx1 = TX.requiresNew()) {
                try {
                    // 更新没有查询到持票的电票状态
                    updateRemainDataWhenQueryHold(eleDraftBillQueryInfo.getQueryBatchSeq(), eleDraftBillQueryInfo.getDraftType(), eleDraftBillQueryInfo.getIsNewECDS());
                    // 持票电票入库
                    storageQueryHoldBill(eleDraftBillQueryInfo.getQueryBatchSeq());
                } catch (Exception e) {
                    tx1.markRollback();
                    logger.error("EleDraftBillQueryServiceImpl handleResultBody keepFlag = 1 update or storage Exception:", e);
                }
            }
        }
    }

    /**
     * 判断子票区间是否与本地同号电票的其他子票区间重复
     */
    private boolean isHasRepeatDraftBillNo(Map<String, Set<String>> sameDraftBillnoMap, DraftBillInfo draftBillInfo) {
        boolean hasRepeatDraftBillNo = false;
        String repeatSubRange = "";
        // The key omits the sub-range and must match how getLocalDraftBillMap builds it:
        // billno_conectno_rptype. This check can only hit when the stored rptype equals the
        // literal receivebill.
        String keyNotContainSubrange = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_" + "receivebill";
        if (sameDraftBillnoMap.containsKey(keyNotContainSubrange)) {
            Set<String> subRangeSet = sameDraftBillnoMap.get(keyNotContainSubrange);

            // When the sub-range is blank but both the start and end numbers are present, the
            // range is rebuilt from "start,end" through tranSubRangeStyle. The result is then
            // expected as "from-to", for example "1-100".
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            String subBillRangeAfterDeal = EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
            if (isSubRangeEmpty) {
                subBillRangeAfterDeal = EleDraftHelper.tranSubRangeStyle(String.join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
            }

            // Blank ranges, the placeholder "0" and ranges without a dash are never treated as
            // overlapping. For "1-100", the split gives a start flag of 1 and an end flag of 100.
            if (EmptyUtil.isNotEmpty(subBillRangeAfterDeal) && !"0".equals(subBillRangeAfterDeal) && subBillRangeAfterDeal.contains("-")) {
                String[] subRangeArr = subBillRangeAfterDeal.split("-", -1);
                long subBillStartFlag = Long.parseLong(subRangeArr[0]);
                long subBillEndFlag = Long.parseLong(subRangeArr[1]);
                for (String subRange : subRangeSet) {
                    if (subBillRangeAfterDeal.equals(subRange)) {
                        continue;
                    }

                    boolean repeatDraftBillNo = DraftHelper.isRepeatHoldEleDraft(subRange, subBillStartFlag, subBillEndFlag);
                    if (repeatDraftBillNo) {
                        hasRepeatDraftBillNo = true;
                        repeatSubRange = subRange;
                        break;
                    }
                }
            }
        }

        logger.info("EleDraftBillQueryServiceImpl handleResultBody hasRepeatDraftBillNo is:" + repeatSubRange);
        return hasRepeatDraftBillNo;
    }


    /**
     * Decides whether the single new endorsement proves this is the same, already signed bill. It
     * works only when the bank reports exactly one more entry than stored locally, and otherwise
     * answers false.
     */
    private boolean judgeSignedBillByNoteSidesInfo(DraftBillInfo draftBillInfo, DynamicObject localBill, int localSize, int remoteSize) {
        int addCount = remoteSize - localSize;
        if (addCount != 1) {
            return false;
        }

        // Entries are ordered by resv1 read as an integer, ascending, with a blank value counted
        // as 0. The first entry after sorting is then compared with the local draft account's
        // acctname.
        List<ReciteInfo> sideInfos = draftBillInfo.getNoteSidesInfo().stream().sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());
        String opponentName = sideInfos.get(0).getOpponentName();

        String acctName = localBill.getDynamicObject("draftaccount").getString("acctname");
        boolean isSameBill = acctName.equals(opponentName);

        logger.info("EleDraftBillQueryServiceImpl judgeSignedBillByNoteSidesInfo noteNo {},addCount=1,opponentName={},acctName={},isSameBill={}", draftBillInfo.getNoteNo(), opponentName, acctName, isSameBill);
        return isSameBill;
    }

    /**
     * Used when REPLY endorsement counts differ. With at least two new entries, and the first
     * sorted entry's counterparty not being this account, it checks the other new entries. If any
     * of their counterparties is this account, it returns null so the draft is created as a new
     * bill. In every other case localBill is returned unchanged.
     */
    private DynamicObject juadgeByMulitInfoCase(DraftBillInfo draftBillInfo, DynamicObject localBill) {
        //排序后判断 背书人名称是否与本地相同 相同则不做处理，否则 逐个判断
        DynamicObjectCollection localEntry = localBill.getDynamicObjectCollection("entryentity");
        int localSize = localEntry == null ? 0 : localEntry.size();
        int remoteSize = draftBillInfo.getNoteSidesInfo() == null ? 0 : draftBillInfo.getNoteSidesInfo().size();
        int addCount = remoteSize - localSize;
        if (addCount >= 2) {
            List<ReciteInfo> sideInfos = draftBillInfo.getNoteSidesInfo().stream().sorted(Comparator.comparing(o -> Integer.valueOf(StringUtils.isEmpty(o.getResv1()) ? "0" : o.getResv1()))).collect(Collectors.toList());
            String opponentName = sideInfos.get(0).getOpponentName();

            String acctName = localBill.getDynamicObject("draftaccount").getString("acctname");
            if (!acctName.equals(opponentName)) {
                //需要截取
                List<ReciteInfo> reciteInfosNewest = sideInfos.subList(1, addCount);
                //若有一个背书人与本地账户名称相同则置为null，否则保留原电票
                boolean notContain = reciteInfosNewest.stream().noneMatch(e -> acctName.equals(e.getOpponentName()));
                if (!notContain) {
                    localBill = null;
                }
            }
        }

        logger.info("EleDraftBillQueryServiceImpl handleResultBody noteNo {} juadgeByMulitInfoCase addCount is {},localBill is null {}", draftBillInfo.getNoteNo(), addCount, null == localBill);
        return localBill;
    }

    /**
     * PREREGISTER counterpart of the main save path. It uses the pay-side creator and updater and
     * reloads from cdm_electronic_pay_deal. Saving goes straight through TmcDataServiceHelper.save
     * with no operation. A failed save of new bills throws to the caller's rollback branch,
     * which records the error. A failed update save turns the update results to ERROR and is not
     * thrown.
     */
    private void saveOrUpdatePreRegisterResultBody(List<DraftBillInfo> addNewInfoList, List<Tuple<DraftBillInfo, Object>> updateInfoList) {
        logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody start.");
        // As on the receive side, new pay bills require a query status. Each created bill receives
        // the batch sequence and a SUCCESS result before it is saved.
        if (eleDraftBillQueryInfo.getStatus() != null && addNewInfoList.size() > 0) {
            List<DynamicObject> addNewDraftBillList = payBillCreator.createDraftBill(addNewInfoList, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getStatus(), eleDraftBillQueryInfo.getBizSubType());
            logger.info("start to add data");
            for (DynamicObject draftBill : addNewDraftBillList) {
                long billId = draftBill.getLong("id");
                draftBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                NoteResult result = new NoteResult();
                result.setBillId(billId);
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                resultList.add(result);
            }
            //新增保存
            TmcDataServiceHelper.save(addNewDraftBillList.toArray(new DynamicObject[0]));
        }
        // 更新的情况
        if (updateInfoList.size() > 0) {
            List<DynamicObject> updateList = new ArrayList<>(10);
            // Local pay bills are reloaded by distinct id. The first object wins when ids repeat,
            // so every draft that points to the same bill updates the same instance.
            DynamicObject[] localDraftBillArr = TmcDataServiceHelper.load(updateInfoList.stream().map(o -> o.item2).distinct().toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
            Map<Object, DynamicObject> localBillMap = Arrays.stream(localDraftBillArr).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o, (a, b) -> a));
            logger.info("start to update data");
            for (Tuple<DraftBillInfo, Object> needUpdateInfo : updateInfoList) {
                DynamicObject needUpdateBill = localBillMap.get(needUpdateInfo.item2);
                payBillUpdater.queryUpdate(needUpdateBill, needUpdateInfo.item1, eleDraftBillQueryInfo.getAcct(), eleDraftBillQueryInfo.getBizSubType());
                long billId = needUpdateBill.getLong("id");
                needUpdateBill.set("querybatchseq", eleDraftBillQueryInfo.getQueryBatchSeq());
                updateList.add(needUpdateBill);
                NoteResult result = new NoteResult();
                result.setBillId(billId);
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                resultList.add(result);
            }
            //更新保存
            try {
                TmcDataServiceHelper.save(updateList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody update has Exception:", e);
                for (NoteResult result : resultList.subList(resultList.size() - updateList.size(), resultList.size())) {
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(ResManager.loadKDString("预出票票据新增入库失败。", "EleDraftBillQueryServiceImpl_3", "tmc-cdm-business", new Object[0]));
                }
            }
        }
        logger.info("EleDraftBillQueryServiceImpl saveOrUpdatePreRegisterResultBody end.");
    }

    // 查询持票子票区间登记数据，更新没有查询到的持票的电票为历史持票，且修改人和修改日期更新
    private void updateRemainDataWhenQueryHold(String queryBatchSeq, String draftType, String isNewECDS) {
        // 查询未结清持票类型才更新
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            try (TXHandle tx = TX.requiresNew()) {
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                // 按新旧集线接口类型过滤
                queryBatchSeqFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                // Bills whose ebstatus is in this set are still being processed by the bank or the
                // e-banking side. They are excluded from the history-hold moves so that an
                // in-flight bill is not reclassified.
                Set<String> ebStatusSet = new HashSet<>(8);
                ebStatusSet.add(EbStatus.BANK_PROCESSING.getName());
                ebStatusSet.add(EbStatus.EB_PROCESSING.getName());
                ebStatusSet.add(EbStatus.BANK_EXCEPTION.getName());
                ebStatusSet.add("BANK_UNKNOWN");
                DynamicObject[] batchHoldDraftBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,conectno,ticketstatus,querydrafttype,modifytime,modifier", new QFilter[]{queryBatchSeqFilter});
                logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold queryBatchSeq = {},batchHoldDraftBills.length = {},isNewECDS = {}", queryBatchSeq, batchHoldDraftBills.length, isNewECDS);
                // If no bill carries this batch sequence, the bank returned no hold drafts at all.
                // Every HOLD bill of this account, draft type and interface type that is not in
                // flight is then moved to history-hold.
                if (EmptyUtil.isEmpty(batchHoldDraftBills)) {
                    // 本批次无持票数据时，将原持票数据查询类型设置为历史持票
                    QFilter noHoldBillFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
                    noHoldBillFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                    noHoldBillFilter.and(new QFilter("drafttype", "=", draftType));
                    noHoldBillFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                    noHoldBillFilter.and(new QFilter("ebstatus", "not in", ebStatusSet));
                    DynamicObject[] noHoldBills = BusinessDataServiceHelper.load("cdm_electronicbill", "id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{noHoldBillFilter});
                    if (noHoldBills.length > 0) {
                        for (DynamicObject noHoldBill : noHoldBills) {
                            noHoldBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                            noHoldBill.set("modifytime", new Date());
                            noHoldBill.set("modifier", RequestContext.get().getCurrUserId());
                            logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold noHoldBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}", queryBatchSeq, noHoldBill.getString("billno"), isNewECDS, draftType);
                        }
                        TmcDataServiceHelper.save(noHoldBills);
                        logger.info("updateRemainDataWhenQueryHold update hold bill to historyhold bill");
                    } else {
                        logger.info("updateRemainDataWhenQueryHold has not hold bill");
                    }
                } else {
                    // Bills seen in this batch are set or reset to HOLD, with the modifier and
                    // time updated, before any stale bills are moved. A bill that was earlier
                    // moved to history therefore returns to hold.
                    for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                        batchHoldDraftBill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                        batchHoldDraftBill.set("modifytime", new Date());
                        batchHoldDraftBill.set("modifier", RequestContext.get().getCurrUserId());
                    }
                    try {
                        TmcDataServiceHelper.save(batchHoldDraftBills);
                    } catch (Exception e) {
                        logger.error("update batchHoldDraftBill data has Exception:", e);
                        tx.markRollback();
                        throw e;
                    }
                    logger.info("is start to update remain data");
                    // 用<conectno,Set<id>>Map保存每个conectno本次查询到的电票id
                    Map<String, Set<Long>> mapOfData = new HashMap<>();
                    for (DynamicObject batchHoldDraftBill : batchHoldDraftBills) {
                        String connectNo = batchHoldDraftBill.getString("conectno");
                        long billId = batchHoldDraftBill.getLong("id");
                        if (mapOfData.containsKey(connectNo)) {
                            mapOfData.get(connectNo).add(billId);
                        } else {
                            Set<Long> idSet = new HashSet<>();
                            idSet.add(billId);
                            mapOfData.put(connectNo, idSet);
                        }
                    }
                    for (Map.Entry<String, Set<Long>> entry : mapOfData.entrySet()) {
                        String connectNo = entry.getKey();
                        Set<Long> idSet = entry.getValue();
                        QFilter holdDraftBillUpdateFilter = new QFilter("conectno", "=", connectNo);
                        holdDraftBillUpdateFilter.and(new QFilter("drafttype", "=", draftType));
                        holdDraftBillUpdateFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.HOLD.getValue()));
                        // Any HOLD bill for this account and draft type that was not returned in
                        // the batch, and is not in flight, is treated as no longer held.
                        holdDraftBillUpdateFilter.and(new QFilter("id", "not in", idSet));
                        holdDraftBillUpdateFilter.and(new QFilter("interfacetype", "=", isNewECDS));
                        holdDraftBillUpdateFilter.and(new QFilter("ebstatus", "not in", ebStatusSet));
                        DynamicObject[] holdDraftBillUpdateBills = TmcDataServiceHelper.load("cdm_electronicbill", "id,conectno,ticketstatus,querydrafttype,modifytime,modifier,billno", new QFilter[]{holdDraftBillUpdateFilter});
                        logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},holdDraftBillUpdateBills.length = {},isNewECDS = {},draftType = {}", queryBatchSeq, holdDraftBillUpdateBills.length, isNewECDS, draftType);
                        if (EmptyUtil.isNoEmpty(holdDraftBillUpdateBills)) {
                            for (DynamicObject dynamicObject : holdDraftBillUpdateBills) {
                                dynamicObject.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                                dynamicObject.set("modifytime", new Date());
                                dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                                logger.info("EleDraftBillQueryServiceImpl updateRemainDataWhenQueryHold holdDraftBillUpdateBills queryBatchSeq = {},noteNo {},isNewECDS = {},draftType = {}", queryBatchSeq, dynamicObject.getString("billno"), isNewECDS, draftType);
                            }
                            try {
                                TmcDataServiceHelper.save(holdDraftBillUpdateBills);
                            } catch (Exception e) {
                                logger.error("update remain data has Exception:", e);
                                tx.markRollback();
                                throw e;
                            }
                        }
                    }
                    logger.info("update remain end");
                }
            }
        }
    }

    /**
     * For each company that owns a bill stamped with this batch, runs receivable storage only when
     * that company's cdm app parameter storagerecbill is true. Exceptions are logged and rethrown
     * to the caller's rollback handler.
     */
    private void storageQueryHoldBill(String queryBatchSeq) {
        // 查询未结清持票类型才计算
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            try {
                QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", queryBatchSeq);
                // A plain query is enough here, because only ids and company ids are needed to
                // group bills per company.
                DynamicObjectCollection quebatchHoldDraftBillsry = QueryServiceHelper.query("cdm_electronicbill", "id,company.id", new QFilter[]{queryBatchSeqFilter});
                //通过公司分组处理
                Map<Long, List<Long>> companyGroupMap = quebatchHoldDraftBillsry.stream().collect(Collectors.groupingBy(o -> o.getLong("company.id"), Collectors.mapping(o -> o.getLong("id"), Collectors.toList())));
                for (Map.Entry<Long, List<Long>> dynamicObjectListEntry : companyGroupMap.entrySet()) {
                    // 企业Id
                    Long companyId = dynamicObjectListEntry.getKey();
                    // eleBill的id集合
                    List<Long> electBillIds = dynamicObjectListEntry.getValue();
                    String appId = AppMetadataCache.getAppInfo("cdm").getId();
                    // The parameter is read separately for each company, so in one batch some
                    // companies' bills may be stored and others not.
                    boolean isStorageRecBill = TmcParameterHelper.getAppBoolParameter(appId, companyId, "storagerecbill");
                    if (isStorageRecBill) {
                        RecEleBillStorageService.storage(electBillIds, companyId, eleDraftBillQueryInfo.getBizSubType());
                    }
                }
            } catch (Exception e) {
                logger.error("EleDraftBillQueryServiceImpl storageQueryHoldBill has Exception:", e);
                throw e;
            }
        }
    }

    /**
     * Loads local bills for this account whose note numbers are on the page and returns them keyed
     * as billno_conectno_rptype_subrange. For HOLD queries it also fills sameDraftBillnoMap with
     * every stored sub-range per note number.
     */
    private Map<String, DynamicObject> getLocalDraftBillMap(Set<String> draftBillNoSet, Map<String, Set<String>> sameDraftBillnoMap) {
        QFilter numberFilter = new QFilter("billno", "in", draftBillNoSet);
        QFilter rpTypeFilter;
        QFilter queryDraftTypeFilter;
        // PREREGISTER searches only pay bills of the same query type. Every other sub-type
        // searches receive bills whose querydrafttype is REPLY or HOLD, so a REPLY draft can match
        // a bill first stored by a hold query and the reverse.
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
            queryDraftTypeFilter = new QFilter("querydrafttype", "=", eleDraftBillQueryInfo.getBizSubType());
        } else if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            Set<String> queryDraftTypeSet = new HashSet<>();
            queryDraftTypeSet.add(EleDraftExistCatEnum.REPLY.getValue());
            queryDraftTypeSet.add(EleDraftExistCatEnum.HOLD.getValue());
            queryDraftTypeFilter = new QFilter("querydrafttype", "in", queryDraftTypeSet);
        } else {
            rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            queryDraftTypeFilter = new QFilter("querydrafttype", "in", new String[]{EleDraftExistCatEnum.REPLY.getValue(), EleDraftExistCatEnum.HOLD.getValue()});
        }
        QFilter connectNoFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
        // The field list includes entryentity, isnotesideserror, tradetype, ebstatus and
        // draftaccount, because the REPLY checks in handleResultBody read them from these objects.
        DynamicObject[] draftBillList = BusinessDataServiceHelper.load("cdm_electronicbill", "id,rptype,billno,ticketstatus,opstatus,bizdate,conectno,bankconsultno,createtime,entryentity,subrange,isnotesideserror,tradetype,ebstatus,preholdername,company,entryentity,draftaccount,isautosignin", new QFilter[]{numberFilter, rpTypeFilter, connectNoFilter, queryDraftTypeFilter});
        // Filled only for HOLD, because only the HOLD path calls isHasRepeatDraftBillNo. For other
        // sub-types the map stays empty.
        if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            for (DynamicObject eleDraft : draftBillList) {
                String keyStr = eleDraft.getString("billno") + "_" + eleDraft.getString("conectno") + "_" + eleDraft.getString("rptype");
                if (sameDraftBillnoMap.containsKey(keyStr)) {
                    sameDraftBillnoMap.get(keyStr).add(eleDraft.getString("subrange"));
                } else {
                    Set<String> subRangeSet = new HashSet<>();
                    subRangeSet.add(eleDraft.getString("subrange"));
                    sameDraftBillnoMap.put(keyStr, subRangeSet);
                }
            }
        }

        // 按创建时间排序后转集合，同一键存在多条时保留创建时间最晚的一条
        return Arrays.stream(draftBillList).sorted(Comparator.comparing(dynamicObject -> dynamicObject.getDate("createtime"))).collect(Collectors.toMap(o1 -> o1.getString("billno") + "_" + o1.getString("conectno") + "_" + o1.getString("rptype") + "_" + o1.getString("subrange"), o1 -> o1, (a, b) -> b));
    }

    /**
     * Returns keys of local bills that this page must not touch again. The keys use the same
     * format as getUniqueKey, so a set lookup is all the check needs.
     */
    private Set<String> getLocalDiscardDraftBillSet(Set<String> draftBillNoSet) {
        QFilter[] qFilters = null;
        // REPLY queries, except those with status DRAWERHITRECEIVA, skip bills that are already
        // signed in. With status DRAWERHITACCEPT the matching is on accept-note bills of that
        // transaction type. Any other status matches hold bills whose transaction type is HITPAY,
        // OUTPLEDGE or DRAWERHITRECEIVA.
        if (EleDraftExistCatEnum.REPLY.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType()) && !RecEleDraftBillBizCodeEnum.DRAWERHITRECEIVA.getValue().equals(eleDraftBillQueryInfo.getStatus())) {
            // 查询本地已签收的电票，这些电票不再处理
            List<String> listTranType = new ArrayList<>(16);
            List<String> listQueryType = new ArrayList<>(16);
            String status = eleDraftBillQueryInfo.getStatus();
            //提示承兑
            if (RecEleDraftBillBizCodeEnum.DRAWERHITACCEPT.getValue().equals(status)) {
                listTranType.add(RecEleDraftBillBizCodeEnum.DRAWERHITACCEPT.getValue());
                //承兑电票
                listQueryType.add(EleDraftExistCatEnum.ACCEPTNOTE.getValue());
            } else {
                listTranType.add(RecEleDraftBillBizCodeEnum.HITPAY.getValue());
                listTranType.add(RecEleDraftBillBizCodeEnum.OUTPLEDGE.getValue());
                listTranType.add(RecEleDraftBillBizCodeEnum.DRAWERHITRECEIVA.getValue());
                //持票电票
                listQueryType.add(EleDraftExistCatEnum.HOLD.getValue());
            }

            QFilter numberFilter = new QFilter("billno", "in", draftBillNoSet);
            QFilter rpTypeFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue());
            QFilter queryDraftTypeFilter = new QFilter("trantype", "in", listTranType);
            queryDraftTypeFilter.and(new QFilter("querydrafttype", "in", listQueryType));
            queryDraftTypeFilter.and(new QFilter("tradetype", "=", ElcDraftBillOpEnum.NOTESIGNIN.getValue()));
            QFilter connectNoFilter = new QFilter("conectno", "=", eleDraftBillQueryInfo.getAcct());
            qFilters = new QFilter[]{numberFilter, rpTypeFilter, connectNoFilter, queryDraftTypeFilter};
        } else if (EleDraftExistCatEnum.HOLD.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            // 未结清持票类型查询，本批次已处理的电票不再重复处理
            QFilter queryBatchSeqFilter = new QFilter("querybatchseq", "=", eleDraftBillQueryInfo.getQueryBatchSeq());
            // For HOLD, keys that an earlier page already stamped with this batch sequence are
            // skipped, so the same draft appearing on two pages is saved once.
            qFilters = new QFilter[]{queryBatchSeqFilter};
        }
        if (qFilters != null) {
            DynamicObjectCollection draftBillList = QueryServiceHelper.query("cdm_electronicbill", "id,rptype,billno,conectno,subrange", qFilters);
            return draftBillList
                    .stream()
                    .map(o -> o.getString("billno") + "_" + o.getString("conectno") + "_" + o.getString("rptype") + "_" + o.getString("subrange"))
                    .collect(Collectors.toSet());
        }
        // Every other case returns a new empty HashSet, which the HOLD branch of handleResultBody
        // can still add keys to.
        return new HashSet<>(16);
    }

    /**
     * Builds the matching key for a bank draft from its note number, the queried account, the
     * literal paybill or receivebill, and a normalised sub-range. The sub-range is taken from the
     * draft itself, or, when that is blank, from start and end numbers joined by
     * tranSubRangeStyle.
     */
    private String getUniqueKey(DraftBillInfo draftBillInfo) {
        if (EleDraftExistCatEnum.PREREGISTER.getValue().equalsIgnoreCase(eleDraftBillQueryInfo.getBizSubType())) {
            String prefixPayBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_" + "paybill" + "_";
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            //子票区间及起止号均为空、金额不为空、可分包且为旧集线时，以 1-金额*100 作为子票区间
            if (StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isEmpty(draftBillInfo.getStartNo()) && StringUtils.isEmpty(draftBillInfo.getEndNo())
                    && StringUtils.isNotEmpty(draftBillInfo.getAmount()) && !"0".equals(draftBillInfo.getGrdBag()) && "0".equals(draftBillInfo.getIsNewECDS())) {
                // Amount "12.5" becomes 12.5 × 100 = 1250.0, which stripTrailingZeros and
                // toPlainString turn into "1250", giving the key noteNo_acct_paybill_1-1250. A
                // non-numeric amount makes BigDecimal throw.
                return prefixPayBillKey + String.join("-", "1", String.valueOf(new BigDecimal(draftBillInfo.getAmount()).multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString()));
            } else if (isSubRangeEmpty) {
                return prefixPayBillKey + EleDraftHelper.tranSubRangeStyle(String.join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
            } else {
                return prefixPayBillKey + EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
            }
        } else {
            // Receive keys replace a blank normalised range with "0". Local bills stored with
            // sub-range "0" still match, and isHasRepeatDraftBillNo skips the "0" value.
            String prefixRecBillKey = draftBillInfo.getNoteNo() + "_" + eleDraftBillQueryInfo.getAcct() + "_" + "receivebill" + "_";
            boolean isSubRangeEmpty = StringUtils.isEmpty(draftBillInfo.getSubRange()) && StringUtils.isNotEmpty(draftBillInfo.getStartNo()) && StringUtils.isNotEmpty(draftBillInfo.getEndNo());
            if (isSubRangeEmpty) {
                String subRange = EleDraftHelper.tranSubRangeStyle(String.join(",", draftBillInfo.getStartNo(), draftBillInfo.getEndNo()));
                return prefixRecBillKey + ((StringUtils.isEmpty(subRange)) ? "0" : subRange);
            } else {
                String subRange = EleDraftHelper.tranSubRangeStyle(draftBillInfo.getSubRange());
                return prefixRecBillKey + ((StringUtils.isEmpty(subRange)) ? "0" : subRange);
            }
        }
    }

    /**
     * Path of the remote note-detail query that this service calls.
     */
    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteDetail";
    }

    /**
     * The bank category comes from the same query object that getBankLogInfo inspects.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(eleDraftBillQueryInfo.getObj());
    }

    /**
     * Bank-import path. Appends one bankdraftentry per draft to the existing cdm_bankdrafts record
     * named by bankDataId and adds each amount to its stored total. It then deletes every other
     * cdm_bankdrafts record for the same bank account and data date, and saves the record. No key
     * matching or deduplication is done, so importing the same page twice adds its entries twice.
     */
    private void genDynamicObject(List<DraftBillInfo> infos) {
        long bankDataId = eleDraftBillQueryInfo.getBankDataId();
        logger.info("EleDraftBillCreator genDynamicObject is start:" + bankDataId);
        DynamicObject draftBill = BusinessDataServiceHelper.loadSingle(bankDataId, "cdm_bankdrafts");
        DynamicObjectCollection entrys = draftBill.getDynamicObjectCollection("bankdraftentry");
        // A null stored total counts as zero, so the first import on an empty record gives
        // totalamount equal to the sum of this page's amounts.
        BigDecimal sumAmount = EmptyUtil.isEmpty(draftBill.getBigDecimal("totalamount")) ? BigDecimal.ZERO : draftBill.getBigDecimal("totalamount");
        DynamicObject accountDy = draftBill.getDynamicObject("bankaccount");
        for (DraftBillInfo info : infos) {
            // 电票号码
            DynamicObject draftEntry = entrys.addNew();
            draftEntry.set("e_draftbillno", info.getNoteNo());
            // Only a grdBag value of exactly "1" marks the entry as splittable. Blank or any other
            // value stores false.
            draftEntry.set("e_issplit", "1".equals(info.getGrdBag()));
            draftEntry.set("e_org", draftBill.getDynamicObject("org"));
            draftEntry.set("e_datadate", eleDraftBillQueryInfo.getBizDate());
            draftEntry.set("e_biztype", eleDraftBillQueryInfo.getDraftBillType());
            draftEntry.set("e_bankaccount", accountDy);
            draftEntry.set("e_billcurrency", draftBill.getDynamicObject("billcurrency"));
            String startNo = info.getStartNo();
            String endNo = info.getEndNo();
            // 子票区间起始
            if (EmptyUtil.isNoEmpty(startNo)) {
                // Start and end numbers are parsed as longs, so leading zeros disappear. Start
                // "0001" and end "0100" give flags 1 and 100 and the range text "1-100".
                draftEntry.set("e_subbillstartflag", Long.parseLong(startNo));
            }
            // 子票区间截至
            if (EmptyUtil.isNoEmpty(endNo)) {
                draftEntry.set("e_subbillendflag", Long.parseLong(endNo));
            }
            if (EmptyUtil.isNoEmpty(endNo) && EmptyUtil.isNoEmpty(startNo)) {
                draftEntry.set("e_subbillrange", draftEntry.getLong("e_subbillstartflag") + "-" + draftEntry.getLong("e_subbillendflag"));
            }
            //票据金额
            BigDecimal amount = new BigDecimal(info.getAmount());
            draftEntry.set("e_draftamount", amount);
            // The running total adds this page's amounts to the stored total. For example, a
            // stored 500 plus drafts of 100 and 200 saves 800.
            sumAmount = sumAmount.add(amount);
            //承兑人名称
            draftEntry.set("e_acceptername", info.getAcceptorAccName());
            // 票据种类
            String draftType = info.getDraftType();
            // AC99 and AC01 are both stored as AC01, AC02 is kept as AC02, and any other type
            // leaves e_drafttype unset.
            if ("AC99".equals(draftType) || "AC01".equals(draftType)) {
                draftEntry.set("e_drafttype", "AC01");
            } else if ("AC02".equals(draftType)) {
                draftEntry.set("e_drafttype", "AC02");
            }
            draftEntry.set("e_issuedate", DateFormatUtil.FormatDate(info.getIssueDate()));
            draftEntry.set("e_draftbillexpiredate", DateFormatUtil.FormatDate(info.getDueDate()));
            // 签发人全称
            draftEntry.set("e_drawername", EmptyUtil.isEmpty(info.getDrawerAccName()) ? " " : info.getDrawerAccName());
            // 签发人账号
            draftEntry.set("e_draweraccountname", EmptyUtil.isEmpty(info.getDrawerAccNo()) ? " " : info.getDrawerAccNo());
            // 签发人开户行行号
            String issueTicketBankNo = info.getDrawerCnapsCode();
            draftEntry.set("e_drawerbankno", issueTicketBankNo);
            DynamicObject issueBank;
            // The drawer's bank is looked up by CNAPS number when one is present, otherwise by
            // bank name. When no bank is found, e_drawerbank is simply left unset.
            if (EmptyUtil.isNoEmpty(issueTicketBankNo)) {
                issueBank = EleDraftHelper.findBeBankByUnionNumber(issueTicketBankNo);
            } else {
                issueBank = EleDraftHelper.findBeBankByName(info.getDrawerBankName());
            }
            if (issueBank != null) {
                // 开户行
                draftEntry.set("e_drawerbank", issueBank);
            }
            draftEntry.set("e_receivername", info.getPayeeAccName());
            draftEntry.set("e_receiveraccount", info.getPayeeAccNo());
            //收款人开户行行号
            String collectionBankNo = info.getPayeeCnapsCode();
            DynamicObject recBank;
            if (EmptyUtil.isNoEmpty(collectionBankNo)) {
                recBank = EleDraftHelper.findBeBankByUnionNumber(collectionBankNo);
            } else {
                recBank = EleDraftHelper.findBeBankByName(info.getPayeeBankName());
            }
            if (recBank != null) {
                draftEntry.set("e_receiverbank", recBank);
            }
            draftEntry.set("e_receiverbankno", collectionBankNo);
            //承兑人名称
            String acceptorAccName = info.getAcceptorAccName();
            draftEntry.set("e_acceptername", acceptorAccName);
            draftEntry.set("e_accepteraccount", info.getAcceptorAccNo());
            //承兑人开户行行号
            String acceptorCnapsCode = info.getAcceptorCnapsCode();
            draftEntry.set("e_accepterbankno", acceptorCnapsCode);
            DynamicObject promiseBank = EleDraftHelper.findBeBankByNameAndNo(acceptorAccName, acceptorCnapsCode);
            // The acceptor bank lookup by name and number falls back to 0 when nothing is found.
            // e_accepterbank is filled separately, and only when the number alone finds a bank.
            draftEntry.set("e_accepterbebank", promiseBank == null ? 0 : promiseBank);
            DynamicObject promiseBankNo = EleDraftHelper.findBeBankByUnionNumber(acceptorCnapsCode);
            if (promiseBankNo != null) {
                draftEntry.set("e_accepterbank", promiseBankNo);
            }
            draftEntry.set("e_delivername", info.getPreHolderName());
            draftEntry.set("e_transferflag", info.getTransferFlag());
            //新旧集线的票据状态分别写入不同字段
            String isNewECDS = info.getIsNewECDS();
            // New-interface drafts write e_notestatus and old-interface drafts write
            // e_ticketstatus. Either way, an unmapped status code is stored as the raw value
            // received.
            if (EleDraftIsNewECDS.NEW.getValue().equalsIgnoreCase(isNewECDS)) {
                EleDraftNoteStatusEnum newNoteStatus = EleDraftNoteStatusEnum.getByValue(info.getNoteStatus());
                draftEntry.set("e_notestatus", null == newNoteStatus ? info.getNoteStatus() : newNoteStatus.getValue());
            } else {
                EleDraftBillStatusEnum byEbValue = EleDraftBillStatusEnum.getByEbValue(info.getNoteStatus());
                draftEntry.set("e_ticketstatus", null == byEbValue ? info.getNoteStatus() : byEbValue.getValue());
            }
            draftEntry.set("e_cirstatus", info.getCirStatus());
            // Every imported entry is tagged with data source "bei" and inventory and check status
            // "A".
            draftEntry.set("e_datasource", "bei");
            draftEntry.set("e_inventorystatus", "A");
            draftEntry.set("e_checkstatus", "A");
        }
        // count is the total number of entries, including those already on the record, not just
        // the ones added from this page.
        draftBill.set("count", entrys.size());
        draftBill.set("totalamount", sumAmount);
        // The delete excludes this record's own id, so the record being filled survives. Any other
        // snapshot for the same bank account and business date is removed before the save.
        int result = DeleteServiceHelper.delete("cdm_bankdrafts", new QFilter[]{new QFilter("bankaccount", "=", accountDy.getLong("id")), new QFilter("datadate", "=", eleDraftBillQueryInfo.getBizDate()), new QFilter("id", "!=", bankDataId)});
        logger.info("will delete data result:" + result);
        SaveServiceHelper.save(new DynamicObject[]{draftBill});
    }

}
