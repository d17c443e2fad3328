// Stand-in for the base library (kd.tmc.fbp): bill numbers from a code rule: a prefix from the entity name and a running sequence not yet used by a billno.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleHelper {
    private static final Map<String, Long> SEQUENCES = new HashMap<>();

    /** E.g. "BUSINESSNVENTORY-000001" for cdm_businessnventory; the bill, org and rule arguments do not change it. */
    public static synchronized String generateNumber(String entity, DynamicObject bill, String orgId, String ruleId) {
        String prefix = (entity.contains("_") ? entity.substring(entity.indexOf('_') + 1) : entity).toUpperCase();
        while (true) {
            long next = SEQUENCES.getOrDefault(entity, 0L) + 1;
            SEQUENCES.put(entity, next);
            String number = String.format("%s-%06d", prefix, next);
            if (!QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("billno", "=", number)})) {
                return number;
            }
        }
    }
}
