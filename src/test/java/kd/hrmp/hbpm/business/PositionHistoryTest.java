/*
 * Tests saving, changing and deleting position relations, the display of stored change details,
 * revise logs and future change logs. Every test runs against a fixture reloaded before it.
 * Relations are compared as sorted "role>parent:type start..end" strings against a snapshot taken
 * right after loading, so empty or null input can be shown to change nothing. Version rows are
 * fetched by id, and future log entries are flattened to one line each for comparison.
 */
package kd.hrmp.hbpm.business;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.hrmp.hbpm.business.application.service.IPositionRelationServiceApplication;
import kd.hrmp.hbpm.business.application.service.impl.PositionMServiceApplicationImpl;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailBo;
import kd.hrmp.hbpm.business.domain.position.models.ChangeDetailEntity;
import kd.hrmp.hbpm.business.domain.position.service.IPositionFutureService;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionChangeDetailDisplayServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionFutureListDataHelper;
import kd.hrmp.hbpm.business.domain.position.service.impl.ReviseLogServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionChangeDetailRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionFutureLogEntryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReviseLogRepository;
import standin.DataLoader;
import standin.Store;

/** Relations, change-history display, revise logs, future log. */
public class PositionHistoryTest {
    final IPositionRelationServiceApplication rel = IPositionRelationServiceApplication.getInstance();
    final IPositionFutureService future = IPositionFutureService.getInstance();
    /**
     * Relations as loaded, compared after calls with empty or null input.
     */
    List<String> initial;

