package kd.tmc.cdm.common.enums;

/** How a receivable bill got its receipt (rectype): 1 rule match, 3 rule generation, 4 manual generation. */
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
