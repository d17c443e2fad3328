// Stand-in for the host platform (kd.bos): a typed SQL parameter.
package kd.bos.db;

import java.sql.Types;

import kd.bos.host.Values;

public class SqlParameter {
    private final int type;
    private final Object value;

    /** name: the parameter's name (not needed here). */
    public SqlParameter(String name, int type, Object value) {
        this.type = type;
        this.value = value;
    }

    /** The value converted to its SQL type (BIGINT/INTEGER as numbers). */
    public Object getValue() {
        if (value != null && (type == Types.BIGINT || type == Types.INTEGER)) {
            return Values.toLong(value);
        }
        return value;
    }
}
