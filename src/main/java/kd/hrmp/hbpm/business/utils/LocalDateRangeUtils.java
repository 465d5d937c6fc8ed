/*
 * Converts a LocalDate, or a LocalDateRange's start, to a java.util.Date at midnight in the JVM
 * default time zone.
 */
package kd.hrmp.hbpm.business.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

import kd.hrmp.hbpm.common.util.LocalDateRange;

public class LocalDateRangeUtils {
    public static Date getStartDate(LocalDateRange localDateRange) {
        return getDate(localDateRange.getStart());
    }

    public static Date getDate(LocalDate localDate) {
       // The instant depends on the default zone, so the same date can give different Dates on
       // different servers.
       return Date.from(ZonedDateTime.of(localDate, LocalTime.MIN, ZoneId.systemDefault()).toInstant());
    }
}
