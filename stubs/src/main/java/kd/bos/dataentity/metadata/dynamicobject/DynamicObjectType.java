// Stand-in for the host platform (kd.bos): the type of a DynamicObject (entity, entry or plain query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name (any case), or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase());
    }

    /** Adds (or replaces) a property. */
    public void addProperty(DynamicProperty p) {
        DynamicProperty old = byName.put(p.getName().toLowerCase(), p);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(p);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(name)).append('{');
        for (IDataEntityProperty p : properties) {
            sb.append(p.getName()).append(' ');
        }
        return sb.append('}').toString();
    }
}
