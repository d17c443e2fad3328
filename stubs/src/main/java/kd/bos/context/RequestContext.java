// Stand-in for the host platform (kd.bos): the current request's user and org, taken from the seed.
package kd.bos.context;

import com.alibaba.fastjson.JSONObject;
import kd.bos.host.Seed;

public class RequestContext {
    private static final RequestContext INSTANCE = new RequestContext();

    public static RequestContext get() {
        return INSTANCE;
    }

    private JSONObject part(String name) {
        JSONObject o = Seed.get().getJSONObject(name);
        return o == null ? new JSONObject() : o;
    }

    public long getCurrUserId() {
        return part("user").getLongValue("id");
    }

    public long getUserId() {
        return getCurrUserId();
    }

    public String getUserName() {
        return part("user").getString("name");
    }
}
