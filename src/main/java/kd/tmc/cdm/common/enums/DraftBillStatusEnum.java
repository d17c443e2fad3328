/*
 * Status of a draft bill (draftbillstatus). Each status but REGISTERED is the result of one trade
 * type; trade types without their own status leave the draft registered.
 */
package kd.tmc.cdm.common.enums;

public enum DraftBillStatusEnum {
    REGISTERED("registered", "已登记", null),
    ENDORSED("endorsed", "已背书", "endorse"),
    DISCOUNTED("discounted", "已贴现", "discount"),
    COLLECTED("collected", "已托收", "collect"),
    PLEDGED("pledged", "已质押", "pledge"),
    COLLOCATED("collocated", "已托管", "trusteeship"),
    SPLITED("splited", "已拆分", "billsplit"),
    PAYOFFED("payoffed", "已结清", "payoff");

    private final String value;
    private final String name;
    private final String tradeType;

    DraftBillStatusEnum(String value, String name, String tradeType) {
        this.value = value;
        this.name = name;
        this.tradeType = tradeType;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** Display name of the status with this value; the value itself when unknown. */
    public static String getName(String value) {
        for (DraftBillStatusEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name;
            }
        }
        return value;
    }

    /** Status a draft takes when a trade of this type completes (registered for the others). */
    public static String getValue(String tradeType) {
        for (DraftBillStatusEnum e : values()) {
            if (e.tradeType != null && e.tradeType.equals(tradeType)) {
                return e.value;
            }
        }
        return REGISTERED.value;
    }
}
