/*
 * Checks the position save pipeline against positionsave.json, reloaded before each test with
 * current user 2 and IBosPositionService cleared. A test loads current records with bos(), which
 * marks them non-current and dates them. It then turns them into new versions with save(), which
 * runs batchChange and stamps each version's sourcevid, change type, operation and scene, and
 * passes those versions to the method under test. Results are read back from Store as sorted text
 * lines built by rows() and compared with lines built by list(). For empty or null input, a Store
 * snapshot taken before the call must show no changes afterwards.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.application.service.IStandardPositionHrServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.IPositionHisModelService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionChangeEventQueryRepository;
import standin.DataLoader;
import standin.Store;

/** afterSavePosition, syncUpdateChargePerson, changePosition, afterSaveStandarPosition, history model. */
class PositionSaveTest {
    /**
     * Helper over hbpm_positionhr, used to load stored records and to build new ones.
     */
    private static final HRBaseServiceHelper POS = new HRBaseServiceHelper("hbpm_positionhr");
    private final IPositionHrServiceApplication app = IPositionHrServiceApplication.getInstance();

    @BeforeEach
    void load() throws IOException {
        DataLoader.load(getClass().getResourceAsStream("/positionsave.json"));
        RequestContext.get().setCurrUserId(2L);
        // Cleared so that nothing the position service kept from an earlier test carries over.
        IBosPositionService.getInstance().clear();
    }

    /** The business objects as callers load them, made non-current and dated bsed. */
    private static DynamicObject[] bos(String bsed, Long... boids) {
        // Matches on id, so only the ids found in the store come back.
        DynamicObject[] bos = POS.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", Arrays.asList(boids))});
        for (DynamicObject bo : bos) {
            // Marked non-current and given the effective date, as a caller does before asking for
            // a new version.
            bo.set("iscurrentversion", false);
            bo.set("bsed", day(bsed));
        }
        return bos;
    }

    /** As AdminOrgEventConsumer: new versions by batchChange, with sourcevid and the change stamped. */
    private static DynamicObject[] save(long scene, DynamicObject... bos) {
        // The sourcevid of each input is noted by id before batchChange, then copied onto the
        // version with the same boid; a version whose boid is not among the inputs gets 0.
        Map<Long, Long> sourceVids = new HashMap<>();
        for (DynamicObject bo : bos) {
            sourceVids.put(bo.getLong("id"), bo.getLong("sourcevid"));
        }
        DynamicObject[] after = IPositionHisModelService.getInstance().batchChange(bos);
        PositionChangeEventQueryRepository events = PositionChangeEventQueryRepository.getInstance();
        for (DynamicObject version : after) {
            version.set("sourcevid", sourceVids.getOrDefault(version.getLong("boid"), 0L));
            // Change type 1060, operation 1050 and the given scene are stamped on every version;
            // these ids reappear in the expected rows.
            version.set("changetype", events.queryChangeType(1060L));
            version.set("changeoperate", events.queryChangeOperation(1050L));
            version.set("changescene", events.queryChangeScene(scene));
        }
        return after;
    }

    /**
     * An unsaved position with no boid, in admin org 10 and org 100, flagged as leader and
     * enabled, dated bsed.
     */
    private static DynamicObject newPosition(long id, String bsed, boolean standard) {
        DynamicObject position = POS.generateEmptyDynamicObject();
        position.set("id", id);
        position.set("number", "P" + id);
        position.set("name", "新岗位");
        position.set("adminorg", 10L);
        position.set("org", 100L);
        position.set("enable", "1");
        position.set("isleader", true);
        position.set("isstandardpos", standard);
        position.set("bsed", day(bsed));
        return position;
    }

    private static DynamicObject[] concat(DynamicObject[]... arrays) {
        // Keeps the order of the arrays, so after[i] still lines up with the inputs in the tests.
        return Stream.of(arrays).flatMap(Arrays::stream).toArray(DynamicObject[]::new);
    }

