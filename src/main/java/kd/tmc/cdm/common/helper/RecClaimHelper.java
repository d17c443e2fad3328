/*
 * Sends the claim notices of receipts that are raised or cancelled from receivable drafts. Each
 * entry of the map is one claim (its id) with the lists "title", "content", and the recipients
 * "userids", "usergroupids", "orgids", "roleids"; one message record (msg_message) is written per
 * claim, tagged with the notice type ("cancel", ...), for the message center to deliver.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RecClaimHelper {

    public static final String MESSAGE_ENTITY = "msg_message";

    public static void sendClaimNoticeMessage(Map<Object, Map<String, List<Object>>> claimTypes, String noticeType) {
        List<DynamicObject> messages = new ArrayList<>(claimTypes.size());
        for (Map.Entry<Object, Map<String, List<Object>>> claim : claimTypes.entrySet()) {
            Map<String, List<Object>> info = claim.getValue();
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject(MESSAGE_ENTITY);
            message.set("tag", noticeType);
            message.set("entitynumber", "cas_claimcenterbill");
            message.set("bizdataid", String.valueOf(claim.getKey()));
            message.set("title", join(info.get("title")));
            message.set("content", join(info.get("content")));
            message.set("userids", JSON.toJSONString(list(info.get("userids"))));
            message.set("usergroupids", JSON.toJSONString(list(info.get("usergroupids"))));
            message.set("orgids", JSON.toJSONString(list(info.get("orgids"))));
            message.set("roleids", JSON.toJSONString(list(info.get("roleids"))));
            message.set("sendtime", new Date());
            messages.add(message);
        }
        if (!messages.isEmpty()) {
            SaveServiceHelper.save(messages.toArray(new DynamicObject[0]));
        }
    }

    private static List<Object> list(List<Object> values) {
        return values == null ? Collections.emptyList() : values;
    }

    private static String join(List<Object> values) {
        StringBuilder text = new StringBuilder();
        for (Object value : list(values)) {
            text.append(text.length() == 0 ? "" : "\n").append(value);
        }
        return text.toString();
    }
}
