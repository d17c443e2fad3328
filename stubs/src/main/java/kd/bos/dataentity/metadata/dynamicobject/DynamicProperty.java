// Stand-in for the host platform (kd.bos): a simple property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String alias;
    private final String kind;

    /** kind: text, mltext, decimal, int, long, bool, date; "" when unknown (plain query columns). */
    public DynamicProperty(String name, String alias, String kind) {
        this.name = name;
        this.alias = alias;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CharSequence getAlias() {
        return alias;
    }

    /** The basic type of the property (see the constructor). */
    public String getKind() {
        return kind;
    }

    public Object getValue(DynamicObject obj) {
        return obj == null ? null : obj.get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