    private static Date day(String day) {
        try {
            // Parses as local midnight; ParseException is rethrown unchecked so day() can be
            // called inside expressions.
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Every record of an entity (or its entry rows, "entity/entry") as "value|value..." lines, sorted. */
    private static List<String> rows(String entity, String... paths) {
        // "entity/entry" splits into the entity and the name of its entry collection; without a
        // slash, each record is a single row.
        String[] parts = entity.split("/");
        List<String> lines = new ArrayList<>();
        for (DynamicObject record : Store.select(parts[0], new QFilter[0])) {
            List<DynamicObject> targets = parts.length == 1 ? Collections.singletonList(record)
                    : record.getDynamicObjectCollection(parts[1]);
            for (DynamicObject target : targets) {
                lines.add(Arrays.stream(paths).map(path -> {
                    Object value = target.get(path);
                    // Dates are written as yyyy-MM-dd, and everything else through String.valueOf,
                    // so a missing value reads "null".
                    return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(value) : String.valueOf(value);
                }).collect(Collectors.joining("|")));
            }
        }
        // Sorted so the comparison does not depend on the order in which Store returns records.
        Collections.sort(lines);
        return lines;
    }

    private static List<String> list(Object... lines) {
        // Sorts expected lines the same way rows() does; numbers are accepted and compared as
        // strings.
        return Arrays.stream(lines).map(String::valueOf).sorted().collect(Collectors.toList());
    }

    @Test
    void afterSavePositionSavesHistoryMessagesSyncAndFutureLogs() {
        // Both versions take effect on 2025-01-01: 1001 is renamed with change reason 1 and a
        // description, and 1002 becomes a leader with modifier 1.
        DynamicObject[] bos = bos("2025-01-01", 1001L, 1002L);
        bos[0].set("name", "总裁");
        bos[0].set("changedesc", 1L);
        bos[0].set("changedescription", "改名");
        bos[1].set("isleader", true);
        bos[1].set("modifier", 1L);
        DynamicObject[] after = save(1020L, bos);
        long v1 = after[0].getLong("id"), v2 = after[1].getLong("id");
        Object snapshot = Store.snapshot();
        // Null and empty input must leave the store untouched.
        app.afterSavePosition(null);
        app.afterSavePosition(new DynamicObject[0]);
        assertEquals(Collections.emptyList(), Store.changesSince(snapshot));

        app.afterSavePosition(after);
        // 1002 keeps its master 7002; 1001 gets a new one
        assertEquals(list("1001", "1002"), rows("hbpm_chgrecord", "position.id"));
        // the operator is the version's modifier, else the current user
        assertEquals(list("1001|1001|" + v1 + "|1060|1020|2025-01-01|2|1|改名", "1002|1002|" + v2 + "|1060|1020|2025-01-01|1|null|null"),
                rows("hbpm_chgrecordevt", "targetposition.id", "parent.position.id", "hisposition.id",
                        "changetype.id", "changescene.id", "changedate", "operator.id", "changereason.id", "changedescription"));
        // One detail row per changed property, naming the property and linking the earlier record
        // (5001, 5002) to the new version.
        assertEquals(list("1001|name|5001|" + v1 + "|1050", "1002|isleader|5002|" + v2 + "|1050"),
                rows("hbpm_chgrecorddetail", "parent.targetposition.id", "propkey", "beforevalue", "aftervalue",
                        "changeoperate.id"));
        // One message per version, with sendstate 0 and both ids of the version pair.
        assertEquals(list("1001|5001|" + v1 + "|1020|1060|1050|0|false", "1002|5002|" + v2 + "|1020|1060|1050|0|false"),
                rows("hbpm_position_msgdetail", "bo.id", "beforeversion.id", "afterversion.id", "changescene.id",
                        "changetype.id", "changeoperate.id", "sendstate", "isstandardpos"));
        // One sync log per version for the addOrUpdatePosition service, with status 0.
        assertEquals(list("1001|" + v1 + "|addOrUpdatePosition|0", "1002|" + v2 + "|addOrUpdatePosition|0"),
                rows("hbpm_syncpositionlog", "position.id", "positionvid", "servicename", "syncstatus"));
        // Each version takes effect now, so both effect logs have datastatus 1, changesource 3 and
        // the version's bsed.
        assertEquals(list("1|3|2025-01-01", "1|3|2025-01-01"), rows("haos_orgchgeffectlog", "datastatus", "changesource", "bsed"));
        assertEquals(list("1001|5001|" + v1 + "|1020|1|1|false", "1002|5002|" + v2 + "|1020|null|1|false"),
                rows("haos_orgchgeffectlog/position_entryentity", "p_bo.id", "p_entrybeforeversion.id",
                        "p_entryafterversion.id", "p_changescene.id", "p_changereason.id", "p_entrydatastatus", "p_isfuture"));
        // Only 1002 changed its leader flag, so only it gets a charge person row, effective from
        // the version date.
        assertEquals(list("1002|true|2025-01-01"), rows("haos_chargeperson", "position.id", "isleader", "effdt"));
    }

    @Test
    void afterSavePositionKeepsNoHistoryForFutureVersionsAndNoMessageForScene1030() {
        // 1001 takes effect now under scene 1030, while 1002 only takes effect in 2099 under scene
        // 1020.
        DynamicObject[] adjusted = bos("2025-01-01", 1001L);
        adjusted[0].set("name", "总裁");
        DynamicObject[] future = bos("2099-01-01", 1002L);
        future[0].set("isleader", true);
        DynamicObject[] after = concat(save(1030L, adjusted), save(1020L, future));
        long v1 = after[0].getLong("id"), v2 = after[1].getLong("id");
        app.afterSavePosition(after);
        // saving the same versions again reuses their future logs
        app.afterSavePosition(after);

        // Two event rows, both for 1001 because it was saved twice; the future 1002 gets none.
        assertEquals(list("1001|" + v1 + "|1030", "1001|" + v1 + "|1030"),
                rows("hbpm_chgrecordevt", "targetposition.id", "hisposition.id", "changescene.id"));
        // Neither version gets change details or a message: 1001 because of scene 1030, and 1002
        // because it is future-dated.
        assertEquals(list(), rows("hbpm_chgrecorddetail", "id"));
        assertEquals(list(), rows("hbpm_position_msgdetail", "id"));
        // Two saves still leave only one effect log per version; the future one has datastatus 0
        // and its entry has p_isfuture true.
        assertEquals(list("0|2099-01-01", "1|2025-01-01"), rows("haos_orgchgeffectlog", "datastatus", "bsed"));
        assertEquals(list("1001|5001|" + v1 + "|1|false", "1002|5002|" + v2 + "|0|true"),
                rows("haos_orgchgeffectlog/position_entryentity", "p_bo.id", "p_entrybeforeversion.id",
                        "p_entryafterversion.id", "p_entrydatastatus", "p_isfuture"));
        // No charge person rows are written on this path.
        assertEquals(list(), rows("haos_chargeperson", "id"));
    }

    @Test
    void syncUpdateChargePersonSendsLatestVersionsWhoseLeaderFlagChanged() {
        // 1001 loses its leader flag while 1002 keeps it; 1003 is given an earlier date, 2001 a
        // date in 2099, and 1009 is new.
        DynamicObject[] latest = bos("2025-01-01", 1001L, 1002L);
        latest[0].set("isleader", false);
        DynamicObject[] earlier = bos("2022-06-01", 1003L);
        earlier[0].set("isleader", true);
        DynamicObject[] future = bos("2099-01-01", 2001L);
        future[0].set("isleader", true);
        DynamicObject[] after = concat(save(1020L, latest), save(1020L, earlier), save(1020L, future),
                save(1020L, newPosition(1009L, "2025-01-01", false)));
        List<Long> sourceVids = Arrays.stream(after).map(v -> v.getLong("sourcevid")).collect(Collectors.toList());
        // The before records are loaded through the versions' sourcevids; 1009's sourcevid finds
        // nothing, so it has no before record.
        DynamicObject[] before = POS.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", sourceVids)});
        Object snapshot = Store.snapshot();
        app.syncUpdateChargePerson(new DynamicObject[0], new DynamicObject[0]);
        assertEquals(Collections.emptyList(), Store.changesSince(snapshot));

        app.syncUpdateChargePerson(before, after);
        // 1002 kept its flag, 1003's version is not its latest, 2001's is not effective yet; 1009 had no before
        assertEquals(list("1001|false|2025-01-01", "1009|true|2025-01-01"),
                rows("haos_chargeperson", "position.id", "isleader", "effdt"));
    }

    @Test
    void changePositionSavesVersionsWithTheirSystemRelation() {
        Object snapshot = Store.snapshot();
        // Null and empty input return an empty array and write nothing.
        assertEquals(0, app.changePosition(null).length);
        assertEquals(0, app.changePosition(new DynamicObject[0]).length);
        assertEquals(Collections.emptyList(), Store.changesSince(snapshot));

        DynamicObject[] bos = bos("2025-06-01", 1002L, 1003L);
        // Only 1003 is given parent 1001 here; 1002 keeps the parent it already has.
        bos[1].set("parent", 1001L);
        DynamicObject[] after = app.changePosition(bos);
        assertEquals(Arrays.asList("1002|1001|false|2025-06-01", "1003|1001|false|2025-06-01"), Arrays.stream(after)
                .map(v -> v.getLong("boid") + "|" + v.getLong("parent.id") + "|" + v.getBoolean("iscurrentversion")
                        + "|" + new SimpleDateFormat("yyyy-MM-dd").format(v.getDate("bsed"))).collect(Collectors.toList()));
        // The current record of 1003 now points at its new version through sourcevid.
        assertEquals(after[1].getLong("id"), POS.loadOne(1003L).getLong("sourcevid"));
        // 1002's earlier relation (8002) now ends the day before
        assertEquals(list("1002|1001|1010|1010|2021-01-01|2025-05-31", "1002|1001|1010|1010|2025-06-01|2999-12-31",
                        "1003|1001|1010|1010|2025-06-01|2999-12-31"),
                rows("hbpm_positionrelation", "role.id", "parent.id", "reportingtype.id", "sourcetype", "startdate", "enddate"));
    }

    @Test
    void afterSaveStandarPositionQueuesOneMessagePerEffectingVersion() {
        // 2001 is renamed with effect from 2025-06-01, 2002 is only given a 2099 date, and 2009 is
        // a new standard position.
        DynamicObject[] bos = bos("2025-06-01", 2001L);
        bos[0].set("name", "高级会计");
        DynamicObject[] future = bos("2099-01-01", 2002L);
        DynamicObject[] after = concat(save(1020L, bos), save(1020L, future), save(1020L, newPosition(2009L, "2025-06-01", true)));
        IStandardPositionHrServiceApplication std = IStandardPositionHrServiceApplication.getInstance();
        Object snapshot = Store.snapshot();
        std.afterSaveStandarPosition(new DynamicObject[0]);
        assertEquals(Collections.emptyList(), Store.changesSince(snapshot));

        std.afterSaveStandarPosition(after);
        // Messages go only to versions already in effect: none to the 2099 version of 2002, and
        // 2009 has no before version.
        assertEquals(list("2001|6001|" + after[0].getLong("id") + "|true|0", "2009|null|" + after[2].getLong("id") + "|true|0"),
                rows("hbpm_position_msgdetail", "bo.id", "beforeversion.id", "afterversion.id", "isstandardpos", "sendstate"));
    }

    @Test
    void hisModelServiceCreatesRevisesAndDeletesVersions() {
        IPositionHisModelService his = IPositionHisModelService.getInstance();
        // a position without boid becomes its own business object; the current records are not returned
        DynamicObject created = newPosition(1009L, "2025-01-01", false);
        // The returned versions follow the input order and none of them is current.
        DynamicObject[] versions = his.batchChange(new DynamicObject[]{created, bos("2025-01-01", 1001L)[0]});
        assertEquals(Arrays.asList("1009|false", "1001|false"), Arrays.stream(versions)
                .map(v -> v.getLong("boid") + "|" + v.getBoolean("iscurrentversion")).collect(Collectors.toList()));
        // The boid of the new version does not flow back into the record passed in, which still
        // reads 0.
        assertEquals(0L, created.getLong("boid"));
        // The new current record 1009 points at its version through sourcevid.
        assertEquals(versions[0].getLong("id"), POS.loadOne(1009L).getLong("sourcevid"));

        // Revising also moves the current record's sourcevid to the revised version.
        DynamicObject revised = his.revisePositionVersion(bos("2025-06-01", 1002L)[0]);
        assertEquals(revised.getLong("id"), POS.loadOne(1002L).getLong("sourcevid"));

        // revising the version in effect (5004, not the past 5003) revises the current record too
        DynamicObject version = POS.loadOne(5003L), inEffect = POS.loadOne(5004L);
        version.set("name", "出纳员");
        inEffect.set("name", "出纳主管");
        his.reviseVersion(new DynamicObject[]{version, inEffect});
        // The past version 5003 is changed on its own.
        assertEquals("出纳员", POS.loadOne(5003L).getString("name"));
        DynamicObject current = POS.loadOne(1003L);
        assertEquals("出纳主管|5004|true", current.getString("name") + "|" + current.getLong("sourcevid") + "|" + current.getBoolean("iscurrentversion"));

        Object snapshot = Store.snapshot();
        // Null and empty id sets delete nothing.
        his.deleteBo("hbpm_positionhr", null);
        his.deleteBo("hbpm_positionhr", Collections.emptySet());
        assertEquals(Collections.emptyList(), Store.changesSince(snapshot));
        // Deleting a position removes every record with that boid; distinct() shows which
        // positions are left.
        his.deleteBo("hbpm_positionhr", new HashSet<>(Arrays.asList(1001L, 1003L)));
        assertEquals(list(1002, 1009, 2001, 2002), rows("hbpm_positionhr", "boid").stream().distinct().collect(Collectors.toList()));
    }
}
