/*
 * Where an electronic draft record came from (datasource).
 */
package kd.tmc.cdm.common.enums;

public enum DataSourceMethodEnum {
    BANK("bank");

    private final String value;

    DataSourceMethodEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
