// Stand-in for the HR platform's history-model service, on the in-memory store. A business object
// is one current record (id == boid, iscurrentversion true) plus version records (own id, same
// boid, iscurrentversion false) covering bsed..bsled, open end 2999-12-31. datastatus is "1" for a
// version in effect or past, "0" for one still to come. The current record mirrors the version in
// effect today and holds its id in sourcevid.
package kd.sdk.hr.hbp.business.helper.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.history.param.HisCreateVersionParam;
import kd.hr.hbp.common.model.history.param.HisCreateVersionReturnData;
import kd.hr.hbp.common.model.history.param.HisDeleteParam;
import kd.hr.hbp.common.model.history.param.HisReviseParam;
import standin.Days;
import standin.Responses;
import standin.Schema;
import standin.Store;

public class HisModelServiceHelper {
    private static final String SUPERSEDED = "-1";

    private HisModelServiceHelper() {
    }

    /**
     * Saves each given record as a new version from its bsed (today if empty) of its boid (its id
     * if empty). A version from that same day is superseded (kept, with datastatus "-1", neither
     * effecting nor to be effective); the version that covered that day ends the day before; the
     * new one ends the day before the next later version, else 2999-12-31. If the new version is
     * in effect today, or supersedes the current record's version, the current record takes its
     * values. The answer lists each new version, then the current record it changed.
     */
    public static HrApiResponse<HisCreateVersionReturnData> createDataVersions(HisCreateVersionParam param) {
        String entity = param.getEntityNumber();
        MainEntityType type = Schema.type(entity);
        Date today = Days.today();
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject input : param.getDataList()) {
            long boid = input.getLong("boid") != 0L ? input.getLong("boid") : input.getLong("id");
            Date bsed = input.getDate("bsed") == null ? today : Days.truncate(input.getDate("bsed"));
            Date bsled = Days.end();
            DynamicObject current = Store.find(entity, boid);
            boolean replacesSource = false;
            for (DynamicObject other : Store.select(entity, new QFilter[]{new QFilter("boid", "=", boid),
                    new QFilter("iscurrentversion", "=", false)})) {
                Date from = Days.truncate(other.getDate("bsed"));
                if (SUPERSEDED.equals(other.getString("datastatus"))) {
                    continue;
                }
                if (from != null && from.after(bsed)) {
                    Date dayBefore = Days.plusDays(from, -1);
                    bsled = dayBefore.before(bsled) ? dayBefore : bsled;
                } else if (bsed.equals(from)) {
                    other.set("datastatus", SUPERSEDED);
                    Store.save(other);
                    replacesSource |= current != null && current.getLong("sourcevid") == other.getLong("id");
                } else if (Days.within(bsed, from, other.getDate("bsled"))) {
                    other.set("bsled", Days.plusDays(bsed, -1));
                    Store.save(other);
                    if (current != null && current.getLong("sourcevid") == other.getLong("id")) {
                        current.set("bsled", other.getDate("bsled"));
                        Store.save(current);
                    }
                }
            }
            DynamicObject version = input.copyTo(type);
            version.set("id", 0L);
            newRowIds(version);
            version.set("boid", boid);
            version.set("iscurrentversion", false);
            version.set("bsed", bsed);
            version.set("bsled", bsled);
            version.set("datastatus", bsed.after(today) ? "0" : "1");
            Store.save(version);
            long versionId = version.getLong("id");
            saved.add(Store.find(entity, versionId));
            if (replacesSource || Days.within(today, bsed, bsled)) {
                saved.add(mirror(version, boid));
            }
        }
        HisCreateVersionReturnData data = new HisCreateVersionReturnData();
        data.setDataList(saved);
        return Responses.success(data);
    }

    /**
     * Saves the given versions over the stored ones. A revised version that the current record
     * names in sourcevid is copied onto it.
     */
    public static Object reviseVersions(HisReviseParam param) {
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject version : param.getDataList()) {
            Store.save(version);
            String entity = version.getDataEntityType().getName();
            saved.add(Store.find(entity, version.getPkValue()));
            DynamicObject current = Store.find(entity, version.getLong("boid"));
            if (current != null && current.getLong("sourcevid") == version.getLong("id")) {
                mirror(version, version.getLong("boid"));
            }
        }
        return Responses.success(saved);
    }

    /** Copies a version onto the current record of its business object, which keeps its own id and names it in sourcevid. */
    private static DynamicObject mirror(DynamicObject version, long boid) {
        DynamicObject mirror = version.copyTo(version.getDataEntityType());
        mirror.set("id", boid);
        newRowIds(mirror);
        mirror.set("iscurrentversion", true);
        mirror.set("sourcevid", version.getLong("id"));
        Store.save(mirror);
        return Store.find(version.getDataEntityType().getName(), boid);
    }

    /** Deletes the given business objects (by boid, else id) with all their versions. */
    public static Object deleteBo(HisDeleteParam param) {
        String entity = param.getEntityNumber();
        Set<Long> boids = new LinkedHashSet<>();
        for (DynamicObject bo : param.getDataList()) {
            boids.add(bo.getLong("boid") != 0L ? bo.getLong("boid") : bo.getLong("id"));
        }
        Set<Long> ids = new LinkedHashSet<>(boids);
        if (!boids.isEmpty()) {
            for (DynamicObject record : Store.select(entity, new QFilter[]{new QFilter("boid", "in", boids)})) {
                ids.add(record.getLong("id"));
            }
        }
        Store.delete(entity, ids);
        return Responses.success(new ArrayList<>(ids));
    }

    /** Entry (and multi-basedata) rows of a new record are new rows. */
    private static void newRowIds(DynamicObject record) {
        for (IDataEntityProperty property : record.getDataEntityType().getProperties()) {
            if (((DynamicProperty) property).isCollection()) {
                for (DynamicObject row : record.getDynamicObjectCollection(property.getName())) {
                    row.set("id", 0L);
                    newRowIds(row);
                }
            }
        }
    }
}
