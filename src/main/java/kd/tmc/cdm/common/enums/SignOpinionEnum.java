/*
 * Sign opinion of a sign notice (signopinion).
 */
package kd.tmc.cdm.common.enums;

public enum SignOpinionEnum {
    SIGN("sign"),
    REJECT("reject");

    private final String value;

    SignOpinionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
