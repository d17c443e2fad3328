package kd.tmc.cdm.jobs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Runs a job from the start on a seed under src/test/resources/seeds, as the README's start command does. */
public abstract class JobTestSupport {

    protected static String run(String seedFile, String... args) {
        return Start.run(seed(seedFile), args);
    }

    protected static JSONObject seed(String seedFile) {
        try (InputStream in = JobTestSupport.class.getResourceAsStream("/seeds/" + seedFile)) {
            byte[] bytes = new byte[in.available()];
            int n = 0;
            while (n < bytes.length) {
                n += in.read(bytes, n, bytes.length - n);
            }
            return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A record as the store holds it after the run. */
    protected static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }
}
