/*
 * Extension point for turning payable bills into electronic draft records: a plug-in may give
 * extra field values per source bill id, which the product copies onto the new records (only
 * fields carrying the developer's prefix). Without a plug-in nothing is added.
 */
package kd.sdk.tmc.cdm.extpoint.payablebill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 应付票据转电票扩展字段
 */
public interface IPayableTranEleSDKService {

    /**
     * @param entityName the electronic draft entity being filled
     * @param bills      the source bills
     * @return source bill id -> field name -> value
     */
    default Map<Long, Map<String, Object>> extFillEleBill(String entityName, List<DynamicObject> bills) {
        return new HashMap<>(0);
    }
}
