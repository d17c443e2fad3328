/*
 * Kind of recipient row of a claim notice (entryentity1.claimtype): user, user group, org or role.
 */
package kd.tmc.cdm.common.enums;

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
