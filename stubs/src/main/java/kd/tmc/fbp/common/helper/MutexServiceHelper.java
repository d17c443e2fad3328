// Stand-in for the base library (kd.tmc.fbp): in-memory mutexes keyed by (entity, operation, id); a held key refuses every other request until released.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public class MutexServiceHelper {
    /** How long a lock taken "with lost time" lives when nobody releases it. */
    private static final long LOST_TIME_MS = 30L * 60 * 1000;
    /** key -> expiry time (ms). */
    private static final Map<String, Long> LOCKS = new HashMap<>();

    private static String key(String id, String entity, String op) {
        return entity + "|" + op + "|" + id;
    }

    private static synchronized boolean take(String key, long expiry) {
        Long held = LOCKS.get(key);
        if (held != null && held > System.currentTimeMillis()) {
            return false;
        }
        LOCKS.put(key, expiry);
        return true;
    }

    public static Boolean request(String id, String entity, String op) {
        return take(key(id, entity, op), Long.MAX_VALUE);
    }

    /** Drops every lock (a fresh start of the host). */
    public static synchronized void reset() {
        LOCKS.clear();
    }

    public static synchronized void release(String id, String entity, String op) {
        LOCKS.remove(key(id, entity, op));
    }

    /** id -> whether its lock was granted; each granted lock lapses after the lost time. */
    public static Map<String, Boolean> batchRequestWithLostTime(List<String> ids, String entity, String op) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            result.put(id, take(key(id, entity, op), System.currentTimeMillis() + LOST_TIME_MS));
        }
        return result;
    }

    public static void batchRelease(List<String> ids, String entity, String op) {
        for (String id : ids) {
            release(id, entity, op);
        }
    }

    /** The ids whose lock was granted; an error (pk = the id) is added for every other id. */
    public static List<String> getRequestResultList(List<String> ids, List<OperateErrorInfo> errors, Map<String, Boolean> requests) {
        List<String> granted = new ArrayList<>();
        for (String id : ids) {
            if (Boolean.TRUE.equals(requests.get(id))) {
                granted.add(id);
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setErrorCode("BILL_MUTEX_LOCK");
                error.setLevel(ErrorLevel.Error);
                error.setPkValue(Long.valueOf(id));
                error.setMessage("单据已被其他操作锁定，请稍后再试。");
                errors.add(error);
            }
        }
        return granted;
    }
}
