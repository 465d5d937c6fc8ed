// Stand-in for the HR platform's date helpers. Days are calendar days in the default time zone.
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    /** The same day at 00:00:00.000, or null for null. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The present moment. */
    public static Date getNowDate() {
        return new Date();
    }

    /** Parses a yyyy-MM-dd day. */
    public static Date parseDate(String text) throws ParseException {
        return parseDate(text, "yyyy-MM-dd");
    }

    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("No date text", 0);
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(text);
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** True when a's day is strictly earlier than b's. */
    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    /** True when a's day is strictly later than b's. */
    public static boolean dayAfter(Date a, Date b) {
        return truncateDate(a).after(truncateDate(b));
    }
}
