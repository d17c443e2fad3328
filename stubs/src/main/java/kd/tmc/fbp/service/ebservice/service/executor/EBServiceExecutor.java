// Stand-in for the base library (kd.tmc.fbp): runs a bank-enterprise service against the gateway stand-in
package kd.tmc.fbp.service.ebservice.service.executor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ebgateway.Gateway;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.service.ebservice.exception.EBBizNCException;
import kd.tmc.fbp.service.ebservice.log.BankLogService;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.webapi.ebentity.EBRequest;

/**
 * validate, beforeRequest and the request build (failures: rollback), the bank log, the call with
 * the request as JSON, then handleResultBody with the answer's "body" (an error answer or a
 * failure: handleEBException). The answer envelope is {"success":true,"body":{...}} or
 * {"success":false,"errorCode":"...","message":"..."}.
 */
public class EBServiceExecutor implements IEBServiceExecutor {

    private static final Log logger = LogFactory.getLog(EBServiceExecutor.class);

    @Override
    public <R> R execute(IEBService<R> service) {
        BankLogService logService = new BankLogService(service.getBankLogInfo());
        if (!service.validate()) {
            return service.getEBResult();
        }
        EBRequest request;
        try {
            service.beforeRequest();
            request = service.getRequestBuilder().buildRequest();
            logService.setRequest(request);
            logService.save();
        } catch (Exception e) {
            try {
                service.rollback(message(e), e);
            } catch (Exception ex) {
                logger.error("EB rollback failed: " + message(ex));
            }
            return service.getEBResult();
        }
        String body = null;
        try {
            String answer = answer(JSON.toJSONString(request));
            logService.setResponse(answer);
            JSONObject envelope = JSON.parseObject(answer);
            if (!envelope.getBooleanValue("success")) {
                String msg = envelope.getString("message");
                throw new EBBizNCException(new ErrorCode(envelope.getString("errorCode"), msg), msg);
            }
            body = envelope.getString("body");
            service.handleResultBody(body);
        } catch (Exception e) {
            logService.setBizException(e);
            try {
                service.handleEBException(body, message(e), e);
            } catch (Exception ex) {
                logService.setBizException(ex);
                logger.error("EB exception handling failed: " + message(ex));
            }
        }
        logService.update();
        return service.getEBResult();
    }

    /** The answer envelope for the request JSON. */
    protected String answer(String requestJson) {
        return Gateway.call(requestJson);
    }

    private static String message(Exception e) {
        return e.getMessage() == null ? e.getClass().getName() : e.getMessage();
    }
}
