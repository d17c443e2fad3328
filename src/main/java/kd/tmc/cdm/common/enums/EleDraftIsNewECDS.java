/*
 * Interface generation of an electronic draft (isNewECDS / interfacetype): 0 new interface with
 * note and circulation status, 1 old interface with ticket status.
 */
package kd.tmc.cdm.common.enums;

public enum EleDraftIsNewECDS {
    NEW("0"),
    OLD("1");

    private final String value;

    EleDraftIsNewECDS(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
