// Stand-in for the host platform (kd.bos): a reference whose entity is named by another field of the same record.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends DynamicProperty {
    private final String typeField;

    public ItemClassProp(String name, String typeField) {
        super(name, "f" + name, "ref");
        this.typeField = typeField;
    }

    /** The field that holds the referenced entity's name. */
    public String getTypeField() {
        return typeField;
    }
}
