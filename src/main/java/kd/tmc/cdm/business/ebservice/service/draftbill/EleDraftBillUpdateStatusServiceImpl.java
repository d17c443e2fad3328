/*
 * Asks the bank interface to change one electronic draft bill's status to a given value and
 * records the outcome in a single NoteResult. The bill's commit batch id is fixed at construction
 * and is the only key used to pick the matching detail from the response. Bank errors and
 * rollbacks both write the message into the bill's bankmsg field and save it in a new transaction.
 * Nothing is done before the request.
 */
package kd.tmc.cdm.business.ebservice.service.draftbill;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.ebservice.log.BankLogInfoElcFactory;
import kd.tmc.cdm.business.ebservice.request.builder.draftbill.EleDraftBillUpdateStatusRequestBuilder;
import kd.tmc.cdm.business.ebservice.request.datasource.draftbill.EleDraftBillBatchRequestDataSource;
import kd.tmc.cdm.common.helper.BankCateHelper;
import kd.tmc.cdm.common.helper.EleDraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.data.NoteResult;
import kd.tmc.fbp.service.ebservice.enums.BankReturnStatusEnum;
import kd.tmc.fbp.service.ebservice.log.BankLogInfo;
import kd.tmc.fbp.service.ebservice.request.IEBRequestBuilder;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusResponseBody;

/**
 * 电票修改状态接口 
 */
public class EleDraftBillUpdateStatusServiceImpl implements IEBService<NoteResult> {

    private static final Log logger = LogFactory.getLog(EleDraftBillUpdateStatusServiceImpl.class);
    private final DynamicObject bill;
    private final NoteResult result;
    private final String updateStatus;
    //商户系统生成的批量业务请求流水号，对该批量业务请求的唯一标识
    private final String batchSeqId;

    public EleDraftBillUpdateStatusServiceImpl(DynamicObject bill, String updateStatus){
        this.bill = bill;
        this.result = new NoteResult();
        this.updateStatus = updateStatus;
        // Computed once here, so the response is matched against the batch id the bill had when
        // the service was created.
        this.batchSeqId = EleDraftHelper.getCommitBeBatchId(this.bill);
    }

    public boolean validate() {
        return true;
    }

    /**
     * No status claim or save happens before sending, unlike the batch operation service.
     */
    public void beforeRequest() {
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        // Both failure paths persist the message, so the bill itself shows why the status change
        // failed.
        saveException(errMsg);
    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        saveException(errMsg);
    }

    @Override
    public void handleResultBody(String resultBody) {
        logger.info("EleDraftBillUpdateStatusServiceImpl handleResultBody:" + resultBody);
        EleDraftBillUpdateStatusResponseBody responseBody = JSON.parseObject(resultBody, EleDraftBillUpdateStatusResponseBody.class);
        //操作结果明细
        List<EleDraftBillUpdateStatusDetail> details = responseBody.getDetails();
        // An absent or empty details list counts as a failure and raises a business exception
        // instead of leaving the result unset.
        if (details == null || details.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("修改状态时，银企返回的明细为空。详情请查看同步日志。", "EleDraftBillUpdateStatusServiceImpl_0", "tmc-cdm-business", new Object[0]));
        }
        for (EleDraftBillUpdateStatusDetail detail : details) {
            // Details for other batches are skipped; if none match, the status code stays unset,
            // and if several match, the last one decides.
            if (!Objects.equals(batchSeqId, detail.getBatchSeqID())) {
                continue;
            }
            // Only the BANK_SUCCESS value counts as success; any other update status, including
            // null, is an error, and the bank's message is kept either way.
            boolean isSuccess = BankReturnStatusEnum.BANK_SUCCESS.getValue().equals(detail.getUpdateStatus());
            if (isSuccess) {
                result.setStatusCode(EBResultStatusCode.SUCCESS);
                result.setErrMsg(detail.getEbStatusMsg());
            } else {
                result.setStatusCode(EBResultStatusCode.ERROR);
                result.setErrMsg(detail.getEbStatusMsg());
            }

        }
    }

    /**
     * The bill is wrapped in a one-element list so the batch data source serves a single bill.
     */
    @Override
    public IEBRequestBuilder getRequestBuilder() {
        //电票修改状态
        return new EleDraftBillUpdateStatusRequestBuilder(new EleDraftBillBatchRequestDataSource(Collections.singletonList(bill)), updateStatus);
    }

    public String getEntityName() {
        return "cdm_electronicbill";
    }

    @Override
    public BankLogInfo getBankLogInfo() {
        // Logged as a one-bill batch, so the log total equals this bill's amount.
        return BankLogInfoElcFactory.generateBatchBankLog(Collections.singletonList(bill));
    }

    @Override
    public NoteResult getEBResult() {
        return result;
    }

    public String getServiceUrl() {
        return "/kapi/app/note/noteStatusUpdate";
    }

    /**
     * 银行目录Id
     */
    public Long getBankCateId() {
        return BankCateHelper.getBankCateId(bill.getString("applicantacctext"));
    }

    /**
     * Saves only the bankmsg change in its own new transaction; if the save fails, the transaction
     * is marked for rollback and the exception propagates to the caller of rollback or
     * handleEBException.
     */
    private void saveException(String errMsg) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                bill.set("bankmsg", errMsg);
                TmcDataServiceHelper.save(new DynamicObject[]{bill});
            } catch (Exception ee) {
                tx.markRollback();
                throw ee;
            }
        }
    }


}
