// Stand-in for the host platform (kd.bos): an entry (a collection of rows) of an entity; also a multi-reference.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "", "entry");
        this.itemType = itemType;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
