// Stand-in for the host platform (kd.bos): string helpers of the SQL layer.
package kd.bos.ksql.util;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
