/*
 * Ids of the bill type records (bos_billtype) of receivable bills, one per settlement type.
 */
package kd.tmc.cdm.common.constant;

public final class CdmBizConstant {
    public static final Long RECEIVABLEBILL_BANK = 1101L;
    public static final Long RECEIVABLEBILL_BUSINESS = 1102L;
    public static final Long RECEIVABLEBILL_CHECK = 1103L;
    public static final Long RECEIVABLEBILL_PROMISSORY = 1104L;

    private CdmBizConstant() {
    }
}
