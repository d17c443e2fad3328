// Stand-in for the base library (kd.tmc.fbp): date formatting, parsing and day/year arithmetic.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** null when the text is empty or does not match the pattern. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /** The day of the date at 00:00:00.000 (start) or at 23:59:59.999 (not start). */
    public static Date getDataFormat(Date date, boolean start) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        c.set(Calendar.MINUTE, start ? 0 : 59);
        c.set(Calendar.SECOND, start ? 0 : 59);
        c.set(Calendar.MILLISECOND, start ? 0 : 999);
        return c.getTime();
    }

    /** Calendar days from begin to end counting both ends: the same day gives 1, the next day 2. */
    public static int getDiffDays(Date begin, Date end) {
        long from = getDataFormat(begin, true).getTime();
        long to = getDataFormat(end, true).getTime();
        return (int) Math.round((double) (to - from) / DAY_MS) + 1;
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastYear(Date date, int years) {
        return add(date, Calendar.YEAR, -years);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }
}
