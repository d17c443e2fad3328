/*
 * Synchronises a batch of draft-bill deal records with the EB query service and writes the outcome
 * back. getRequestBuilder builds the request from the bills. handleResultBody parses the JSON
 * reply and matches each detail to a local record. It then updates and saves that record and, for
 * eligible trade types, registers it through RecEleBillStorageService, linking any internal trade
 * or allocation bills that dealSameBillNo finds. A NoteResult per bill id is kept in the shared
 * result map, which the success path, handleEBException and rollback all update and getEBResult
 * returns. The constructor needs a non-null list, and getBankCateId reads its first element.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.RecEleBillStorageService;
import kd.tmc.cdm.business.service.billstorage.bean.StorageResult;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.ElcDraftBillOpEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftBillSyncResponseBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the input bills and three lookups built from them, so response details can be matched and
 * reported without reloading the batch.
 */
public class EleDraftBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(EleDraftBillBatchSyncServiceImpl.class);
    /**
     * The batch as given; handleEBException saves it and getRequestBuilder, getBankLogInfo and
     * getBankCateId read it.
     */
    private final List<DynamicObject> bills;
    /**
     * Keyed by bill id and pre-filled in the constructor, so every input bill has an entry even if
     * the reply never mentions it; handleResultBody may add entries for ids outside the batch.
     */
    private final Map<Long,NoteResult> result;
    /**
     * Bills keyed by their id as a string; on duplicate ids the first bill wins because of the
     * merge function.
     */
    private final Map<String,DynamicObject> billMap;
    /**
     * Bills keyed by billno, an underscore, then detailseqid, e.g. "A1" and "77" give "A1_77"; the
     * first bill wins on duplicates.
     */
    private final Map<String,DynamicObject> billNoMap;
    /**
     * Only passed on to EleDraftBillBatchRequestDataSource when the request is built.
     */
    private final boolean isForceQuery;
    /**
     * Builds all lookups eagerly; a null list fails at bills.size() before anything else runs.
     */
    public EleDraftBillBatchSyncServiceImpl(List<DynamicObject> bills,boolean isForceQuery){
        this.bills = bills;
        this.result = new HashMap<Long, NoteResult>(bills.size());
        this.billMap = bills.stream().collect(Collectors.toMap(item -> item.getString("id"), Function.identity(), (v1, v2) -> v1));
        this.billNoMap = bills.stream().collect(Collectors.toMap(item -> item.getString("billno") + "_" + item.getString("detailseqid"), Function.identity(), (v1, v2) -> v1));
        for(DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            this.result.put(bill.getLong("id"),noteResult);
        }
        this.isForceQuery = isForceQuery;
    }

    /**
     * Performs no checks, so the request always proceeds.
     */
    public boolean validate(){
        return true;
    }

    public void beforeRequest(){

    }

    /**
     * Marks every bill's result ROLLBACK with the same message; bill records are not touched or
     * saved here.
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        for (NoteResult noteResult : this.result.values()){
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    /**
     * Marks every result ERROR and, for an EBBizNCException, copies its error code; the bills are
     * then saved whether or not anything changed on them.
     */
    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        for (NoteResult noteResult : this.result.values()){
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
            if (e instanceof  EBBizNCException){
                noteResult.setErrCode(((EBBizNCException) e).getErrorCode());
            }
        }
        // Only the "tmc.bei.UNKNOWN_BATCH" code changes the records: every bill in the batch gets
        // ebstatus BANK_UNKNOWN, since the whole batch shares one request.
        for (DynamicObject bill : this.bills) {
            if (e instanceof  EBBizNCException){
                String code = ((EBBizNCException) e).getErrorCode().getCode();
                if ("tmc.bei.UNKNOWN_BATCH".equals(code)){
                    bill.set("ebstatus", "BANK_UNKNOWN");
                }
            }
        }
        TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /**
     * Processes details in reply order; each is matched, checked for batch id, updated and saved,
     * then optionally stored. A storage failure rethrows and stops the loop, leaving later details
     * unprocessed while earlier saves remain.
     */
    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do");
        DraftBillSyncResponseBody draftBillSyncResponseBody = JSON.parseObject(resultBody, DraftBillSyncResponseBody.class);
        List<DraftBillSyncDetail> detailList = draftBillSyncResponseBody.getDetails();
        // detailSeqID is parsed as a long and used as a primary key, so a non-numeric value throws
        // NumberFormatException before any bill is updated.
        Object[] elePkValues = detailList.stream().map(detail -> Long.parseLong(detail.getDetailSeqID())).toArray();
        // Loads records for every returned id, including ids outside the batch; getUpdateBill
        // falls back to this map.
        DynamicObject[] updateBillDb = TmcDataServiceHelper.load(elePkValues, EntityMetadataCache.getDataEntityType("cdm_electronic_rec_deal"));

        Map<String, DynamicObject> updateBillDbMap = Arrays.stream(updateBillDb).collect(Collectors.toMap(item -> item.getString("id"), Function.identity(), (v1, v2) -> v1));

        for (DraftBillSyncDetail syncInfo : detailList) {
            DynamicObject bill = getUpdateBill(syncInfo, updateBillDbMap);
            // An unmatched detail gets a fresh ERROR result keyed by its detailSeqID, so it shows
            // up in getEBResult even though it was never in the batch.
            if (null==bill){
                NoteResult noteResult = new NoteResult();
                noteResult.setBillId(Long.parseLong(syncInfo.getDetailSeqID()));
                noteResult.setStatusCode(EBResultStatusCode.ERROR);
                noteResult.setErrMsg(ResManager.loadKDString("银企返回的detailSeqID不存在对应数据","EleDraftBillQueryServiceImpl_1","tmc-cdm-business", new Object[0]));
                this.result.put(Long.parseLong(syncInfo.getDetailSeqID()), noteResult);
                continue;
            }
            String batchSeqId = EleDraftHelper.getCommitBeBatchId(bill);
            String resBatchSeqId = draftBillSyncResponseBody.getBatchSeqId();
            // Can be null when the bill was matched through the loaded map rather than the batch,
            // so every later use is null-checked.
            NoteResult noteResult = this.result.get(Long.parseLong(syncInfo.getDetailSeqID()));

            // A reply for a different batch id leaves the bill untouched but reports SUCCESS, so
            // the caller does not treat the stale reply as a failure.
            if (!batchSeqId.equals(resBatchSeqId)){
                logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody batchSeqId is not equals bill batchSeqId = {}," +
                                "draftBillSyncResponseBody batchSeqId = {}",batchSeqId,resBatchSeqId);
                if (null!=noteResult){
                    noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                }
                continue;
            }
            // 已完成操作的票据直接跳过
            if (EbStatus.BANK_SUCCESS.getName().equals(bill.getString("ebstatus"))) {
                continue;
            }
            // Read before syncUpdate runs and later passed to the receivable storage call.
            DynamicObject company = bill.getDynamicObject("company");
            // 更新单据状态
            EleDraftBillUpdater.getInstance().syncUpdate(bill, syncInfo);
            // Set after syncUpdate, so the sync outcome is recorded even when the branches below
            // change nothing.
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
            if (null != noteResult) {
                noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
            }
            // Out-parameter for dealSameBillNo; it is filled only when an allocation trade bill is
            // found, and only its first element is used below.
            List<Long> innerTradeBillIdSet = new ArrayList<>(1);
            // Must run before the status fields below are read, because it may store related sign
            // and pay records for the same bill number.
            boolean isFromAlloc = dealSameBillNo(bill,innerTradeBillIdSet);
            logger.info("is isFromAlloc that:"+isFromAlloc +"eledraft id:"+bill.getLong("id"));
            String ebStatus = bill.getString("ebstatus");
            String tradeType = bill.getString("tradetype");
            String noteStatus = bill.getString("notestatus");
            String cirStatus = bill.getString("cirstatus");
            String ticketStatus = bill.getString("ticketstatus");
            BigDecimal locAmt = bill.getBigDecimal("locamt");
            // Picks querydrafttype from the final state. For a successful sign-in it is blank for
            // a pledge signing and HOLD otherwise, then overridden to ACCEPTNOTE for operation
            // codes 02, 20 and 21. A successful presentment payment becomes HISTORYHOLD.
            if (EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType)) {
                if (StringUtils.equals(noteStatus, EleDraftNoteStatusEnum.CS03.getValue()) && StringUtils.equals(cirStatus, EleDraftCirStatusEnum.TF0304.getValue())
                    || StringUtils.equals(ticketStatus, EleDraftBillStatusEnum.PLEDGESIGNED.getValue())) {
                    //纸票质押或电票质押签收
                    bill.set("querydrafttype", "");
                } else {
                    bill.set("querydrafttype", EleDraftExistCatEnum.HOLD.getValue());
                }
                String operationCode = bill.getString("operationcode");
                if ("02".equals(operationCode) || "20".equals(operationCode) || "21".equals(operationCode)) {//承兑背书回复查询和保证回复查询
                    bill.set("querydrafttype", EleDraftExistCatEnum.ACCEPTNOTE.getValue());
                }
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                if (EmptyUtil.isEmpty(entryentity)) {//如果无贴现费用明细，则不将此单据拆分
                    bill.set("backinfoseries", Boolean.FALSE);
                }
            }else if(EbStatus.BANK_SUCCESS.getName().equals(ebStatus) && ElcDraftBillOpEnum.PRESENTPAYMENT.getValue().equals(tradeType)){
                bill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
            }
            // Saved here, before any storage call, so the status update persists even when the
            // bill is then skipped as rejected or cancelled.
            TmcDataServiceHelper.save(new DynamicObject[] { bill });

            //拒收的电票不入库应收票据，撤销的电票仅在银行处理成功且金额一致时入库
            boolean isSignInReject=ElcDraftBillOpEnum.NOTESIGNINREJECT.getValue().equals(tradeType);
            boolean isClear=ElcDraftBillOpEnum.NOTECANCLE.getValue().equals(tradeType);
            // A cancel is stored only when the bank succeeded and the amounts match by compareTo,
            // which ignores scale: locamt 100.00 against an oppAmount of "100" counts as equal and
            // goes on to storage, while "99.5" or an empty oppAmount skips it.
            if(isSignInReject
                ||(isClear&&(!EbStatus.BANK_SUCCESS.getName().equals(ebStatus) ||StringUtils.isEmpty(syncInfo.getOppAmount()) ||locAmt.compareTo(new BigDecimal(syncInfo.getOppAmount()))!=0))){
                logger.info("拒收/撤销操作的电票不入库应收票据,noteNo = {},oldnoteStatus = {},newnoteStatus = {},cirstatus = {},tradeType = {}",
                    bill.getString("billno"),bill.getString("ticketstatus"),bill.getString("notestatus"),bill.getString("cirstatus"),bill.getString("tradetype"));
                continue;
            }
            // 普通的签收或票据池回款，处理签收成功后，调用收票登记入库接口
            try (TXHandle handle = TX.notSupported()) {
                try {
                    logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {}", bill.getPkValue());
                    // Stores one bill at a time; only the first StorageResult is read and its
                    // billId is the receivable bill to link.
                    List<StorageResult> storageResultList = RecEleBillStorageService.storage(Collections.singletonList(bill.getLong("id")), company);
                    StorageResult storageResult = storageResultList.get(0);
                    Long billId = storageResult.getBillId();
                    // Linking happens only when dealSameBillNo recorded an internal trade bill for
                    // this bill number.
                    if(EmptyUtil.isNoEmpty(innerTradeBillIdSet)){
                        DynamicObject[] recBills = BusinessDataServiceHelper.load("cdm_receivablebill", "id,company,innerendorsecaspayid,isfromalloc,billpool,poollockorg,poollockstatus,innerendorsetradeid",
                                new QFilter[]{new QFilter("id", "=", billId)});
                        if(EmptyUtil.isNoEmpty(recBills)){
                            DynamicObject recBill = recBills[0];
                            Long tradeBillId = innerTradeBillIdSet.get(0);
                            recBill.set("innerendorsetradeid",tradeBillId);
                            // Follows the chain trade bill, then its source allocation, then that
                            // allocation's source cas_paybill. It links the pay bill only if its
                            // org equals the receivable's company, and clears the pool fields so
                            // the receivable is not pooled. Each get(0) expects the chained record
                            // to exist.
                            if(isFromAlloc){
                                recBill.set("isfromalloc",true);
                                DynamicObjectCollection tradeBillIdColl = QueryServiceHelper.query("cdm_drafttradebill", "id,sourcebillid", new QFilter[]{new QFilter("id", "=", tradeBillId)});
                                long allocBillId = tradeBillIdColl.get(0).getLong("sourcebillid");
                                DynamicObjectCollection allocBillColl = QueryServiceHelper.query("cdm_draftallocation", "id,sourcebillid", new QFilter[]{new QFilter("id", "=", allocBillId)});
                                long allocSourceBillId = allocBillColl.get(0).getLong("sourcebillid");
                                DynamicObjectCollection casPayBillColl = QueryServiceHelper.query("cas_paybill", "id,org",new QFilter[]{new QFilter("id","=",allocSourceBillId)});
                                if(EmptyUtil.isNoEmpty(casPayBillColl)){
                                    DynamicObject casPayBill = casPayBillColl.get(0);
                                    long casOrgId = casPayBill.getLong("org");
                                    long draftBillCompanyId = recBill.getDynamicObject("company").getLong("id");
                                    if(casOrgId == draftBillCompanyId){
                                        recBill.set("innerendorsecaspayid",casPayBill.getLong("id"));
                                    }
                                }
                                recBill.set("billpool",null);
                                recBill.set("poollockstatus","");
                                recBill.set("poollockorg",null);
                            }
                            // Saved whether or not the allocation branch ran, so
                            // innerendorsetradeid is always persisted once set.
                            TmcDataServiceHelper.save(new DynamicObject[] { recBill});
                        }
                    }
                } catch (Exception e) {
                    //入库异常不改变电票业务数据，给出提示信息
                    if (null!=noteResult) {
                        // The result is rewritten to ERROR even though the bill's own status was
                        // already saved above.
                        noteResult.setBillId(bill.getLong("id"));
                        noteResult.setStatusCode(EBResultStatusCode.ERROR);
                        noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对",
                                "EleDraftBillQueryServiceImpl_0","tmc-cdm-business", new Object[0]));
                    }
                    logger.error("EleDraftBillBatchSyncServiceImpl.handleResultBody do RecEleBillStorageService.storage eleBillId = {},error {}", bill.getPkValue(), e);
                    // 将事务标记为只回滚
                    handle.markRollback();
                    // 将异常往上传播
                    throw new RuntimeException(e);
                }
            }
        }
        logger.info("EleDraftBillBatchSyncServiceImpl.handleResultBody done");
    }

    /**
     * Looks up the batch by id first. If the id is not there and the reply's ids loaded any
     * records, it uses the loaded map only. It tries billNoMap only when nothing loaded: with
     * billNo "A1" and id "77" it looks up "A1_77". With a non-empty loaded map missing the id,
     * null is returned without trying billNoMap.
     */
    private DynamicObject getUpdateBill(DraftBillSyncDetail syncInfo, Map<String, DynamicObject> updateBillDbMap) {
        if(billMap.get(syncInfo.getDetailSeqID()) == null) {
            if (updateBillDbMap.size() > 0) {
                return updateBillDbMap.get(syncInfo.getDetailSeqID());
            }else {
                // 按票号与detailseqid匹配
                if (billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID()) != null) {
                    return billNoMap.get(syncInfo.getBillNo() + "_" + syncInfo.getDetailSeqID());
                } else {
                    return null;
                }
            }
        }else {
            return billMap.get(syncInfo.getDetailSeqID());
        }
    }

    /**
     * Builds the request from this batch; the reply parsed in handleResultBody corresponds to
     * these bills.
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        return new EleDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(bills,isForceQuery));
    }

    /**
     * Entity name reported to the EB framework; records loaded in handleResultBody use other
     * entity types.
     */
    public String getEntityName() {
        return "cdm_electronicbill";
    }

    /**
     * 操作日志
     */
    @Override
    public BankLogInfo getBankLogInfo() {
        // One log entry built for the whole batch rather than per bill.
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        // Returns a copy, so callers cannot alter the map; list order follows HashMap iteration,
        // not input order.
        return new ArrayList<>(this.result.values());
    }

    /**
     * Endpoint path the framework sends the request to.
     */
    public String getServiceUrl() {
        return "/kapi/app/note/queryNoteReceivable";
    }

    /**
     * Uses only the first bill's applicantacctext, so the whole batch gets that bill's bank
     * category; an empty batch throws here.
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }

    /**
     * 同票号签收表有待签收，票面的数据
     * @param electBill
     * @param innerTradeBillIdSet
     */
    private boolean dealSameBillNo(DynamicObject electBill,List<Long> innerTradeBillIdSet){
        boolean isFromAlloc = false;
        String tradeType = electBill.getString("tradetype");
        String ebStatus = electBill.getString("ebstatus");
        logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteNo = {}, tradeType = {} ,ebStatus = {}",electBill.getString("billno"),tradeType,ebStatus);
        //仅处理银行签收成功的票据
        if (!ElcDraftBillOpEnum.NOTESIGNIN.getValue().equals(tradeType) || !EbStatus.BANK_SUCCESS.getName().equals(ebStatus)) {
            return isFromAlloc;
        }
        // Excludes the bill itself, so only other records for the same bill number are matched.
        QFilter eleRecQFilter = new QFilter("id","!=",electBill.getLong("id"));
        eleRecQFilter.and("billno", "=", electBill.getString("billno"));
        // Matches the holder either by company name equal to preholdername or by conectno equal to
        // holderaccno.
        eleRecQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")).or(new QFilter("conectno","=",electBill.getString("holderaccno"))));
        eleRecQFilter.and(new QFilter("querydrafttype","=", EleDraftExistCatEnum.HOLD.getValue()));
        eleRecQFilter.and(new QFilter("tradetype","=", ElcDraftBillOpEnum.NOTEENDORSE.getValue()));
        // Paper and electronic bills keep their pending state in different fields, so the filter
        // switches on grdbag.
        if (electBill.getBoolean("grdbag")) {
            //纸票
            eleRecQFilter.and(new QFilter("notestatus","=", EleDraftNoteStatusEnum.CS03.getValue()));
            eleRecQFilter.and(new QFilter("cirstatus","in", new String[]{EleDraftCirStatusEnum.TF0301.getValue(),EleDraftCirStatusEnum.TF0302.getValue()}));
        }else {
            //电票
            eleRecQFilter.and(new QFilter("ticketstatus","=", EleDraftBillStatusEnum.RECITE.getValue()));
        }
        eleRecQFilter.and(new QFilter("rptype","=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        //排除银行已处理成功或失败的记录
        eleRecQFilter.and(new QFilter("ebstatus","not in",new String[]{EbStatus.BANK_SUCCESS.getName(), EbStatus.BANK_FAIL.getName()}));
        DynamicObjectCollection electRecBills = QueryServiceHelper.query("cdm_electronic_sign_deal", "id", new QFilter[]{eleRecQFilter});
        logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteId = {}, eleRecQFilter = {}, electRecBills.size= {}",electBill.getString("id"),eleRecQFilter.toString(),electRecBills.size());
        if (electRecBills.size() > 0) {
            //已存在收票记录 入库操作 更新终态信息
            Object[] existEleRecIds = electRecBills.stream().map(rec->rec.getLong("id")).toArray();
            logger.info(String.format("内部调票背书待签收更新操作结果，查询同票号id = %s", Arrays.toString(existEleRecIds)));
            DynamicObject[] existElectRecBills = BusinessDataServiceHelper.load(existEleRecIds,EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));
            // Nothing is loaded, so the method returns before the pay-record step.
            if(existElectRecBills.length==0){
                return isFromAlloc;
            }
            for (DynamicObject existElectBill : existElectRecBills) {
                long existEleRecId = existElectBill.getLong("id");
                if (existElectBill.getBoolean("grdbag")) {
                    //票据区间起始值
                    String billSubRangeStart = existElectBill.getString("subrange").substring(0,existElectBill.getString("subrange").indexOf("-"));
                    String recSubRangeStart = electBill.getString("subrange").substring(0,electBill.getString("subrange").indexOf("-"));
                    if (!billSubRangeStart.equals(recSubRangeStart)) {
                        //不是同一张票
                        continue;
                    }
                    //更新终态字段
                    existElectBill.set("notestatus",EleDraftNoteStatusEnum.CS03.getValue());
                    existElectBill.set("cirstatus",EleDraftCirStatusEnum.TF0301.getValue());
                    // Copies the signed bill's full range onto the matched record so both describe
                    // the same span.
                    existElectBill.set("subrange",electBill.getString("subrange"));
                }else {
                    //电票
                    existElectBill.set("ticketstatus",EleDraftBillStatusEnum.RECITESIGNED.getValue());
                }
                existElectBill.set("ebstatus",electBill.getString("ebstatus"));
                existElectBill.set("querydrafttype", EleDraftExistCatEnum.HISTORYHOLD.getValue());
                // Split runs after the status changes and before the save, so the saved record
                // includes whatever splitBill sets.
                EleDraftHelper.splitBill(existElectBill);
                SaveServiceHelper.save(new DynamicObject[]{existElectBill});
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口id = %s", existEleRecId));

                // 判断是否生成了内部背书单、调票单
                long sourceid = existElectBill.getLong("sourceid");
                // Only a record with a sourceid is checked for a trade bill produced from a draft
                // allocation.
                if(EmptyUtil.isNoEmpty(sourceid)){
                    QFilter qFilter = new QFilter("entrys.draftbill.id","=",sourceid);
                    // Matches an unsubmitted, non-repay electronic trade bill from source
                    // cdm-draftallocate whose entry holds this draft at the same amount.
                    qFilter.and(new QFilter("entrys.billamt","=",existElectBill.getBigDecimal("locamt")));
                    qFilter.and(new QFilter("isrepay","=","0"));
                    qFilter.and(new QFilter("billstatus","!=","S"));
                    qFilter.and(new QFilter("electag","=",Boolean.TRUE));
                    qFilter.and(new QFilter("source","=","cdm-draftallocate"));
                    DynamicObjectCollection draftTradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,source", new QFilter[]{qFilter});
                    logger.info(String.format("内部调票背书待签收更新操作结果查询背书业务对应的业务处理单draftTradeBills.length= %s", draftTradeBills.size()));
                    if(EmptyUtil.isNoEmpty(draftTradeBills)){
                        isFromAlloc = true;
                        // Every matched record may add an id here, but the caller reads only index
                        // 0.
                        innerTradeBillIdSet.add(draftTradeBills.get(0).getLong("id"));
                    }
                }
                List<StorageResult> results = RecEleBillStorageService.storage(Collections.singletonList(existEleRecId),existElectBill.getDynamicObject("company"),true);
                logger.info(String.format("内部调票背书待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size()>0?results.get(0).getBillId()+"_"+results.get(0).getErrMsg():""));
            }
        }
        //处理同票号提示收票的付票记录
        String promiserText = electBill.getString("promisertext");
        DynamicObject draftAccount = electBill.getDynamicObject("draftaccount");
        // The pay-record step runs only when the draft account name differs from promisertext; a
        // null draftaccount would throw here.
        if (!draftAccount.getString("acctname").equals(promiserText)){
            QFilter elePayQFilter = new QFilter("id","!=",electBill.getLong("id"));
            elePayQFilter.and("billno", "=", electBill.getString("billno"));
            elePayQFilter.and(new QFilter("company.name", "=", electBill.getString("preholdername")));
            if (electBill.getBoolean("grdbag")) {
                //纸票
                elePayQFilter.and(new QFilter("notestatus","=", EleDraftNoteStatusEnum.CS02.getValue()));
                elePayQFilter.and(new QFilter("cirstatus","=", EleDraftCirStatusEnum.TF0302.getValue()));
            }else {
                //电票
                elePayQFilter.and(new QFilter("ticketstatus","=", EleDraftBillStatusEnum.INVOICE.getValue()));
            }
            elePayQFilter.and(new QFilter("rptype","=", ReceivePayTypeEnum.PAYBILL.getValue()));
            DynamicObjectCollection electPayBills = QueryServiceHelper.query("cdm_electronic_pay_deal", "id", new QFilter[]{elePayQFilter});
            logger.info("EleDraftBillBatchSyncServiceImpl.dealSameBillNo noteId = {}, eleRecQFilter = {}, electPayBills.size= {}",electBill.getString("id"),elePayQFilter.toString(),electPayBills.size());
            // Acts only on exactly one match; zero or several pay records are left unchanged.
            if (electPayBills.size() == 1) {
                long existElectPayId = electPayBills.get(0).getLong("id");
                logger.info(String.format("内部调票提示收票待签收更新操作结果，查询同票号id = %s", existElectPayId));

                // Loads the full record so the status fields can be changed and saved.
                DynamicObject[] existElectPayBills = BusinessDataServiceHelper.load(new Object[]{existElectPayId},EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
                if(existElectPayBills.length==0){
                    return isFromAlloc;
                }
                for (DynamicObject existElectBill : existElectPayBills) {
                    if (existElectBill.getBoolean("grdbag")) {
                        //更新终态字段
                        existElectBill.set("notestatus",EleDraftNoteStatusEnum.CS03.getValue());
                        existElectBill.set("cirstatus",EleDraftCirStatusEnum.TF0301.getValue());
                    }else {
                        //电票
                        existElectBill.set("ticketstatus",EleDraftBillStatusEnum.INVOICESIGNED.getValue());
                    }
                    // The pay record takes the signed bill's ebstatus, BANK_SUCCESS by the guard
                    // above.
                    existElectBill.set("ebstatus",electBill.getString("ebstatus"));
                }
                // Saved before PayEleBillStorageService runs, so the signed status is persisted
                // even if storage fails.
                SaveServiceHelper.save(existElectPayBills);
                List<StorageResult> results = PayEleBillStorageService.storage(Collections.singletonList(existElectPayId),Boolean.TRUE);
                logger.info(String.format("内部调票提示收票待签收更新操作结果调用收票登记入库接口完成，返回信息 %s", results.size()>0?results.get(0).getBillId()+"_"+results.get(0).getErrMsg():""));
            }
        }
        // True only when a trade bill from source cdm-draftallocate was found for a matched sign
        // record.
        return isFromAlloc;
    }
}
