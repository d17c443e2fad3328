/*
 * Bill-flow (BOTP) helpers. push runs the registered conversion from the source bill's entity to
 * the target entity, with the custom parameters as operation variables, and returns the saved
 * target bills. getLinkedBill reads the tracker rows (botp_billtracker) that name a bill as
 * target (isTarget true) or as source, one BFRow per row.
 */
package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Botp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.constant.BFRow;

public class BotpHelper {

    public static DynamicObject[] push(DynamicObject sourceBill, String targetEntity, Map<String, String> customParams) {
        OperateOption option = OperateOption.create();
        if (customParams != null) {
            for (Map.Entry<String, String> param : customParams.entrySet()) {
                option.setVariableValue(param.getKey(), param.getValue());
            }
        }
        List<Long> ids = Collections.singletonList(sourceBill.getLong("id"));
        List<DynamicObject> targets = Botp.push(sourceBill.getDataEntityType().getName(), targetEntity, ids, option);
        return targets == null ? new DynamicObject[0] : targets.toArray(new DynamicObject[0]);
    }

    public static List<BFRow> getLinkedBill(Long billId, boolean isTarget) {
        QFilter filter = new QFilter(isTarget ? "tbillid" : "sbillid", "=", billId);
        DynamicObjectCollection rows = QueryServiceHelper.query("botp_billtracker",
                "sentitykey,sbillid,tentitykey,tbillid", new QFilter[]{filter});
        List<BFRow> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            result.add(new BFRow(row.getString("sentitykey"), row.getLong("sbillid"),
                    row.getString("tentitykey"), row.getLong("tbillid")));
        }
        return result;
    }
}
