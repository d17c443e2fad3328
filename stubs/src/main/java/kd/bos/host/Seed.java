// Stand-in for the host platform (kd.bos): the seed data of this run (records, params, user, org, notes, files).
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

public class Seed {
    private static JSONObject seed = new JSONObject();

    public static JSONObject get() {
        return seed;
    }

    public static void load(JSONObject data) {
        seed = data == null ? new JSONObject() : data;
    }
}
