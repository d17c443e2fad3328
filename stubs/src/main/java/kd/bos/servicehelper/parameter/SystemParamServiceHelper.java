// Stand-in for the host platform (kd.bos): app parameters, from the seed's "params": {"<appId>": {"<name>": value}}
// (an org's own values, where it has any, in "params": {"<appId>": {"byOrg": {"<orgId>": {"<name>": value}}}}).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.host.Seed;

public class SystemParamServiceHelper {
    private static JSONObject params(String appId) {
        JSONObject all = Seed.get().getJSONObject("params");
        JSONObject app = all == null ? null : all.getJSONObject(appId);
        return app == null ? new JSONObject() : app;
    }

    /** The parameter as the seed gives it (boolean, text, object...): the org's own value, else the app's; null when unset. */
    public static Object getAppParameter(String appId, String viewType, long orgId, String name) {
        JSONObject app = params(appId);
        JSONObject byOrg = app.getJSONObject("byOrg");
        JSONObject org = byOrg == null ? null : byOrg.getJSONObject(String.valueOf(orgId));
        return org != null && org.containsKey(name) ? org.get(name) : app.get(name);
    }

    /** All parameters of the app as text. */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        params(param.getAppId()).forEach((k, v) -> values.put(k, v == null ? null : String.valueOf(v)));
        values.remove("byOrg");
        return values;
    }
}
