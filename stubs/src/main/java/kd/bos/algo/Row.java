// Stand-in for the host platform (kd.bos): one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Values;

public class Row {
    private final DynamicObject obj;

    public Row(DynamicObject obj) {
        this.obj = obj;
    }

    public Long getLong(String name) {
        return Values.toLong(obj.get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return obj.getBigDecimal(name);
    }

    public Boolean getBoolean(String name) {
        return obj.getBoolean(name);
    }

    /** The row as a plain DynamicObject (host use). */
    public DynamicObject object() {
        return obj;
    }

    @Override
    public String toString() {
        return obj.toString();
    }
}
