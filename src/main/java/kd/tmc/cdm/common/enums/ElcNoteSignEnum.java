/*
 * Bank operation code that answers a draft in a given ticket status (the name is the
 * EleDraftBillStatusEnum value): sign-in, sign-in reject, revocation and cancellation send it.
 */
package kd.tmc.cdm.common.enums;

public enum ElcNoteSignEnum {
    REGISTED("registed", "01"),
    ACCEPTANCE("acceptance", "02"),
    INVOICE("invoice", "03"),
    ENSURE("ensure", "04"),
    RECITE("recite", "10"),
    PLEDGE("pledge", "12"),
    RELEASEPLEDGE("releasepledge", "13"),
    PAYMENT("payment", "20");

    private final String name;
    private final String code;

    ElcNoteSignEnum(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static ElcNoteSignEnum getByName(String name) {
        for (ElcNoteSignEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return null;
    }
}
