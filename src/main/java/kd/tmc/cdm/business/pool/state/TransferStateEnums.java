/*
 * The steps of a draft-pool transfer entry (cdm_draftallocation.entryentity.e_opbilltsteps) that
 * create endorsement trade bills: up to the pool's company, down to the receiving company, or a
 * direct endorsement to the receiving company.
 */
package kd.tmc.cdm.business.pool.state;

/**
 * 票据池调度状态
 */
public enum TransferStateEnums {

    ENDORSEUP_CREATE("endorseup_create"),
    ENDORSEDOWN_CREATE("endorsedown_create"),
    ENDORSE_CREATE("endorse_create");

    private final String value;

    TransferStateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The state with this step value, or null.
     */
    public static TransferStateEnums getByValue(String value) {
        for (TransferStateEnums state : values()) {
            if (state.value.equals(value)) {
                return state;
            }
        }
        return null;
    }
}
