// Part of the host stand-in: the other HR apps' versioned records as their services answer them.
// A record's business object is its boid (its id when boid is empty); the record valid on a day is
// the version (iscurrentversion false) whose bsed..bsled holds the day, else the current record
// when its dates hold the day (a record kept without versions).
package standin.remote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import standin.Days;
import standin.Responses;
import standin.Store;

final class Versions {
    private Versions() {
    }

    /** The record valid on the day per business object, of the given boids (null: all). */
    static Map<Long, DynamicObject> validOn(String entity, Collection<Long> boids, Date day) {
        Date when = day == null ? Days.today() : day;
        QFilter[] filters = boids == null ? null
                : new QFilter("boid", "in", boids).or(new QFilter("id", "in", boids)).toArray();
        Map<Long, DynamicObject> versions = new LinkedHashMap<>();
        Map<Long, DynamicObject> currents = new LinkedHashMap<>();
        for (DynamicObject record : Store.select(entity, filters)) {
            if (Days.within(when, record.getDate("bsed"), record.getDate("bsled"))) {
                (record.getBoolean("iscurrentversion") ? currents : versions).putIfAbsent(boidOf(record), record);
            }
        }
        currents.forEach(versions::putIfAbsent);
        return versions;
    }

    static long boidOf(DynamicObject record) {
        return record.getLong("boid") != 0L ? record.getLong("boid") : record.getLong("id");
    }

    /** A successful answer listing the valid records as maps (see toMap). */
    static HrApiResponse<List<Map<String, Object>>> response(String entity, Collection<Long> boids, Date day) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : validOn(entity, boids, day).values()) {
            rows.add(toMap(record));
        }
        return Responses.success(rows);
    }

    /** The record's plain fields: a reference as its id, a multi-language text as its text; no entries. */
    static Map<String, Object> toMap(DynamicObject record) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            DynamicProperty field = (DynamicProperty) property;
            if (field.isCollection() || "refid".equals(field.getKind())) {
                continue;
            }
            Object value = field.isReference() ? (Object) record.getLong(field.getName()) : record.get(field.getName());
            map.put(field.getName(), value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value);
        }
        map.put("boid", boidOf(record));
        return map;
    }
}
