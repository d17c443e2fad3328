// Stand-in for the base library (kd.tmc.fbp): test-environment executor that answers from the request alone, no gateway
package kd.tmc.fbp.service.ebservice.service.mock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fbp.service.ebservice.service.executor.EBServiceExecutor;

/**
 * Same flow as EBServiceExecutor; the answer echoes the request body: every request detail comes
 * back successful (ebStatus/updateStatus BANK_SUCCESS), a request without details (sync, query)
 * gets an empty detail list, and paging always ends (keepFlag "1").
 */
public class EBServiceMockExecutor extends EBServiceExecutor {

    @Override
    protected String answer(String requestJson) {
        JSONObject request = JSON.parseObject(requestJson);
        JSONObject body = request.getJSONObject("body");
        JSONObject out = new JSONObject();
        JSONArray details = new JSONArray();
        if (body != null) {
            out.put("batchSeqId", body.getString("batchSeqId"));
            JSONArray in = body.getJSONArray("details");
            for (int i = 0; in != null && i < in.size(); i++) {
                JSONObject d = new JSONObject(in.getJSONObject(i));
                d.put("ebStatus", "BANK_SUCCESS");
                d.put("ebStatusMsg", "mock");
                d.put("bankStatus", "0");
                d.put("bankMsg", "mock");
                d.put("updateStatus", "BANK_SUCCESS");
                details.add(d);
            }
        }
        out.put("details", details);
        out.put("keepFlag", "1");
        out.put("totalPage", "1");
        out.put("concurrent", "1");
        JSONObject envelope = new JSONObject();
        envelope.put("success", true);
        envelope.put("body", out);
        return envelope.toJSONString();
    }
}
