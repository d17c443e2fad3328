// Stand-in for the base library (kd.tmc.fbp): bill status codes (A saved, B submitted, C audited, D paid, H discarded).
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {
    SAVE("A"), SUBMIT("B"), AUDIT("C"), PAYED("D"), DISCARD("H");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
