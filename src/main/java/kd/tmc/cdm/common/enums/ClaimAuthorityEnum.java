package kd.tmc.cdm.common.enums;

/** Kind of recipient row of a claim notice (entryentity1.claimtype). */
public enum ClaimAuthorityEnum {
    USER("user"),
    USERGROUP("usergroup"),
    USERORG("userorg"),
    ROLER("role");

    private final String value;

    ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
