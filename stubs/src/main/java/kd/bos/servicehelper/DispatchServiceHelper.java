// Stand-in for the host platform (kd.bos): calls another module's service, registered in metadata "services" as "<cloud>.<app>.<service>" -> class.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Invoke;
import kd.bos.host.Meta;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloud, String app, String serviceName, String methodName, Object... args) {
        JSONObject services = Meta.json().getJSONObject("services");
        String key = cloud + "." + app + "." + serviceName;
        String className = services == null ? null : services.getString(key);
        if (className == null) {
            throw new KDBizException("service not registered: " + key);
        }
        return Invoke.call(className, methodName, args, null);
    }
}
