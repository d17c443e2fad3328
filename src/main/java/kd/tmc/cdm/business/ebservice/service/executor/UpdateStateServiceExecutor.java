/*
 * Runs a service without contacting a bank. It builds the update-status request, saves it to the
 * bank log, and then creates the response locally. Each detail's modifyStatus is turned into an
 * ebStatus, and the request body is serialized as the result body for the service's
 * handleResultBody. Build failures go to rollback and processing failures go to handleEBException.
 * Either way the caller gets the service's result list.
 */
package kd.tmc.cdm.business.ebservice.service.executor;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusDetail;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusRequest;
import kd.tmc.fbp.webapi.ebentity.biz.draftbill.update.EleDraftBillUpdateStatusRequestBody;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

/**
 * 非直连服务执行器，直接保存变更状态到单据
 *
 */
public class UpdateStateServiceExecutor implements IEBServiceExecutor {

    private static final Log logger = LogFactory.getLog(UpdateStateServiceExecutor.class);
    /**
     * Replaced at the start of every execute call so that the save and update calls go to that
     * call's log record.
     */
    private BankLogService logService;

    @SuppressWarnings("unchecked")
    @Override
    public <R> R execute(IEBService<R> service) {
        this.logService = new BankLogService(service.getBankLogInfo());
        EleDraftBillUpdateStatusRequest request;
        try {
            // The builder must produce an EleDraftBillUpdateStatusRequest; a different type throws
            // a ClassCastException, which leads to the rollback path.
            request = (EleDraftBillUpdateStatusRequest) service.getRequestBuilder().buildRequest();
            logService.setRequest(request);
            logService.save();
        } catch (Exception e) {
            // Rollback errors are only logged, and this early return skips the log update at the
            // end.
            try {
                service.rollback(ExceptionUtils.getExceptionStackTraceMessage(e), e);
            } catch (Exception ex) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
            return service.getEBResult();
        }

        // 构建银企响应报文Body
        EleDraftBillUpdateStatusRequestBody body = request.getBody();
        for (EleDraftBillUpdateStatusDetail detail : body.getDetails()) {
            // 12 maps to BANK_SUCCESS and 13 to BANK_FAIL; any other value leaves ebStatus
            // unchanged. The message is always replaced with the update reason.
            if (detail.getModifyStatus() == 12) {
                detail.setEbStatus(EbStatus.BANK_SUCCESS.getName());
            } else if (detail.getModifyStatus() == 13) {
                detail.setEbStatus(EbStatus.BANK_FAIL.getName());
            }
            detail.setEbStatusMsg(detail.getUpdateReason());
        }

        String resultBody = JSON.toJSONString(body);
        try {
            service.handleResultBody(resultBody);
        } catch (Exception e) {
            logService.setBizException(e);
            try {
                service.handleEBException(resultBody, ExceptionUtils.getExceptionStackTraceMessage(e), e);
            } catch (Exception ex) {
                logService.setBizException(ex);
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
        // Runs after both normal processing and a handled failure, so the log also records any
        // business exception.
        logService.update();
        return service.getEBResult();
    }

}
