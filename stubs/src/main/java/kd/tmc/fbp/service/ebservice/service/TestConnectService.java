// Stand-in for the base library (kd.tmc.fbp): asks the bank-enterprise gateway whether it answers
package kd.tmc.fbp.service.ebservice.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ebgateway.Gateway;

public class TestConnectService {

    /** {"iserror": Boolean, "message": String} from a "testconnect" request. */
    public static Map<String, Object> testConnect() {
        JSONObject header = new JSONObject();
        header.put("bizType", "testconnect");
        JSONObject request = new JSONObject();
        request.put("header", header);
        Map<String, Object> result = new HashMap<>(2);
        try {
            JSONObject answer = JSON.parseObject(Gateway.call(request.toJSONString()));
            result.put("iserror", !answer.getBooleanValue("success"));
            result.put("message", answer.getString("message"));
        } catch (Exception e) {
            result.put("iserror", Boolean.TRUE);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
