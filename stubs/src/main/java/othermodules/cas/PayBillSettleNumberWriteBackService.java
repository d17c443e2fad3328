// Stand-in for another module (cas, cash management): the dispatched service that writes draft numbers into pay bills' settlement number.
package othermodules.cas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PayBillSettleNumberWriteBackService {
    /** param: a map whose "payBillMap" maps pay bill id -> draft number; each existing pay bill gets it as settletnumber. */
    public Object execute(Object param, Object unused) {
        Map<?, ?> payBillMap = (Map<?, ?>) ((Map<?, ?>) param).get("payBillMap");
        List<DynamicObject> changed = new ArrayList<>();
        for (Map.Entry<?, ?> e : payBillMap.entrySet()) {
            DynamicObject payBill = BusinessDataServiceHelper.loadSingle(e.getKey(), CasWriteBack.PAY_BILL);
            if (payBill != null) {
                payBill.set("settletnumber", e.getValue());
                changed.add(payBill);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return null;
    }
}
