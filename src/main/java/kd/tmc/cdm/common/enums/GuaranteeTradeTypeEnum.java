/*
 * Business types of a guarantee discount record that release a guarantee (biztype).
 */
package kd.tmc.cdm.common.enums;

public enum GuaranteeTradeTypeEnum {
    UN_GUARANTEE("unguarantee"),
    UN_ACCEPTERGUARANTEE("unaccepterguarantee");

    private final String value;

    GuaranteeTradeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
