/*
 * Dates of the history model: getDate2999 gives the open end date of a version or relation,
 * 2999-12-31 00:00:00.000 in the given time zone (the JVM default zone when null).
 */
package kd.hrmp.hbpm.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AdaptHisUtil {

    public static Date getDate2999(TimeZone timeZone) {
        Calendar calendar = new GregorianCalendar(timeZone == null ? TimeZone.getDefault() : timeZone);
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31, 0, 0, 0);
        return calendar.getTime();
    }
}
