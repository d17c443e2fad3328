package kd.tmc.cdm.common.enums;

/** Where an electronic draft record came from (datasource). */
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
