// Stand-in for the base library (kd.tmc.fbp): the treasury applications and their app ids.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    CDM("cdm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
