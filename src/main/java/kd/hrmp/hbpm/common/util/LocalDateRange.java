/*
 * A range of days from a start date to an end date.
 */
package kd.hrmp.hbpm.common.util;

import java.time.LocalDate;

public class LocalDateRange {

    private final LocalDate start;

    private final LocalDate end;

    public LocalDateRange(LocalDate start, LocalDate end) {
        this.start = start;
        this.end = end;
    }

    public LocalDate getStart() {
        return start;
    }
}