    @BeforeEach
    void load() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/positionhistory.json"));
        RequestContext.get().setCurrUserId(1L);
        initial = rels();
    }

    /**
     * Reads a version row by id; in the fixture, versions such as 122 and 132 belong to positions
     * 12 and 13.
     */
    static DynamicObject v(long id) {
        return Store.find("hbpm_positionhr", id);
    }

    static String day(Date d) {
        // A new formatter per call, using the default time zone; only the day part is compared.
        return new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    /** Every relation as "role>parent:type start..end", sorted. */
    static List<String> rels() {
        // Sorting makes the list independent of store order; open spans end on 2999-12-31.
        return Store.select("hbpm_positionrelation", null).stream()
                .map(r -> r.getLong("role") + ">" + r.getLong("parent") + ":" + r.getLong("reportingtype") + " "
                        + day(r.getDate("startdate")) + ".." + day(r.getDate("enddate")))
                .sorted().collect(Collectors.toList());
    }

    static List<Long> relIds() {
        // Ids are kept in store order, unsorted, so the asserted lists follow the fixture's order.
        return Store.select("hbpm_positionrelation", null).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }

    static DynamicObject log(long id) {
        return Store.find("haos_orgchgeffectlog", id);
    }

    static String entry(DynamicObject e) {
        // Example: "12 121>122 scene1010 reason501 0 future" is bo 12, versions 121 to 122, scene
        // 1010, reason 501, entry status "0", future flag set.
        return e.getLong("p_bo") + " " + e.getLong("p_entrybeforeversion") + ">" + e.getLong("p_entryafterversion") + " scene"
                + e.getLong("p_changescene") + " reason" + e.getLong("p_changereason") + " " + e.getString("p_entrydatastatus")
                + (e.getBoolean("p_isfuture") ? " future" : "");
    }

    @Test
    void savesSystemAndCooperationRelationsOfPositions() {
        // An empty list and a null must both leave the relations as loaded.
        rel.saveSysRelation(new ArrayList<>());
        rel.saveCooperationRelation(null);
        assertEquals(initial, rels());

        // Saving for versions 122 and 132 adds system rows of type 1010 and cooperation rows; the
        // expected list is the whole table, older rows included.
        rel.saveSysRelation(asList(v(122), v(132)));
        rel.saveCooperationRelation(asList(v(122), v(132)));
        assertEquals(asList(
                "11>0:1010 2022-01-01..2999-12-31", "11>13:1030 2030-01-01..2999-12-31",
                "12>11:1010 2022-01-01..2029-12-31", "12>11:1020 2020-01-01..2021-12-31",
                // 122 is to be effective: its cooperation spans run to 2999, its system span to its bsled
                "12>11:1020 2030-01-01..2999-12-31", "12>13:1010 2030-01-01..2039-12-31",
                "12>13:1020 2022-01-01..2029-12-31", "12>13:1030 2030-01-01..2999-12-31",
                "13>11:1010 2030-01-01..2034-12-31", "13>11:1020 2020-01-01..2021-12-31",
                "13>12:1020 2022-01-01..2999-12-31"), rels());
        // The system row 12>13 of type 1010 is stamped with source type 1010, init data source "1"
        // and user 1 as creator.
        DynamicObject sys = Store.select("hbpm_positionrelation", null).stream()
                .filter(r -> r.getLong("role") == 12 && r.getLong("parent") == 13 && r.getLong("reportingtype") == 1010).findFirst().get();
        assertEquals(1010L, sys.getLong("sourcetype"));
        assertEquals("1", sys.getString("initdatasource"));
        assertEquals(1L, sys.getLong("creator"));
        // the reporting hierarchy reads the relations as saved
        Map<Long, List<DynamicObject>> children = new PositionMServiceApplicationImpl().queryAllChildPositionHis(asList(13L), null, "number").getData();
        assertEquals(asList(12L), children.get(13L).stream().map(p -> p.getLong("boid")).collect(Collectors.toList()));
    }

    @Test
    void changeRedatesExistingCooperationRelationsOncePerTypeThenAddsTheEntryRows() {
        // An empty list changes nothing.
        rel.changeCooperationRelation(new ArrayList<>());
        assertEquals(initial, rels());

        // Unlike the save test, no type 1010 rows 12>13 or 13>11 appear: only cooperation
        // relations are written.
        rel.changeCooperationRelation(asList(v(122), v(132)));
        assertEquals(asList(
                "11>0:1010 2022-01-01..2999-12-31", "11>13:1030 2030-01-01..2999-12-31",
                "12>11:1010 2022-01-01..2999-12-31", "12>11:1020 2020-01-01..2021-12-31",
                "12>11:1020 2030-01-01..2999-12-31", "12>13:1020 2022-01-01..2029-12-31",
                "12>13:1030 2030-01-01..2999-12-31",
                // 13 keeps no 1020 row in its entries: its two 1020 relations give one copy, parent cleared
                "13>0:1020 2030-01-01..2034-12-31", "13>11:1020 2020-01-01..2021-12-31",
                "13>12:1020 2022-01-01..2029-12-31"), rels());
    }

    @Test
    void deletesFutureRelationsOrAllRelationsOfPositions() {
        // An empty set deletes nothing.
        rel.deleteRelationByPosition(new HashSet<>());
        assertEquals(initial, rels());

        // Passing versions 112 and 122 removes relation 804 and keeps the rest. Deleting by
        // positions 12 and 13 then leaves only 805.
        rel.deleteRelation(new DynamicObject[]{v(112), v(122)});
        assertEquals(asList(801L, 802L, 803L, 805L, 806L, 807L), relIds());
        rel.deleteRelationByPosition(new HashSet<>(asList(12L, 13L)));
        assertEquals(asList(805L), relIds());
    }

    @Test
    void showsStoredChangeDetailsWithTheTextsOfTheReferencedVersions() {
        PositionChangeDetailRepository repo = PositionChangeDetailRepository.getInstance();
        // Entry 701 resolves to its change event, which refers to version 112 as hisposition and
        // to position 11 as target.
        DynamicObject event = repo.getEventInfoByEntryId(701L);
        assertEquals(112L, event.getLong("hisposition"));
        assertEquals(11L, event.getLong("targetposition"));

        DynamicObject[] rows = repo.getDetailInfoByIds(asList(711L, 712L, 713L, 714L, 715L));
        PositionChangeDetailDisplayServiceImpl display = new PositionChangeDetailDisplayServiceImpl();
        List<String> shown = new ArrayList<>();
        // Each detail row becomes one property whose before and after display texts come from the
        // referenced versions; isleader and enable show display texts rather than raw values.
        for (ChangeDetailBo bo : display.buildChangeDetail(asList(rows))) {
            shown.add(bo.getPropKey() + ":" + bo.getBeforeValueDisplay() + ">" + bo.getAfterValueDisplay());
        }
        // 715 is a new position's row: no before version, so no before text
        assertEquals(asList("name:Chief old>Chief", "job:Clerk>Head", "isleader:否>是", "enable:待启用>可用", "name:null>Deputy"), shown);
        // An empty list gives null, not an empty list.
        assertNull(display.buildChangeDetail(new ArrayList<>()));
    }

    @Test
    void savesOneRowPerChangedPropertyAndReadsItBack() {
        Date now = new Date();
        // The log between versions 111 and 112 uses 1080 for scene, type and operation, reason 501
        // and explanation "fix"; the header's org 100 comes from none of these arguments.
        DynamicObject saved = new ReviseLogServiceImpl().saveReviseLog(
                new ChangeDetailEntity(11, v(111), v(112), 7, now, 1, 1080, 1080, 1080, 501, v(112).getDate("bsed"), "fix"));
        DynamicObject log = ReviseLogRepository.getInstance().queryById(saved.getLong("id"));
        assertEquals(11L, log.getLong("positionbo"));
        assertEquals(1L, log.getLong("creator"));
        // revisebefore and reviseafter hold the version ids 111 and 112, not field values; the
        // rows are sorted by field name for the comparison.
        List<String> rows = log.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getString("revisefieldname") + ":" + e.getLong("revisebefore") + ">" + e.getLong("reviseafter"))
                .sorted().collect(Collectors.toList());
        // bsed, bsled and modifier differ too, but are excluded
        assertEquals(asList("enable:111>112", "isleader:111>112", "job:111>112", "name:111>112"), rows);
        DynamicObject header = Store.find("hbpm_reviselog", saved.getLong("id"));
        assertEquals(asList(1080L, 1080L, 1080L, 501L, 100L), asList(header.getLong("changescene"), header.getLong("changetype"),
                header.getLong("changeoperate"), header.getLong("revisereason"), header.getLong("org")));
        assertEquals("fix", header.getString("reviseexplain"));
        // Of the ids 1 and the saved one, only the saved log exists.
        assertEquals(1, ReviseLogRepository.getInstance().queryByIds(asList(saved.getLong("id"), 1L)).length);
    }

    @Test
    void noLogOutsideScene1080WithoutAfterOrWithoutDifferences() {
        ReviseLogServiceImpl svc = new ReviseLogServiceImpl();
        // The same call as the saving test, but with 1010 in place of the third 1080, writes no
        // log.
        assertNull(svc.saveReviseLog(new ChangeDetailEntity(11, v(111), v(112), 7, new Date(), 1, 1080, 1080, 1010, 501, null, "")));
        assertNull(svc.saveReviseLog(new ChangeDetailEntity(11, v(111), null, 7, new Date(), 1, 1080, 1080, 1080, 501, null, "")));
        // moved differs from 112 only in bsed, datastatus and modifier, none of which is compared,
        // so no change is found.
        DynamicObject moved = v(112);
        moved.set("bsed", new Date());
        moved.set("datastatus", "0");
        moved.set("modifier", 2L);
        assertNull(svc.saveReviseLog(new ChangeDetailEntity(11, v(112), moved, 7, new Date(), 1, 1080, 1080, 1080, 501, null, "")));
        // None of the three calls stored a header.
        assertTrue(Store.select("hbpm_reviselog", null).isEmpty());
    }

    @Test
    void writesFutureLogsPerPositionThenMarksTheEffectedOnesDone() {
        // An empty array leaves log 901 at status "1".
        future.updatePositionLog(new DynamicObject[0]);
        assertEquals("1", log(901).getString("datastatus"));

        Map<Long, DynamicObject> before = new HashMap<>();
        before.put(12L, v(121));
        before.put(13L, v(131));
        // before maps positions 12 and 13 to their current versions 121 and 131, and the new
        // versions are 122 and 132. Only position 12 gets a new log, so three logs exist
        // afterwards.
        future.saveOrUpdatePostionLog(before, asList(v(122), v(132)));
        List<DynamicObject> logs = Store.select("haos_orgchgeffectlog", null);
        assertEquals(3, logs.size());
        // 901 already held 132: its row is rewritten, its header and future flag stay
        DynamicObjectCollection reused = log(901).getDynamicObjectCollection("position_entryentity");
        assertEquals("1", log(901).getString("datastatus"));
        assertEquals(asList("13 131>132 scene1080 reason0 1 future", "11 0>112 scene0 reason0 1"),
                asList(entry(reused.get(0)), entry(reused.get(1))));
        // The third log in store order is the new one for 12: status "0", change source "3", bsed
        // 2030-01-01 and creator 1.
        DynamicObject added = logs.get(2);
        assertEquals(asList("0", "3", "2030-01-01", "1"), asList(added.getString("datastatus"), added.getString("changesource"),
                day(added.getDate("bsed")), String.valueOf(added.getLong("creator"))));
        assertEquals(asList("12 121>122 scene1010 reason501 0 future"), added.getDynamicObjectCollection("position_entryentity")
                .stream().map(PositionHistoryTest::entry).collect(Collectors.toList()));

        // Marking version 132 as effected sets log 901 to "4" and both of its entries to "3"; log
        // 902 and the new log keep their statuses.
        future.updatePositionLog(new DynamicObject[]{v(132)});
        assertEquals("4", log(901).getString("datastatus"));
        assertEquals(asList("3", "3"), log(901).getDynamicObjectCollection("position_entryentity").stream()
                .map(e -> e.getString("p_entrydatastatus")).collect(Collectors.toList()));
        assertEquals("1", log(902).getString("datastatus"));
        assertEquals("0", log(added.getLong("id")).getString("datastatus"));
    }

    @Test
    void failedEntriesGiveEffectStatusAndFailReasonCells() {
        PositionFutureLogEntryRepository entries = PositionFutureLogEntryRepository.getInstance();
        // Failed entries are queried by after version; 132 has one.
        assertEquals(1, entries.queryFailData(asList(132L)).length);
        Map<Long, DynamicObject> fails = new HashMap<>();
        // Called with an empty list here, it returns the failed entries for both 132 and 112,
        // keyed by after version id.
        for (DynamicObject fail : entries.queryFailData(new ArrayList<>())) {
            fails.put(fail.getLong("entryafterversion.id"), fail);
        }
        List<Object> cells = new ArrayList<>();
        // For each version and column, packageData fills the cell from the fail map. 122 has no
        // failed entry, so it gets status '0' and no reason, while 132 and 112 get '2' and their
        // stored reasons. The status comes back as a Character, not a String.
        for (long row : new long[]{122, 132, 112}) {
            for (String col : new String[]{"effectstatus", "failreason"}) {
                PackageDataEvent evt = new PackageDataEvent(new ColumnDesc(col, null), v(row));
                PositionFutureListDataHelper.packageData(evt, fails);
                cells.add(evt.getFormatValue());
            }
        }
        assertEquals(asList('0', null, '2', "org disabled", '2', "no parent"), cells);
        // Of after version ids 11, 12 and 13, one entry matches, and its bo is 12.
        assertEquals(12L, entries.queryNewAddPostionByAfterVersionId(asList(11L, 12L, 13L))[0].getLong("bo.id"));
        assertEquals(1, entries.queryNewAddPostionByAfterVersionId(asList(11L, 12L, 13L)).length);
        // Both versions 122 and 132 have an entry.
        assertEquals(2, entries.queryPostionEntryByAfterVersionId(asList(122L, 132L)).length);
    }
}
