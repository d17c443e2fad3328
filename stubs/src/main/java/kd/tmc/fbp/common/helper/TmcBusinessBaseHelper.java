// Stand-in for the base library (kd.tmc.fbp): small text helpers for SQL id lists and amounts.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.stream.Collectors;

public class TmcBusinessBaseHelper {
    /** "1,2,3" for an IN (...) list. */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }

    /** The amount as plain text with the given scale (half up); null counts as zero. */
    public static String formatDecimal(BigDecimal amount, int scale) {
        return (amount == null ? BigDecimal.ZERO : amount).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }
}
