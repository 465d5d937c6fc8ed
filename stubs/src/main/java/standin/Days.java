// Part of the host stand-in: calendar days for the history-model, timeline and remote stand-ins
// (default time zone; the open end of a range is 2999-12-31).
package standin;

import java.util.Calendar;
import java.util.Date;

import kd.hr.hbp.common.util.HRDateTimeUtils;

public final class Days {
    private Days() {
    }

    /** 2999-12-31, the end of an open range. */
    public static Date end() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    public static Date today() {
        return truncate(new Date());
    }

    /** The day of a date at 00:00, or null. */
    public static Date truncate(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }

    public static Date plusDays(Date day, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(truncate(day));
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** Whether a day lies in from..to, both inclusive; a missing bound is open. */
    public static boolean within(Date day, Date from, Date to) {
        Date d = truncate(day);
        return (from == null || !truncate(from).after(d)) && (to == null || !truncate(to).before(d));
    }
}
