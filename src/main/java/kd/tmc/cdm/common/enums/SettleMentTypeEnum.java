/*
 * Settlement type of a draft bill type (cdm_billtype.settlementtype), with its display name.
 */
package kd.tmc.cdm.common.enums;

public enum SettleMentTypeEnum {
    BANK("1", "银行承兑汇票"),
    BUSINESS("2", "商业承兑汇票"),
    CHECK("3", "支票"),
    PROMISSORY("4", "本票");

    private final String value;
    private final String name;

    SettleMentTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** Display name of the settlement type with this value; the value itself when unknown. */
    public static String getName(String value) {
        for (SettleMentTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return value;
    }
}
