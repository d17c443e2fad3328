// Stand-in for the base library (kd.tmc.fbp): checks on bank (bd_bebank) records used by the bank-enterprise link.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BeBankHelper {
    /** True when there is no bank record or its province (provincetxt) or city (citytxt) is blank. */
    public static boolean isBeBankProvinceCityFromBankEmpty(DynamicObject beBank) {
        return beBank == null || EmptyUtil.isEmpty(beBank.getString("provincetxt")) || EmptyUtil.isEmpty(beBank.getString("citytxt"));
    }
}
