// Stand-in for the host platform (kd.bos): app parameters, declared with their defaults in the metadata's
// "params": {"<appId>": {"<name>": default}}, valued from the seed's "params": {"<appId>": {"<name>": value}}
// (an org's own values, where it has any, in "params": {"<appId>": {"byOrg": {"<orgId>": {"<name>": value}}}}).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.host.Meta;
import kd.bos.host.Seed;

public class SystemParamServiceHelper {
    private static JSONObject params(JSONObject all, String appId) {
        JSONObject app = all == null ? null : all.getJSONObject(appId);
        return app == null ? new JSONObject() : app;
    }

    /** The parameter: the org's own value, else the app's, else its declared default; null when none. */
    public static Object getAppParameter(String appId, String viewType, long orgId, String name) {
        JSONObject app = params(Seed.get().getJSONObject("params"), appId);
        JSONObject byOrg = app.getJSONObject("byOrg");
        JSONObject org = byOrg == null ? null : byOrg.getJSONObject(String.valueOf(orgId));
        return org != null && org.containsKey(name) ? org.get(name)
                : app.containsKey(name) ? app.get(name) : params(Meta.json().getJSONObject("params"), appId).get(name);
    }

    /** The app's declared parameters (and any other the seed sets for the app) as text: the app's value, else the default. */
    public static Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        Map<String, String> values = new HashMap<>();
        params(Meta.json().getJSONObject("params"), param.getAppId()).forEach((k, v) -> values.put(k, v == null ? null : String.valueOf(v)));
        params(Seed.get().getJSONObject("params"), param.getAppId()).forEach((k, v) -> values.put(k, v == null ? null : String.valueOf(v)));
        values.remove("byOrg");
        return values;
    }
}
