// Stand-in for the host platform (kd.bos): plain SQL on the in-memory store (see kd.bos.host.Sql) and id generation.
package kd.bos.db;

import java.util.List;

import kd.bos.host.Sql;
import kd.bos.host.Store;

public class DB {
    /** Runs one statement; params may be SqlParameters or plain values. */
    public static boolean execute(Object route, String sql, Object[] params) {
        Object[] values = params == null ? new Object[0] : java.util.Arrays.copyOf(params, params.length, Object[].class);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof SqlParameter) {
                values[i] = ((SqlParameter) values[i]).getValue();
            }
        }
        return Sql.execute(sql, values) > 0;
    }

    /** Runs the statement once per parameter row; the number of rows each run wrote. */
    public static int[] executeBatch(Object route, String sql, List<Object[]> paramRows) {
        int[] counts = new int[paramRows.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Sql.execute(sql, paramRows.get(i));
        }
        return counts;
    }

    public static int update(Object route, String sql, Object[] params) {
        return Sql.execute(sql, params);
    }

    public static long genLongId(Object tableName) {
        return Store.nextId();
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }
}
