/*
 * Chooses the executor that runs bank service calls for this app. When the app's ismock custom
 * parameter is the string true, a mock executor is returned. Otherwise the direct state-update
 * executor is returned for the update_status_direct operation type, and the general executor for
 * anything else. The mock check comes first, so it overrides the operation type.
 */
package kd.tmc.cdm.business.ebservice;

import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.business.ebservice.service.executor.UpdateStateServiceExecutor;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.service.ebservice.service.IEBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;
import kd.tmc.fbp.service.ebservice.service.mock.EBServiceMockExecutor;

public class EBServiceExecutorFactory {
    private static final String UPDATE_STATUS_DIRECT = "update_status_direct";

    public static IEBServiceExecutor getEBServiceExecutor() {
        // 如果为测试环境，则不调用接口
        if (isTestEvn()) {
            return new EBServiceMockExecutor();
        }
        return new EBServiceExecutor();
    }

    public static IEBServiceExecutor getEBServiceExecutor(String opType) {
        // 如果为测试环境，则不调用接口
        if (isTestEvn()) {
            return new EBServiceMockExecutor();
        }
        if (UPDATE_STATUS_DIRECT.equals(opType)) {
            return new UpdateStateServiceExecutor();
        }
        return new EBServiceExecutor();
    }

    /**
     * Reads the parameter from the parameter cache on every call; a missing key or any value other
     * than exactly true counts as not mock.
     */
    private static boolean isTestEvn() {
        AppCustomParam param = new AppCustomParam();
        param.setAppId(TmcAppEnum.CDM.getId());
        Map<String, String> paramValue = SystemParamServiceHelper.loadAppCustomParameterFromCache(param);
        if (paramValue.containsKey("ismock") && "true".equals(paramValue.get("ismock"))) {
            return true;
        }
        return false;
    }
}
