/*
 * Synchronises a batch of electronic payable draft bills with the bank-enterprise service and
 * writes the response back to each bill. The constructor creates one NoteResult per bill, and
 * every later step updates those same objects, which getEBResult hands to the caller. An executor
 * supplies the request builder and bank log. It then calls handleResultBody with the response,
 * handleEBException when processing fails, or rollback when the request could not be built. A
 * successful detail updates its bill, marks it SYNC_SUCCESS, saves it and passes it to the storage
 * registration service.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.draftbill.impl.EleDraftPayBillUpdater;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.ElePayDraftBillSyncRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.business.service.billstorage.PayEleBillStorageService;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.sync.DraftPayBillSyncResponseBody;

public class ElePayDraftBillBatchSyncServiceImpl implements IEBService<List<NoteResult>> {

    private static final Log logger = LogFactory.getLog(ElePayDraftBillBatchSyncServiceImpl.class);

    private final List<DynamicObject> bills;
    /**
     * Holds one NoteResult per bill, in the same order as bills. Results are changed in place, so
     * results for bills that get no detail keep their initial state.
     */
    private final List<NoteResult> result;
    private final boolean isForceQuery;

    public ElePayDraftBillBatchSyncServiceImpl(List<DynamicObject> bills, boolean isForceQuery) {
        this.bills = bills;
        // The capacity is the bill count because exactly one result is created per bill below; a
        // null bills list fails here.
        this.result = new ArrayList<>(bills.size());
        this.isForceQuery = isForceQuery;
        for (DynamicObject bill : bills) {
            NoteResult noteResult = new NoteResult();
            noteResult.setBillId(bill.getLong("id"));
            result.add(noteResult);
        }
    }

    public boolean validate() {
        return true;
    }


    public void beforeRequest() {
    }

    /**
     * Marks every result as ROLLBACK with the same message; bills are neither changed nor saved
     * here.
     */
    @Override
    public void rollback(String errMsg, Exception e) {
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ROLLBACK);
            noteResult.setErrMsg(errMsg);
        }
    }

    /**
     * Every result gets ERROR and the same message, plus the error code when the exception is an
     * EBBizNCException.
     */
    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        for (NoteResult noteResult : result) {
            noteResult.setStatusCode(EBResultStatusCode.ERROR);
            noteResult.setErrMsg(errMsg);
            if (e instanceof EBBizNCException) {
                noteResult.setErrCode(((EBBizNCException) e).getErrorCode());
            }
        }
        for (DynamicObject bill : bills) {
            if (e instanceof EBBizNCException) {
                String code = ((EBBizNCException) e).getErrorCode().getCode();
                // Only this error code also resets ebstatus; every other failure changes just
                // opstatus.
                if ("tmc.bei.UNKNOWN_BATCH".equals(code)) {
                    bill.set("ebstatus", "BANK_UNKNOWN"); // 批次号未知时，将单据银企状态置为未知
                }
            }
            bill.set("opstatus", DraftBillOpStatusEnum.SYNC_FAIL.getValue());
        }
        // All bills are saved in one call, including those whose status was set before the
        // failure.
        TmcDataServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }


    @Override
    public void handleResultBody(String resultBody) {
        DraftPayBillSyncResponseBody draftBillSyncResponseBody = JSON.parseObject(resultBody, DraftPayBillSyncResponseBody.class);
        List<DraftPayBillSyncDetail> detailList = draftBillSyncResponseBody.getDetails();
        // The whole detail loop runs inside a new transaction, separate from any transaction of
        // the caller.
        try ( TXHandle tx = TX.requiresNew() ) {
            for (DraftPayBillSyncDetail syncInfo : detailList) {
                // A detail whose id matches neither a bill in the batch nor a stored record is
                // skipped, leaving its result untouched.
                DynamicObject bill = getUpdateBill(syncInfo);
                if (bill == null) {
                    continue;
                }
                String batchSeqId = bill.getString("batchseqid");
                String resBatchSeqId = draftBillSyncResponseBody.getBatchSeqId();
                // On a batch sequence mismatch the result is still marked SUCCESS, but the bill is
                // neither updated nor saved.
                if (!batchSeqId.equals(resBatchSeqId)) {
                    logger.info("ElePayDraftBillBatchSyncServiceImpl.handleResultBody batchSeqId is not equals bill batchSeqId = {},draftBillSyncResponseBody batchSeqId = {}", batchSeqId, resBatchSeqId);
                    for (NoteResult noteResult : result) {
                        // Results are matched by comparing the detail sequence id with the bill id
                        // as a string; for example, detail "1001" matches bill id 1001.
                        if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString())) {
                            noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                        }
                    }
                    continue;
                }
                // The updater copies the detail into the bill before opstatus is set, so
                // SYNC_SUCCESS always comes last.
                EleDraftPayBillUpdater.getInstance().syncUpdate(bill, syncInfo);
                bill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
                for (NoteResult noteResult : result) {
                    if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString())) {
                        noteResult.setStatusCode(EBResultStatusCode.SUCCESS);
                    }
                }
                // Each bill is saved on its own before storage registration, so a storage failure
                // below does not undo this save.
                TmcDataServiceHelper.save(new DynamicObject[]{bill});

                //调用开票登记入库接口
                logger.info(String.format("调用开票登记入库接口，%s", JSON.toJSONString(Collections.singletonList(bill.getPkValue()))));
                try {
                    // A null primary key is sent as 0L rather than skipped.
                    PayEleBillStorageService.storage(Collections.singletonList(bill.getPkValue() == null ? 0L : Long.parseLong(bill.getPkValue().toString())), Boolean.FALSE);
                } catch (Exception e) {
                    logger.error(String.format("调用开票登记入库异常，%s", bill.getLong("id")));
                    for (NoteResult noteResult : result) {
                        if (syncInfo.getDetailSeqID().equals(noteResult.getBillId().toString())) {
                            noteResult.setBillId(bill.getLong("id"));
                            noteResult.setStatusCode(EBResultStatusCode.ERROR);
                            noteResult.setErrMsg(ResManager.loadKDString("调用入库或反写异常, 请核对", "EleDraftBillQueryServiceImpl_0", "tmc-cdm-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取待更新的票据
     *
     * @param syncInfo 响应报文
     * @return 票据
     */
    private DynamicObject getUpdateBill(DraftPayBillSyncDetail syncInfo) {
        // The map is keyed by the id string, and on duplicate ids the first bill wins. It is
        // rebuilt for every detail, so with n bills and n details it does n times n work.
        Map<String, DynamicObject> billMap = bills.stream().collect(Collectors.toMap(o -> o.getString("id"), Function.identity(), (k1, k2) -> k1));
        if (billMap.get(syncInfo.getDetailSeqID()) == null) {
            // Falls back to loading the record from cdm_electronic_pay_deal by the detail id, for
            // details that are not in the in-memory batch.
            DynamicObject[] updateBillDb = TmcDataServiceHelper.load(new Object[]{syncInfo.getDetailSeqID()}, EntityMetadataCache.getDataEntityType("cdm_electronic_pay_deal"));
            if (updateBillDb.length > 0) {
                return updateBillDb[0];
            }
            return null;
        } else {
            return billMap.get(syncInfo.getDetailSeqID());
        }
    }


    @Override
    public IEBRequestBuilder getRequestBuilder() {
        // The data source receives the same bill list and the force-query flag, so the request
        // covers exactly the bills in result.
        return new ElePayDraftBillSyncRequestBuilder(new EleDraftBillBatchRequestDataSource(bills, isForceQuery));
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        return BankLogInfoElcFactory.generateBatchBankLog(bills);
    }

    @Override
    public List<NoteResult> getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/note/queryNotePayable";
    }

    public Long getBankCateId() {
        // Only the first bill's applicantacctext decides the bank category; an empty bill list
        // makes get(0) throw.
        return BankCateHelper.getBankCateId(bills.get(0).getString("applicantacctext"));
    }
}
