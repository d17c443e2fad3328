/*
 * Reads app parameters per company. getSysParamMap gives, for each company id (as text), every
 * parameter of the draft app (cdm) as that company sees it. getCasSysParamMap gives each
 * company's cash-module (cas) parameter cs126, which says where an internal endorsee's account
 * name comes from ("1" the bank account's name, "2" the first counterparty bank row).
 */
package kd.tmc.cdm.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class SystemParameterHelper {

    public static Map<String, Map<String, Object>> getSysParamMap(Set<Long> companyIds) {
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        AppCustomParam appParam = new AppCustomParam();
        appParam.setAppId(appId);
        Set<String> keys = SystemParamServiceHelper.loadAppCustomParameterFromCache(appParam).keySet();
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long companyId : companyIds) {
            Map<String, Object> values = new HashMap<>();
            for (String key : keys) {
                values.put(key, TmcParameterHelper.getAppParameter(appId, companyId, key));
            }
            result.put(String.valueOf(companyId), values);
        }
        return result;
    }

    public static Map<Long, String> getCasSysParamMap(Set<Long> companyIds) {
        String appId = AppMetadataCache.getAppInfo("cas").getId();
        Map<Long, String> result = new HashMap<>();
        for (Long companyId : companyIds) {
            Object value = TmcParameterHelper.getAppParameter(appId, companyId, "cs126");
            if (value != null) {
                result.put(companyId, String.valueOf(value));
            }
        }
        return result;
    }
}
