// Stand-in for the host platform (kd.bos): the type of an entity (a bill or a base data).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {
    private final String table;

    public MainEntityType(String name, String table) {
        super(name);
        this.table = table;
    }

    /** The stored table. */
    public String getAlias() {
        return table;
    }
}
