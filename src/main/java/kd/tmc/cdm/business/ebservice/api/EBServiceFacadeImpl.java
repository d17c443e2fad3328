/*
 * Routes electronic draft bill work to bank-facing services and collects one NoteResult list per
 * call. The work covers receive and pay sync, status updates, account-level queries, bill
 * operations, discount calculation and draft allocation. Most methods follow the same path. They
 * load or group records, take a mutex lock per id through MutexServiceHelper, and turn lock
 * failures into ERROR results. They then build an IEBService from EBServiceFactory, run it through
 * an IEBServiceExecutor, and release the locks in a finally block. The query methods loop over
 * pages by rebuilding the service while the query info keeps a keep flag of "0" and a page number
 * within the configured page size. No state lives between calls except the static lock and
 * executor keys.
 */
package kd.tmc.cdm.business.ebservice.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.EBServiceExecutorFactory;
import kd.tmc.cdm.business.ebservice.EBServiceFactory;
import kd.tmc.cdm.business.service.allocation.EBDraftAllocarionService;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleDraftBillQueryInfo;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.QueryRequestRecordHelper;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds no instance state, so each call works only on its arguments and on what it loads. Lock
 * request and lock release must use the same entity number and operation key, or the locks are
 * never freed.
 */
public class EBServiceFacadeImpl implements IEBServiceFacade {
    /**
     * Lock operation key for "cdm_draftbillf7" locks, used both to request and to release in
     * doDraftAllocationService.
     */
    private static final String OP_DODRAFTALLOCATIONSERVICE="doDraftAllocationService";
    /**
     * Lock operation key shared by batchLockRequest and batchReleaseRequest for
     * "cdm_electronicbill" ids.
     */
    private final static String ELE_DRAFT_BILL_OP_SYNC = "eleDraftBillOpSync";
    /**
     * Lock operation key for bank account ("bd_accountbanks") locks taken by the two
     * query-by-account methods.
     */
    private final static String QUERY_ELE_DRAFT_BILL = "queryEleDraftBill";
    /**
     * Executor key used in draftBillUpdateStatus for bills whose id is in the direct-update list.
     */
    private static final String UPDATE_STATUS_DIRECT = "update_status_direct";
    /**
     * Executor key used in draftBillUpdateStatus for every other bill.
     */
    private static final String UPDATE_STATUS  = "update_status";
    private static final Log logger = LogFactory.getLog(EBServiceFacadeImpl.class);
    @Override
    public List<NoteResult> draftBillSync(List<Long> draftIdList, boolean isForceQuery) {
        // The handle is closed by try-with-resources on both normal return and rethrow.
        try (TXHandle ignore = TX.notSupported()) {
            List<NoteResult> resultList = new ArrayList<>(8);
            try {
                Map<Object, List<DynamicObject>> groupMap = syncGroupingByFields(draftIdList);
                logger.info("EBServiceFacadeImpl.draftBillSync groupMap size = {}", groupMap.size());
                for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : groupMap.entrySet()) {
                    // Groups from groupingBy are never empty, so the first element exists. Because
                    // syncGroupingByFields sorts before grouping, it is the earliest-created bill
                    // of the group.
                    String batchSeqId = groupDynamicObject.getValue().get(0).getString("batchseqid");
                    String tradeType = groupDynamicObject.getValue().get(0).getString("tradetype");
                    String applicantAccText = groupDynamicObject.getValue().get(0).getString("applicantacctext");
                    String draftType = groupDynamicObject.getValue().get(0).getString("drafttype");
                    // 查出批次号相同的电票数据
                    QFilter eleRecFilter = new QFilter("batchseqid", "=", batchSeqId)
                            .and(new QFilter("tradetype", "=", tradeType))
                            .and(new QFilter("applicantacctext", "=", applicantAccText))
                            .and(new QFilter("drafttype", "=", draftType));
                    // Pending states to re-query. "BANK_UNKNOWN" is matched as a literal string,
                    // not through EbStatus.
                    Set<String> ebStatus = new HashSet<>(Arrays.asList(
                            new String[]{EbStatus.EB_PROCESSING.getName(), EbStatus.BANK_PROCESSING.getName(),
                                    EbStatus.BANK_EXCEPTION.getName(), "BANK_UNKNOWN"}));
                    // A cancel trade also re-queries bills the bank already failed, so those are
                    // included in the batch.
                    if (ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType)) {
                        ebStatus.add(EbStatus.BANK_FAIL.getName());
                    }
                    eleRecFilter.and("ebstatus", "in", ebStatus);
                    // The re-query can add bills not in draftIdList and can drop passed ids whose
                    // status is no longer pending. The batch, not the input, decides what is
                    // locked and sent.
                    DynamicObjectCollection sameBatchSeqIdEleBills = QueryServiceHelper.query("cdm_electronicbill",
                            "id", new QFilter[]{eleRecFilter});
                    // An empty batch gives an empty lock list. The size check below then passes
                    // with zero bills and the service is still built over an empty array.
                    List<Long> sameBatchSeqIds = sameBatchSeqIdEleBills.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
                    logger.info("EBServiceFacadeImpl.draftBillSync batchSeqId = {},sameBatchSeqIds = {},sameBatchSeqIdEleBills.size = {}", batchSeqId, sameBatchSeqIds.toString(), sameBatchSeqIdEleBills.size());
                    // 批量加锁
                    List<Long> lockSuccessIds = batchLockRequest(sameBatchSeqIds, resultList);
                    try {
                        // All-or-nothing rule: for a batch of 3 where only 2 lock, 3 != 2, so
                        // nothing is sent and the 2 held locks are released in finally.
                        if (sameBatchSeqIds.size() == lockSuccessIds.size()) {
                            // The earlier query read only the id column, so the full bills are
                            // loaded here for the service.
                            DynamicObject[] successLockEleBills = BusinessDataServiceHelper.load(sameBatchSeqIds.toArray(),
                                    EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
                            IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                            IEBService<List<NoteResult>> service = EBServiceFactory.getReceiveQueryEleService(Arrays.asList(successLockEleBills), isForceQuery);
                            List<NoteResult> res = executor.execute(service);
                            resultList.addAll(res);
                        } else {
                            logger.info("EBServiceFacadeImpl.draftBillSync batchLockRequest fail batchSeqId = {},lockSuccessIds.size = {},lockSuccessIds = {}", batchSeqId, lockSuccessIds.size(), lockSuccessIds.toString());
                        }
                    } catch (Exception e) {
                        logger.error("EBServiceFacadeImpl.draftBillSync executor.execute exception：", e);
                        throw e;
                    } finally {
                        // Runs on success, skip or exception, and frees only locks this call
                        // actually holds.
                        batchReleaseRequest(lockSuccessIds);
                    }
                }
                logger.info("EBServiceFacadeImpl.draftBillSync executor.execute done");
            } catch (Exception e) {
                logger.error("EBServiceFacadeImpl.draftBillSync exception：", e);
                // Rethrowing discards the results already gathered for earlier groups; the caller
                // sees only the exception.
                throw e;
            }
            return resultList;
        }
    }

    @Override
    public List<NoteResult> draftPayBillSync(final List<Long> draftIdList, boolean isForceQuery) {
        try (TXHandle ignore = TX.notSupported()) {
            logger.info("draftPayBillSync ====  startTime : {}", System.currentTimeMillis());
            List<NoteResult> resultList = new ArrayList<>();
            try {
                Map<Object, List<DynamicObject>> objMap = syncGroupingByFields(draftIdList);
                logger.info("EBServiceFacadeImpl.draftPayBillSync objMap size = {}", objMap.size());
                for (Map.Entry<Object, List<DynamicObject>> groupDynamicObject : objMap.entrySet()) {
                    List<Long> eleBillIds = groupDynamicObject.getValue().stream().map(s -> s.getLong("id")).collect(Collectors.toList());

                    // Lock failures are written into resultList before the service results for the
                    // same group.
                    List<Long> lockSuccessIds = batchLockRequest(eleBillIds, resultList);
                    try {
                        // The bank answers for the whole batch, so it is queried only when every
                        // bill of the group is locked.
                        if (lockSuccessIds.size() != eleBillIds.size()) {
                            continue;
                        }
                        IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                        IEBService<List<NoteResult>> service = EBServiceFactory.getPayQueryEleService(groupDynamicObject.getValue(), isForceQuery);
                        List<NoteResult> res = executor.execute(service);

                        resultList.addAll(res);
                    } catch (Exception e) {
                        logger.error("EBServiceFacadeImpl.draftPayBillSync exception：", e);
                        throw e;
                    } finally {
                        // Releases only the ids that were locked, including when the service
                        // throws.
                        batchReleaseRequest(lockSuccessIds);
                    }
                }

            } catch (Exception e) {
                logger.error("EBServiceFacadeImpl.draftPayBillSync exception：", e);
                throw e;
            }
            logger.info("draftPayBillSync ====  endTime : {}", System.currentTimeMillis());
            return resultList;
        }
    }

    @Override
    public List<NoteResult> draftBillUpdateStatus(DynamicObject[] bills, List<Long> directUpdateIdList, Map<Long , String> statusMap) {
        try (TXHandle ignore = TX.notSupported()) {
            // Sized to the bill count because every bill yields one result, either from the
            // service or from the catch block.
            List<NoteResult> resultList = new ArrayList<>(bills.length);
            for (DynamicObject bill : bills) {
                try {
                    String updateStatus = statusMap.get(bill.getLong("id"));
                    IEBServiceExecutor ebServiceExecutor;
                    // List.contains is a linear scan per bill, so large direct-update lists cost
                    // bills times list length.
                    if (directUpdateIdList.contains(bill.getLong("id"))){
                        ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(UPDATE_STATUS_DIRECT);
                    }else {
                        ebServiceExecutor = EBServiceExecutorFactory.getEBServiceExecutor(UPDATE_STATUS);
                    }
                    IEBService<NoteResult> service = EBServiceFactory.getUpdateStatusEleService(bill,updateStatus);
                    NoteResult result = ebServiceExecutor.execute(service);
                    // The bill id is stamped on the result here so callers can match results to
                    // bills whatever the service returned.
                    result.setBillId(bill.getLong("id"));
                    resultList.add(result);
                }catch (Exception e){
                    logger.error("EBServiceFacadeImpl.draftBillUpdateStatus exception：", e);
                    // The message may be null if the exception carries none.
                    NoteResult result = new NoteResult(EBResultStatusCode.ERROR, e.getMessage());
                    result.setBillId(bill.getLong("id"));
                    resultList.add(result);
                }
            }
            return resultList;
        }
    }

    @Override
    public List<NoteResult> queryDraftBill(List<String> draftTypeList, Map<String, List<String>> interfaceTypeMap, List<Long> accountIdList, Date startDate, Date endDate, String querySignal, final Long taskId) {
        try (TXHandle ignore = TX.notSupported()) {
            logger.info("EBServiceFacadeImpl.queryDraftBill param = {},taskId = {}",draftTypeList.toString()+"_"+interfaceTypeMap.toString()+"_"+accountIdList.toString(),taskId);
            List<NoteResult> resultList = new LinkedList<>();

            List<String> requestIds = new LinkedList<>();
            List<Long> requestFailIds = new LinkedList<>();

            // Keys are account ids as strings; a true value means the lock was taken.
            Map<String, Boolean> request = batchBankAccountLock(accountIdList);
            List<DynamicObject> queryRequestRecords = new ArrayList<>(10);

            try {
                for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                    String key = entry.getKey();
                    if (entry.getValue()) {
                        requestIds.add(key);
                    } else {
                        // Failed keys are turned back into Long so they can be looked up for error
                        // messages.
                        requestFailIds.add(Long.valueOf(key));
                    }
                }
                logger.info("EBServiceFacadeImpl.queryDraftBill batchBankAccountLock requestIds size = {}",requestIds.size());

                if (!requestFailIds.isEmpty()){
                    QFilter failIdQF = new QFilter("id","in",requestFailIds);
                    // Lock failures are reported against the account id and account number, not
                    // against a bill.
                    DynamicObjectCollection failDatas = QueryServiceHelper.query("bd_accountbanks", "id, number", failIdQF.toArray());
                    TmcErrorCode tmcErrorCode = new TmcErrorCode();
                    for (DynamicObject data : failDatas) {
                        NoteResult result = new NoteResult();
                        result.setStatusCode(EBResultStatusCode.ERROR);
                        result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
                        result.setBillId(data.getLong("id"));
                        resultList.add(result);
                    }
                }
                List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
                if (EmptyUtil.isEmpty(requestDatas)){
                    // Returning here still runs the finally block, which releases nothing and
                    // saves nothing because both lists are empty.
                    return resultList;
                }
                DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
                IEBService<List<NoteResult>> service = null;
                List<NoteResult> res = new ArrayList<>();
                // HOLD and REPLY signals restrict the query to interface type "0" and to CNY
                // currencies only.
                boolean isOnlyUseCNY = EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)||EleDraftExistCatEnum.REPLY.getValue().equals(querySignal);
                for (Map.Entry<String, List<String>> interfaceType : interfaceTypeMap.entrySet()) {
                    String isNewECDS = interfaceType.getKey();
                    // With isOnlyUseCNY true, an interface map of {"0": [...], "1": [...]} only
                    // runs the "0" entry.
                    if (isOnlyUseCNY && !"0".equals(isNewECDS)){
                        continue;
                    }
                    List<String> statusList = interfaceType.getValue();
                    for (String status : statusList) {
                        for (DynamicObject accountBank : objs) {
                            // A set, so an account listing the same currency twice is queried once
                            // for it.
                            Set<String> currencies = new HashSet<>(2);
                            // Set only in CNY mode, where the last CNY entry wins; otherwise it
                            // stays null when passed to buildQueryRequestRecord.
                            DynamicObject currencyDy = null;
                            for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                                DynamicObject curr = currency.getDynamicObject("fbasedataid");
                                if (curr != null){
                                    String currNum = curr.getString("number");
                                    if (isOnlyUseCNY){
                                        if ("CNY".equalsIgnoreCase(currNum)){
                                            currencies.add(currNum);
                                            currencyDy = curr;
                                        }
                                    }else {
                                        currencies.add(currNum);
                                    }
                                }
                            }
                            logger.info("EBServiceFacadeImpl.queryDraftBill currencies{}",currencies.toString());
                            for (String currencyNumber : currencies) {
                                for (String draftType : draftTypeList) {
                                    String errorMsg = "";
                                    int resultStartIndex = resultList.size();
                                    DynamicObject queryRequestRecord = null;
                                    // Records are built only when a task id is supplied; without
                                    // one nothing is saved for this query.
                                    if (EmptyUtil.isNoEmpty(taskId)) {
                                        queryRequestRecord = QueryRequestRecordHelper.buildQueryRequestRecord(accountBank, currencyDy, startDate,endDate, taskId);
                                        queryRequestRecord.set("interfacetype",isNewECDS);
                                        queryRequestRecord.set("drafttype", draftType);
                                        queryRequestRecord.set("querydrafttype",querySignal);
                                        queryRequestRecord.set("trantype", status);
                                    }
                                    try {
                                        IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                                        EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                                        eleDraftBillQueryInfo.setObj(accountBank);
                                        eleDraftBillQueryInfo.setStatus(status);
                                        eleDraftBillQueryInfo.setCurrencyNumber(currencyNumber);
                                        eleDraftBillQueryInfo.setDraftType(draftType);
                                        eleDraftBillQueryInfo.setStartDate(startDate);
                                        eleDraftBillQueryInfo.setEndDate(endDate);
                                        eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
                                        eleDraftBillQueryInfo.setBizSubType(querySignal);
                                        if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal)){
                                            // Stamps the rows written by a HOLD query with a
                                            // unique account id and millisecond tag, which
                                            // deleteWrongEleDraftCaseQueryHoldError later uses to
                                            // find them.
                                            eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id")+"_"+System.currentTimeMillis());
                                        }
                                        eleDraftBillQueryInfo.setIsNewECDS(isNewECDS);
                                        // Re-read for every combination. It bounds the page
                                        // number, not the rows per page: with a value of 50 the
                                        // loop stops once the page number passes 50.
                                        int pageSize = getConfigPageSize();
                                        // The loop body never changes the keep flag or page number
                                        // itself. It makes no call unless the info starts with
                                        // keep flag "0", and it ends only when the service run
                                        // changes one of them on eleDraftBillQueryInfo.
                                        while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
                                            service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                            // res is replaced on every page, so after the loop it
                                            // holds only the last page's results.
                                            res = executor.execute(service);
                                            resultList.addAll(res);
                                        }
                                        logger.info("EBServiceFacadeImpl.queryDraftBill loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}",eleDraftBillQueryInfo.getKeepFlag(),eleDraftBillQueryInfo.getAcct());
                                        /**
                                         * 如果是持有期转让，查询报错的情况，删除电票，不需要执行后续的操作了
                                         */
                                        deleteWrongEleDraftCaseQueryHoldError(querySignal, res,accountBank, eleDraftBillQueryInfo);

                                    } catch (Exception e) {
                                        logger.error("queryTransDetail Exception:",e);
                                        errorMsg = e.getMessage();
                                        // A KDBizException aborts the whole query after the
                                        // finally blocks run; any other exception only becomes
                                        // this combination's error message and the loops go on.
                                        if (e instanceof KDBizException) {
                                            throw e;
                                        }
                                    }finally {
                                        if (EmptyUtil.isNoEmpty(queryRequestRecord)){
                                            // Only the results added by this combination
                                            // decide this record's status.
                                            dealResult(resultList.subList(resultStartIndex, resultList.size()),errorMsg,queryRequestRecord);
                                            queryRequestRecords.add(queryRequestRecord);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("EBServiceFacadeImpl.queryDraftBill exception：", e);
                throw e;
            } finally {
                // Account locks are released and the request records saved whether the loops
                // finished, returned early or threw.
                batchBankAccountRelease(requestIds);
                if (EmptyUtil.isNoEmpty(queryRequestRecords)){
                    SaveServiceHelper.save(queryRequestRecords.toArray(new DynamicObject[0]));
                }
            }
            return resultList;
        }
    }

    /**
     * Sets a query request record's status and exception text. A non-empty errorMsg always marks
     * it failed. Otherwise every result is visited in turn and each one overwrites the status, so
     * the last result decides it: for [ERROR "x", SUCCESS] the status ends as success while the
     * exception still holds "x". An empty or null result list, with no errorMsg, gives success.
     */
    public void dealResult(List<NoteResult> resultList,String errorMsg, DynamicObject queryRequestRecord) {
        if (EmptyUtil.isNoEmpty(queryRequestRecord)) {
            if (EmptyUtil.isNoEmpty(errorMsg)) {
                queryRequestRecord.set("status", "fail");
                // Messages over 255 characters are cut to 250 plus "...", 253 in total; a
                // 255-character message is kept whole, and exception_tag always gets the full
                // text.
                queryRequestRecord.set("exception", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
                queryRequestRecord.set("exception_tag", errorMsg);
            } else if (EmptyUtil.isNoEmpty(resultList)) {
                for (NoteResult note : resultList) {
                    EBResultStatusCode statusCode = note.getStatusCode();
                    if(EBResultStatusCode.ERROR.equals(statusCode) || EBResultStatusCode.ROLLBACK.equals(statusCode)){
                        String errMsg = note.getErrMsg();
                        queryRequestRecord.set("status", "fail");
                        if (EmptyUtil.isNoEmpty(errMsg)) {
                            queryRequestRecord.set("exception", errMsg.length() > 255 ? errMsg.substring(0, 250) + "..." : errMsg);
                            queryRequestRecord.set("exception_tag", errMsg);
                        } else {
                            // An error result without a message clears both exception fields,
                            // overwriting text from an earlier error result.
                            queryRequestRecord.set("exception", "");
                            queryRequestRecord.set("exception_tag", "");
                        }
                    }else {
                        queryRequestRecord.set("status", "success");
                    }
                }
            } else {
                queryRequestRecord.set("status", "success");
            }
        }
    }

    /**
     * Cleans up after a failed HOLD query. It acts only when the signal is HOLD and the given
     * results are exactly one ERROR. It then deletes receive-side electronic bills with sourceid 0
     * that carry this query's batch tag and account number and have no querydrafttype.
     */
    public void deleteWrongEleDraftCaseQueryHoldError(String querySignal, List<NoteResult> res, DynamicObject accountBank, EleDraftBillQueryInfo eleDraftBillQueryInfo) {
        // A single result is required; a page returning two results, even both ERROR, triggers no
        // deletion.
        if (EleDraftExistCatEnum.HOLD.getValue().equals(querySignal) && EmptyUtil.isNoEmpty(res) && res.size() == 1) {
            NoteResult noteResult = res.get(0);
            EBResultStatusCode statusCode = noteResult.getStatusCode();
            String errMsg = noteResult.getErrMsg();
            logger.info("EBServiceFacadeImpl.queryDraftBill loop end：statusCode {},errMsg = {}",statusCode,errMsg);

            if (EBResultStatusCode.ERROR.equals(statusCode)) {
                // 把对应的电票内容删除（查询有误，电票无法验证流水批次号是否相同）
                DynamicObjectCollection eleDraftColl = QueryServiceHelper.query("cdm_electronicbill", "id,querydrafttype",
                        new QFilter[]{new QFilter("sourceid", "=", 0L),
                                new QFilter("querybatchseq", "=", eleDraftBillQueryInfo.getQueryBatchSeq()),
                                new QFilter("rptype","=","receivebill"),
                                new QFilter("conectno", "=", accountBank.getString("number"))});
                // Bills that already have a querydrafttype are kept; only those with an empty
                // value are deleted.
                Set<Long> needDeleteEleDraftSet = eleDraftColl.stream().filter(e -> EmptyUtil.isEmpty(e.getString("querydrafttype"))).
                        map(e -> e.getLong("id")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(needDeleteEleDraftSet)) {
                    logger.info("EBServiceFacadeImpl.queryDraftBill loop error end：delete size {}",needDeleteEleDraftSet.size());
                    DeleteServiceHelper.delete("cdm_electronicbill", new QFilter[]{new QFilter("id", "in", needDeleteEleDraftSet)});
                }
            }
        }
    }

    @Override
    public List<NoteResult> draftBillOp(String op, List<DynamicObject> draftIdList) {
        try (TXHandle ignore = TX.notSupported()) {
            List<NoteResult> resultList = new ArrayList<>();
            try {
                Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op,draftIdList);
                logger.info("EBServiceFacadeImpl.draftBillOp objMap size = {}", objMap.size());
                for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                    IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                    // The sub business type comes from the op value, so the same op string drives
                    // both grouping and the service chosen.
                    IEBService<List<NoteResult>> service = EBServiceFactory.getNoteReceOpServie(ElcDraftBillOpEnum.getByValue(op).getSubBizType(), groupDynamic.getValue());
                    List<NoteResult> res = executor.execute(service);
                    for(NoteResult note: res){
                        EBResultStatusCode statusCode = note.getStatusCode();
                        // A null status code is left untouched; any status whose enum name is not
                        // SUCCESS, ignoring case, counts as a failure.
                        if(EmptyUtil.isNoEmpty(statusCode) && !"SUCCESS".equalsIgnoreCase(statusCode.name())){
                            String errMsg = note.getErrMsg();
                            if(EmptyUtil.isEmpty(errMsg)) {
                                // 失败但没有错误信息时，给出默认提示
                                note.setErrMsg(ResManager.loadKDString("提交电票请求失败，请检查。", "EBServiceFacadeImpl_2", "tmc-cdm-business", new Object[0]));
                            }
                        }
                    }
                    resultList.addAll(res);
                }
            } catch (Exception e) {
                logger.error("EBServiceFacadeImpl.draftBillOp exception：", e);
                throw e;
            }
            return resultList;
        }
    }

    @Override
    public List<NoteResult> queryDraftBillByIds(List<Long> ids) {
        try (TXHandle ignore = TX.notSupported()) {
            List<NoteResult> resultList = new ArrayList<>();
            try {
                DynamicObject[] electDraftBills = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
                for (DynamicObject electDraftBill : electDraftBills) {
                    List<Long> lockSuccessIds = batchLockRequest(Collections.singletonList(electDraftBill.getLong("id")), resultList);
                    try {
                        if (lockSuccessIds.isEmpty()) {
                            continue;
                        }
                        IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                        String accountBank = electDraftBill.getString("conectno");
                        EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                        eleDraftBillQueryInfo.setObj(electDraftBill);
                        eleDraftBillQueryInfo.setAcct(accountBank);
                        // The "info" sub-type selects a query by note number instead of a paged
                        // account query.
                        eleDraftBillQueryInfo.setBizSubType("info");
                        IEBService<List<NoteResult>> service = EBServiceFactory.getTicketInfoByNoteNo(eleDraftBillQueryInfo);
                        List<NoteResult> res = executor.execute(service);
                        resultList.addAll(res);
                    }  catch (Exception e) {
                        logger.error("EBServiceFacadeImpl.queryDraftBillByIds exception：", e);
                        throw e;
                    } finally {
                        batchReleaseRequest(lockSuccessIds);
                    }

                }

            } catch (Exception e) {
                logger.error("EBServiceFacadeImpl.queryDraftBillByIds exception：", e);
                throw e;
            }
            return  resultList;
        }
    }

    @Override
    public List<NoteResult> draftPayBillOp(String op, List<DynamicObject> draftIdList) {
        try (TXHandle ignore = TX.notSupported()) {
            List<NoteResult> resultList = new ArrayList<>();
            try {
                // Resolved once before grouping, so every group uses the same sub business type.
                String subBizType = ElcDraftBillOpEnum.getByValue(op).getSubBizType();
                Map<Object, List<DynamicObject>> objMap = opGroupingByFields(op,draftIdList);
                logger.info("EBServiceFacadeImpl.draftPayBillOp objMap size = {}", objMap.size());
                for (Map.Entry<Object, List<DynamicObject>> groupDynamic : objMap.entrySet()) {
                    IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                    IEBService<List<NoteResult>> service = EBServiceFactory.getPayNoteRecOpService(subBizType, groupDynamic.getValue());
                    List<NoteResult> res = executor.execute(service);
                    resultList.addAll(res);
                }
            } catch (Exception e) {
                logger.error("EBServiceFacadeImpl.draftPayBillOp exception：", e);
                throw e;
            }
            return resultList;
        }
    }

    @Override
    public List<EleBillDiscountCalDetail> getDraftBillDiscountCalResult(List<DynamicObject> eleBills) {
        try (TXHandle ignore = TX.notSupported()) {
            try {
                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                IEBService<List<EleBillDiscountCalDetail>> service = EBServiceFactory.getDraftBillDiscountCalResult(eleBills);
                return executor.execute(service);
            } catch (Exception e) {
                logger.error("EBServiceFacadeImpl.getDraftBillDiscountCalResult exception：", e);
                throw e;
            }
        }
    }

    @Override
    public Pair<Boolean, List<NoteResult>> doDraftAllocationService(DynamicObject paybill){

        List<NoteResult> resultList = new ArrayList<>(0);
        // resultList is the same list inside this pair, so failures added to it later show up here
        // on the early return.
        Pair<Boolean, List<NoteResult>> result = Pair.of(Boolean.FALSE,resultList);
        List<String> requestIds = new ArrayList<>();
        List<Long> requestFailIds = new ArrayList<>();

        //获取子票据的ids，进行批量加锁
        List<String> draftIdList = paybill.getDynamicObjectCollection("draftbill").stream()
                .filter(draftbill-> draftbill.getDynamicObject("fbasedataid") != null)
                //只对收票
                .filter(draft->StringUtils.equals(ReceivePayTypeEnum.RECEIVEBILL.getValue(),
                        draft.getDynamicObject("fbasedataid").getString("rptype")))
                .map(draftbill-> draftbill.getDynamicObject("fbasedataid").getString("id"))
                .collect(Collectors.toList());

        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(draftIdList, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                if (entry.getValue()) {
                    requestIds.add(entry.getKey());
                } else {
                    requestFailIds.add(Long.valueOf(entry.getKey()));
                }
            }

            // Looks up billno in "cdm_draftbillf7" so each lock failure message names the bill.
            dealNoteResultByRequestFailIds(resultList, requestFailIds, "cdm_draftbillf7");

            List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)){
                return result;
            }else{
                Pair<Boolean,List<NoteResult>> serviceResult = EBDraftAllocarionService.getInstance().autoService(paybill,requestDatas);
                // The failures are added to the list returned by the allocation service, after its
                // own results.
                serviceResult.getRight().addAll(resultList);
                result = serviceResult;
            }
        } finally{
            // Only ids that were locked are released; failed ids hold no lock to free.
            MutexServiceHelper.batchRelease(requestIds, "cdm_draftbillf7", OP_DODRAFTALLOCATIONSERVICE);
        }
        return result;
    }

    /**
     * Turns lock-failed ids into ERROR results whose message names each bill's billno. Only ids
     * still found in the entity produce a result, and an empty list does no query.
     */
    private void dealNoteResultByRequestFailIds(List<NoteResult> resultList, List<Long> requestFailIds, String entityNumer) {
        if (requestFailIds.size() > 0) {
            DynamicObjectCollection failDatas = QueryServiceHelper.query(entityNumer, "id,billno",
                    new QFilter[]{new QFilter("id", "in", requestFailIds)});
            TmcErrorCode tmcErrorCode = new TmcErrorCode();

            for (DynamicObject data : failDatas) {
                NoteResult ebResult = new NoteResult();
                ebResult.setStatusCode(EBResultStatusCode.ERROR);
                ebResult.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("billno")).getMessage());
                ebResult.setBillId(data.getLong("id"));
                resultList.add(ebResult);
            }
        }
    }

    @Override
    public List<NoteResult> queryDraftBillByImportBankData(List<String> draftTypeList, Map<String, List<String>> interfaceTypeMap, List<Long> accountIdList, boolean isFromImportBankData,
        Date dataDate, String bizTypeStr, long orgId)
    {
        logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData param = {}",draftTypeList.toString()+"_"+interfaceTypeMap.toString()+"_"+accountIdList.toString());
        List<NoteResult> resultList = new LinkedList<>();
        List<String> requestIds = new LinkedList<>();
        List<Long> requestFailIds = new LinkedList<>();
        Set<Long> bankDraftIdSet = new HashSet<>(16);
        // 批量加锁
        Map<String, Boolean> request = batchBankAccountLock(accountIdList);
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                if (entry.getValue()) {
                    requestIds.add(key);
                } else {
                    requestFailIds.add(Long.valueOf(key));
                }
            }
            logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData batchBankAccountLock requestIds size = {}",requestIds.size());

            // 加锁失败处理
            if (!requestFailIds.isEmpty()){
                QFilter failIdQF = new QFilter("id","in",requestFailIds);
                DynamicObjectCollection failDatas = QueryServiceHelper.query("bd_accountbanks", "id, number", failIdQF.toArray());
                TmcErrorCode tmcErrorCode = new TmcErrorCode();
                for (DynamicObject data : failDatas) {
                    NoteResult result = new NoteResult();
                    result.setStatusCode(EBResultStatusCode.ERROR);
                    result.setErrMsg(tmcErrorCode.BILL_MUTEX_LOCK_WITH_NUMBER(data.getString("number")).getMessage());
                    result.setBillId(data.getLong("id"));
                    resultList.add(result);
                }
            }

            List<Long> requestDatas = requestIds.stream().map(Long::valueOf).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(requestDatas)){
                // Returning here still runs the finally block, which releases nothing and deletes
                // nothing.
                return resultList;
            }
            DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("bd_accountbanks"));
            IEBService<List<NoteResult>> service = null;
            for (Map.Entry<String, List<String>> interfaceType : interfaceTypeMap.entrySet()) {
                String isNewECDS = interfaceType.getKey();
                // Every interface type except "0" is skipped, whatever the map holds.
                if (!"0".equals(isNewECDS)){
                    continue;
                }
                List<String> statusList = interfaceType.getValue();
                for (DynamicObject accountBank : objs) {
                    // Holds CNY currency ids; several distinct CNY entries each trigger their own
                    // queries.
                    Set<Long> currenyIdSet = new HashSet<>(8);
                    for (DynamicObject currency : accountBank.getDynamicObjectCollection("currency")) {
                        DynamicObject curr = currency.getDynamicObject("fbasedataid");
                        if (curr != null) {
                            if ("CNY".equalsIgnoreCase(curr.getString("number"))){
                                currenyIdSet.add(curr.getLong("id"));
                            }
                        }
                    }
                    logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData currenyIdSet{}",currenyIdSet.toString());

                    // 新增一条银行交易流水, 流水生成电票需要参照流水数据
                    MainEntityType draftBillEntityType = EntityMetadataCache.getDataEntityType("cdm_bankdrafts");
                    // The id is generated before saving so it can be given to each query as the
                    // bank data id.
                    long pkId = DB.genLongId(draftBillEntityType.getAlias());
                    DynamicObject draftBill = TmcDataServiceHelper.newDynamicObject("cdm_bankdrafts");
                    draftBill.set("id", pkId);
                    // With no CNY currency the field stays unset and the currency loop below runs
                    // zero times, so the record is saved but no query runs and the final cleanup
                    // removes it.
                    if (EmptyUtil.isNoEmpty(currenyIdSet)) {
                        List<Long> currenyIdList = new ArrayList<>(currenyIdSet);
                        // HashSet order is not defined, so with several CNY ids any one of them
                        // may be chosen.
                        draftBill.set("billcurrency", currenyIdList.get(0));
                    }
                    draftBill.set("org", orgId);
                    draftBill.set("bankaccount", accountBank);
                    draftBill.set("biztype", bizTypeStr);
                    draftBill.set("datadate", dataDate);
                    draftBill.set("billstatus", "A");
                    draftBill.set("creator", RequestContext.get().getCurrUserId());
                    //银行流水需要马上落库
                    try (TXHandle handle = TX.requiresNew()) {
                        SaveServiceHelper.save(new DynamicObject[]{draftBill});
                        // The id is tracked only after the save returns, so a failed save leaves
                        // nothing for the cleanup to delete.
                        bankDraftIdSet.add(pkId);
                    }

                    for (String status : statusList) {
                        for (Long currencyId : currenyIdSet) {
                            for (String draftType : draftTypeList) {
                                IEBServiceExecutor executor = EBServiceExecutorFactory.getEBServiceExecutor();
                                EleDraftBillQueryInfo eleDraftBillQueryInfo = new EleDraftBillQueryInfo();
                                eleDraftBillQueryInfo.setObj(accountBank);
                                eleDraftBillQueryInfo.setStatus(status);
                                // The currency number is fixed to "CNY" while the currency id
                                // varies per loop pass.
                                eleDraftBillQueryInfo.setCurrencyNumber("CNY");
                                eleDraftBillQueryInfo.setDraftType(draftType);
                                // Null dates mean this query is not limited to a date range.
                                eleDraftBillQueryInfo.setStartDate(null);
                                eleDraftBillQueryInfo.setEndDate(null);
                                eleDraftBillQueryInfo.setFromBankImport(isFromImportBankData);
                                eleDraftBillQueryInfo.setBankDataId(draftBill.getLong("id"));
                                eleDraftBillQueryInfo.setDraftBillType(bizTypeStr);
                                eleDraftBillQueryInfo.setBizDate(dataDate);
                                eleDraftBillQueryInfo.setOrgId(orgId);
                                eleDraftBillQueryInfo.setAccountId(accountBank.getLong("id"));
                                eleDraftBillQueryInfo.setCurrencyId(currencyId);
                                eleDraftBillQueryInfo.setAcct(accountBank.getString("number"));
                                eleDraftBillQueryInfo.setBizSubType(EleDraftExistCatEnum.HOLD.getValue());
                                // A new batch tag is built for each combination from the account
                                // id and current milliseconds.
                                eleDraftBillQueryInfo.setQueryBatchSeq(accountBank.getLong("id")+"_"+System.currentTimeMillis());
                                eleDraftBillQueryInfo.setIsNewECDS(isNewECDS);
                                int pageSize = getConfigPageSize();
                                // Same paging rule as queryDraftBill: it ends only when the
                                // service run changes the keep flag or the page number passes the
                                // configured limit.
                                while ("0".equals(eleDraftBillQueryInfo.getKeepFlag()) && eleDraftBillQueryInfo.getPageNum() <= pageSize) {
                                    service = EBServiceFactory.getTicketInfoService(eleDraftBillQueryInfo);
                                    List<NoteResult> res = executor.execute(service);
                                    resultList.addAll(res);
                                }
                                logger.info("EBServiceFacadeImpl.queryDraftBillByImportBankData loop end：eleDraftBillQueryInfo.getKeepFlag() = {},eleDraftBillQueryInfo.acct = {}",eleDraftBillQueryInfo.getKeepFlag(),eleDraftBillQueryInfo.getAcct());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("EBServiceFacadeImpl.queryDraftBillByImportBankData exception：", e);
            throw e;
        } finally {
            batchBankAccountRelease(requestIds);
            // 删除未生成电票（count为0）的银行交易流水
            if (EmptyUtil.isNoEmpty(bankDraftIdSet)) {
                // Only records with count 0 are removed; records that gained drafts are kept even
                // if a later step threw.
                int result = DeleteServiceHelper.delete("cdm_bankdrafts", new QFilter[] {
                    new QFilter("id", "in", bankDraftIdSet), new QFilter("count", "=", 0)});
                logger.info("will delete data result:" + result);
            }
        }
        return resultList;
    }

    /**
     * Locks electronic bill ids and returns the input ids whose lock succeeded, keeping input
     * order and duplicates. It also appends an ERROR result for each failed id still found. For
     * input [5, 7, 9] where 7 fails, it returns [5, 9] and adds one ERROR result for 7.
     */
    private List<Long> batchLockRequest(List<Long> draftIdList, List<NoteResult> resultList) {
        List<Long> requestFailIds = new ArrayList<>();
        List<String> requestIds = new ArrayList<>();

        List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
        Map<String, Boolean> request = MutexServiceHelper.batchRequestWithLostTime(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
        for (Map.Entry<String, Boolean> entry : request.entrySet()) {
            String key = entry.getKey();
            if (entry.getValue()) {
                requestIds.add(key);

            } else {
                requestFailIds.add(Long.valueOf(key));
            }
        }
        dealNoteResultByRequestFailIds(resultList, requestFailIds, "cdm_electronicbill");
        // requestIds.contains is a linear scan, so the cost grows with input size times locked
        // count.
        return draftIdList.stream().filter(draft -> requestIds.contains(String.valueOf(draft))).collect(Collectors.toList());
    }

    /**
     * Ids are converted to strings the same way as in batchLockRequest so the release matches the
     * lock keys.
     */
    private void batchReleaseRequest(List<Long> requestIds) {
        List<String> idLists = requestIds.stream().map(String::valueOf).collect(Collectors.toList());
        MutexServiceHelper.batchRelease(idLists, "cdm_electronicbill", ELE_DRAFT_BILL_OP_SYNC);
    }

    /**
     * Returns the raw lock map; callers split it into taken and failed ids themselves.
     */
    private Map<String, Boolean> batchBankAccountLock(List<Long> draftIdList){
        List<String> idLists = draftIdList.stream().map(String::valueOf).collect(Collectors.toList());
        return MutexServiceHelper.batchRequestWithLostTime(idLists,  "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
    }
    /**
     * Takes the string keys exactly as they came from batchBankAccountLock.
     */
    private void batchBankAccountRelease(List<String> requestIds) {
        MutexServiceHelper.batchRelease(requestIds, "bd_accountbanks", QUERY_ELE_DRAFT_BILL);
    }
    /**
     * Groups bills into one request per account and draft type, adding trantype for sign-in and
     * sign-in rejection. For example "A1_T1" becomes "A1_T1_S1". A null field becomes the text
     * "null" in the key, so such bills still group together.
     */
    private Map<Object, List<DynamicObject>> opGroupingByFields(String op,List<DynamicObject> requestDatas) {

        if (ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(op) || ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(op)){
            // 以前台传过来的值（收款人账户）、票据类型、签收签收类型来进行分组
            return requestDatas.stream().collect(Collectors.groupingBy(o -> o.getString("applicantacctext")
                    + "_" + o.getString("drafttype")+"_"+o.getString("trantype")));
        }else {
            // 以前台传过来的值（收款人账户）、票据类型来进行分组
        return requestDatas.stream().collect(Collectors.groupingBy(o -> o.getString("applicantacctext")
                + "_" + o.getString("drafttype")));
        }}

    /**
     * Loads the bills, sorts them by createtime ascending and groups them by batch, account, trade
     * type and draft type. Each group's list keeps the sorted order, so its first bill is the
     * earliest created, but the order of groups themselves is not defined. A null createtime makes
     * the natural-order sort throw.
     */
    private Map<Object, List<DynamicObject>> syncGroupingByFields(List<Long> requestDatas) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(requestDatas.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronicbill"));
        return Arrays.stream(objs).sorted(Comparator.comparing(e -> e.getDate("createtime")))
                .collect(Collectors.groupingBy(o -> o.getString("batchseqid")
                        + "_" + o.getString("applicantacctext")
                        + "_" + o.getString("tradetype")
                        + "_" + o.getString("drafttype")));

    }

    /**
     * Reads the page limit from the enabled "tmc.cdm.elecbill.pagesize" entry through the cache. A
     * missing entry or an empty value gives 200; a non-numeric value makes parseInt throw
     * NumberFormatException.
     */
    private int  getConfigPageSize() {
        QFilter payWriteNumber = new QFilter("number", "=","tmc.cdm.elecbill.pagesize");
        QFilter enable = new QFilter("enable", "=","1");
        DynamicObject conFig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue",new QFilter[]{payWriteNumber,enable});
        if (conFig==null||"".equals(conFig.getString("configvalue"))){
            return 200;
        }else {
            return Integer.parseInt(conFig.getString("configvalue"));
        }
    }

}
