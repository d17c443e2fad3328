/*
 * Dispatch rule of a draft pool transfer (dispatchrule): directly to the target or through the
 * pool holder.
 */
package kd.tmc.cdm.common.enums;

public enum DispatchRuleEnum {
    DIRECT("direct"),
    INDIRECT("indirect");

    private final String value;

    DispatchRuleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
