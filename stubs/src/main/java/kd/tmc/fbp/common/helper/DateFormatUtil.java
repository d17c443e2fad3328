// Stand-in for the base library (kd.tmc.fbp): reads the dates that banks send (yyyyMMdd, yyyy-MM-dd, with or without time).
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

public class DateFormatUtil {
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyyMMdd", "yyyy/MM/dd"};

    /** null for empty or unreadable text. */
    public static Date FormatDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PATTERNS) {
            if (pattern.length() == value.length()) {
                Date date = DateUtils.stringToDate(value, pattern);
                if (date != null) {
                    return date;
                }
            }
        }
        return null;
    }
}
