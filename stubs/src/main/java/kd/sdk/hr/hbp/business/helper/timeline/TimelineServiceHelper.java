// Stand-in for the HR platform's timeline service, on the in-memory store. A timespan runs from
// startdate to enddate (whole days, both inclusive; open end 2999-12-31) and has iscurrentdata "1"
// while today lies in it, else "0". A new span of a role and reportingtype ends the earlier spans
// of the same pair that cover its start the day before, and replaces those that start that day.
package kd.sdk.hr.hbp.business.helper.timeline;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;
import standin.Days;
import standin.Responses;
import standin.Store;

public class TimelineServiceHelper {
    private TimelineServiceHelper() {
    }

    /** Saves the spans (they get their ids); spans of one call do not end one another. */
    public static HrApiResponse<TimelineResultInfo> createTimespans(String entityNumber, DynamicObject[] rows) {
        Date today = Days.today();
        Set<Long> given = new HashSet<>();
        for (DynamicObject row : rows) {
            given.add(row.getLong("id"));
            row.set("startdate", row.getDate("startdate") == null ? today : Days.truncate(row.getDate("startdate")));
            row.set("enddate", row.getDate("enddate") == null ? Days.end() : Days.truncate(row.getDate("enddate")));
        }
        Map<Long, DynamicObject> ended = new LinkedHashMap<>();
        Set<Long> replaced = new HashSet<>();
        for (DynamicObject stored : Store.select(entityNumber, null)) {
            long id = stored.getLong("id");
            for (DynamicObject row : rows) {
                if (given.contains(id) || replaced.contains(id) || stored.getLong("role") != row.getLong("role")
                        || stored.getLong("reportingtype") != row.getLong("reportingtype")) {
                    continue;
                }
                Date start = row.getDate("startdate");
                Date storedStart = Days.truncate(stored.getDate("startdate"));
                if (start.equals(storedStart)) {
                    replaced.add(id);
                    ended.remove(id);
                } else if (Days.within(start, storedStart, stored.getDate("enddate"))) {
                    stored.set("enddate", Days.plusDays(start, -1));
                    ended.put(id, stored);
                }
            }
        }
        Store.delete(entityNumber, replaced);
        for (DynamicObject stored : ended.values()) {
            markCurrent(stored, today);
            Store.save(stored);
        }
        for (DynamicObject row : rows) {
            markCurrent(row, today);
            Store.save(row);
        }
        return Responses.success(new TimelineResultInfo());
    }

    public static Object deleteTimespans(String entityNumber, List<Long> ids) {
        Store.delete(entityNumber, ids);
        return Responses.success(new ArrayList<>(ids));
    }

    /** Every stored span that matches the filter, whatever its dates. */
    public static List<DynamicObject> queryTimespanByQFilter(String entityNumber, QFilter filter) {
        return Store.select(entityNumber, new QFilter[]{filter});
    }

    private static void markCurrent(DynamicObject span, Date today) {
        span.set("iscurrentdata", Days.within(today, span.getDate("startdate"), span.getDate("enddate")) ? "1" : "0");
    }
}
