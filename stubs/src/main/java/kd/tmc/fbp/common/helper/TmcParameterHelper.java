// Stand-in for the base library (kd.tmc.fbp): app parameters of an org, read through the host's SystemParamServiceHelper.
package kd.tmc.fbp.common.helper;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {
    /** The parameter as stored; the texts "true"/"false" come back as Boolean. */
    public static Object getAppParameter(String appId, Long orgId, String name) {
        Object value = SystemParamServiceHelper.getAppParameter(appId, "08", orgId == null ? 0L : orgId, name);
        if ("true".equalsIgnoreCase(String.valueOf(value)) || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.valueOf(String.valueOf(value));
        }
        return value;
    }

    /** true only for true or the text "true"; false when unset. */
    public static Boolean getAppBoolParameter(String appId, Long orgId, String name) {
        return Boolean.TRUE.equals(getAppParameter(appId, orgId, name));
    }
}
