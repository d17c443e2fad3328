/*
 * How a receivable bill got its receipt (rectype): 1 matched by an auto-match rule.
 */
package kd.tmc.cdm.common.enums;

public enum RecTypeEnum {
    RULE_MATCH("1");

    private final String value;

    RecTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
