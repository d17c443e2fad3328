// Stand-in for the host platform (kd.bos): the conversion rules between two entities (metadata "convertRules").
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.host.Meta;

public class ConvertMetaServiceHelper {
    public static List<ConvertRuleElement> loadRules(String source, String target) {
        List<ConvertRuleElement> list = new ArrayList<>();
        JSONArray rules = Meta.json().getJSONArray("convertRules");
        for (int i = 0; rules != null && i < rules.size(); i++) {
            JSONObject r = rules.getJSONObject(i);
            if (source.equals(r.getString("source")) && target.equals(r.getString("target"))) {
                list.add(new ConvertRuleElement(r));
            }
        }
        return list;
    }
}
