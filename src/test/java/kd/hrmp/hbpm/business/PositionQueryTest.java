/*
 * Checks the read-only position queries of the position and job services against the records in
 * positionquery.json, which load() reloads before every test while running as user 1. Each test
 * calls one group of query methods with fixed ids and dates. It reduces the returned
 * DynamicObjects to sorted id lists through ids(), so order never matters unless a test checks it.
 * It also checks the error response for empty or invalid arguments through rejected(). The helpers
 * are static and stateless, and the only state shared between the calls of a test is the loaded
 * data.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hbpm.business.application.service.IPositionJobServiceApplication;
import kd.hrmp.hbpm.business.application.service.IPositionMServiceApplication;
import kd.hrmp.hbpm.business.application.service.impl.PositionJobServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.service.impl.PositionMServiceApplicationImpl;
import standin.DataLoader;

@SuppressWarnings("unchecked")
class PositionQueryTest {
    /**
     * Service under test; JUnit 5 creates a new test instance for each test method by default, so
     * each test gets its own instance.
     */
    IPositionMServiceApplication svc = new PositionMServiceApplicationImpl();

    @BeforeEach
    void load() throws Exception {
        // Reloading before every test gives each test the same records, whatever an earlier test
        // did.
        DataLoader.load(getClass().getResourceAsStream("/positionquery.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    static Date d(String s) {
        // Parses "yyyy-MM-dd" through java.sql.Date.valueOf, giving local midnight, so
        // d("2022-06-01") equals a date the service stores for that day; a badly formed string
        // throws IllegalArgumentException.
        return new Date(java.sql.Date.valueOf(s).getTime());
    }

    static List<Long> L(long... v) {
        // Boxes the values into a List<Long> so it compares equal to the lists built by ids(); L()
        // gives an empty list.
        return Arrays.stream(v).boxed().collect(Collectors.toList());
    }

    static List<Long> ids(Object list, String field) {
        // Casts each element to DynamicObject, reads the field (a dotted path such as "parent.id"
        // works too) and sorts ascending, so results compare without regard to their order; a null
        // list throws NullPointerException.
        return ((Collection<?>) list).stream().map(o -> ((DynamicObject) o).getLong(field)).sorted().collect(Collectors.toList());
    }

    static List<Long> ids(Object list) {
        return ids(list, "id");
    }

    static void rejected(HrApiResponse<?> r, String msg) {
        // A rejection must carry code "201", report not successful and have a message beginning
        // with msg; the full message is shown if the prefix check fails.
        assertEquals("201", r.getCode());
        assertFalse(r.isSuccess());
        assertTrue(r.getErrorMessage().startsWith(msg), r.getErrorMessage());
    }

    static Map<String, Long> req(long org, long pos) {
        // One request entry, in the form validPositionAndOrg reads, with the keys orgId and
        // positionId.
        Map<String, Long> m = new HashMap<>();
        m.put("orgId", org);
        m.put("positionId", pos);
        return m;
    }

    @Test
    void validPositionAndOrg() {
        // Nine pairs mixing matching and mismatched orgs, an unknown org (99) and an unknown
        // position (9999); the answer has one entry per pair, in request order.
        HrApiResponse<List<Map<String, Object>>> r = svc.validPositionAndOrg(Arrays.asList(req(10, 1001), req(20, 1001),
                req(30, 1004), req(40, 1004), req(10, 1005), req(40, 1005), req(99, 1001), req(10, 9999), req(50, 1004)));
        assertEquals("200", r.getCode());
        assertEquals(Arrays.asList("true:", "false:position and org do not match", "true:", "false:position and org do not match",
                "false:position and org do not match", "true:", "false:org does not exist", "false:positiondoes not exist",
                "false:position and org do not match"),
                r.getData().stream().map(m -> m.get("valid") + ":" + m.get("errorMsg")).collect(Collectors.toList()));
        // The position id comes back as a String, not a Long.
        assertEquals("1004", r.getData().get(2).get("positionId"));
        rejected(svc.validPositionAndOrg(new ArrayList<>()), "idList is empty");
    }

    @Test
    void queryStandardPositionByOrg() {
        // Orgs are asked in the order 30, 40, 10 and answered in that same order; org 10 has no
        // standard position, so its exist flag is false.
        List<Map<String, Object>> r = svc.queryStandardPositionByOrg(L(30, 40, 10), "number", false).getData();
        assertEquals(Arrays.asList(30L, 40L, 10L), r.stream().map(m -> m.get("orgId")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(true, true, false), r.stream().map(m -> m.get("exist")).collect(Collectors.toList()));
        assertEquals(L(1004), ids(r.get(0).get("standardPositions")));
        assertEquals(L(1005), ids(r.get(1).get("standardPositions")));
        // With the third argument true, org 30 also returns 5041 besides 1004.
        assertEquals(L(1004, 5041), ids(svc.queryStandardPositionByOrg(L(30), "number", true).getData().get(0).get("standardPositions")));
        rejected(svc.queryStandardPositionByOrg(new ArrayList<>(), "number", false), "idList is empty");
    }

    @Test
    void queryPositionHisVersionAndByNumber() {
        // Versions are grouped by position id; 1004 has none in the range, so it has no key at all
        // rather than an empty list.
        Map<Long, List<DynamicObject>> r = svc.queryPositionHisVersion(L(1001, 1003, 1004), d("2022-06-01"), d("2023-01-15"), "number").getData();
        assertEquals(new HashSet<>(L(1001, 1003)), r.keySet());
        assertEquals(L(5011, 5012), ids(r.get(1001L)));
        assertEquals(L(5031), ids(r.get(1003L)));
        rejected(svc.queryPositionHisVersion(L(1001), d("2023-01-15"), d("2022-06-01"), "number"), "startDate must bu less than endDate");
        // One version per number at the date: P001 gives 5011 and P003 gives 5031, each carrying
        // its own firstbsed.
        List<DynamicObject> n = svc.queryPositionHisByNumber(Arrays.asList("P001", "P003"), d("2022-06-01"), "name").getData();
        assertEquals(L(5011, 5031), ids(n));
        assertEquals(Arrays.asList(d("2021-01-01"), d("2022-01-01")), n.stream().sorted(Comparator.comparing(o -> o.getLong("id")))
                .map(o -> o.getDate("firstbsed")).collect(Collectors.toList()));
        // A number with no version at the date makes the call fail instead of returning an empty
        // list.
        rejected(svc.queryPositionHisByNumber(Arrays.asList("P004"), d("2022-06-01"), "name"), "No data found.");
    }

    @Test
    void queryPositionHisAtDate() {
        // Unknown ids are reported separately under notexistIds, and the versions in effect go
        // under hisdata.
        Map<String, Object> r = svc.queryPositionHis(L(1002, 1003, 9999), d("2022-06-01"), "name").getData();
        assertEquals(L(9999), r.get("notexistIds"));
        // Sorted by id in a copy, so that index 0 is 5021 and index 1 is 5031 in the checks that
        // follow.
        List<DynamicObject> his = new ArrayList<>((List<DynamicObject>) r.get("hisdata"));
        his.sort(Comparator.comparing(o -> o.getLong("id")));
        assertEquals(L(5021, 5031), ids(his));
        assertEquals(L(5011, 5021), ids(his, "parent.id"));
        assertEquals(L(21, 30), ids(his, "adminorg.id"));
        // The entry rows of each version list the target positions; 5031 has two rows with
        // different reporting types, 1010 and 1020.
        assertEquals(L(1001), ids(his.get(0).get("entryentity"), "targetpos.id"));
        assertEquals(L(1001, 1002), ids(his.get(1).get("entryentity"), "targetpos.id"));
        assertEquals(L(1010, 1020), ids(his.get(1).get("entryentity"), "reporttype.id"));
        // Each position is asked at its own set of dates; 1001 is asked at two dates that fall in
        // different versions.
        Map<Long, Set<Date>> q = new HashMap<>();
        q.put(1001L, new HashSet<>(Arrays.asList(d("2022-06-01"), d("2023-06-01"))));
        q.put(1004L, Collections.singleton(d("2022-06-01")));
        q.put(9999L, Collections.singleton(d("2022-06-01")));
        Map<String, Object> m = svc.queryPositionHis(q, "name").getData();
        // Here notexistIds is a Set; 1004 exists but has no version at its date, so it is neither
        // listed nor keyed in hisdata.
        assertEquals(Collections.singleton(9999L), m.get("notexistIds"));
        Map<Long, Map<String, DynamicObject>> byDate = (Map<Long, Map<String, DynamicObject>>) m.get("hisdata");
        assertEquals(Collections.singleton(1001L), byDate.keySet());
        // Inner keys are the asked dates written as "yyyy-MM-dd", each mapped to the version in
        // effect on that day.
        assertEquals(5011L, byDate.get(1001L).get("2022-06-01").getLong("id"));
        assertEquals(5012L, byDate.get(1001L).get("2023-06-01").getLong("id"));
        rejected(svc.queryPositionHis(new HashMap<>(), "name"), "param map is empty");
    }

    @Test
    void queryPositionAndByIds() {
        // 5011 is a version id, not a position id, so queryPosition leaves it out, while
        // queryPositionByIds below returns it as well.
        List<DynamicObject> r = svc.queryPosition(L(1001, 1003, 5011), "number").getData();
        assertEquals(L(1001, 1003), ids(r));
        DynamicObject p3 = r.stream().filter(o -> o.getLong("id") == 1003L).findFirst().get();
        assertEquals(L(1001, 1002), ids(p3.get("entryentity"), "targetpos.id"));
        assertEquals(L(1001, 5011), ids(svc.queryPositionByIds(L(1001, 5011), "number").getData()));
        rejected(svc.queryPosition(new ArrayList<>(), "number"), "idList is empty");
    }

    @Test
    void queryPositionsOfOrgs() {
        assertEquals(L(1001, 1002), ids(svc.queryPositionByOrgIds(L(10, 20), "number").getData()));
        // Only 1001 is a leader position among the positions of orgs 10 and 20.
        assertEquals(L(1001), ids(svc.queryOrgLeaderPosition(L(10, 20), "number").getData()));
        assertEquals(L(5011), ids(svc.queryOrgLeaderPositionHis(L(10, 20), d("2022-06-01"), "number").getData()));
        // A null date is accepted and gives version 5012, where 2022-06-01 gives 5011.
        assertEquals(L(5012), ids(svc.queryOrgLeaderPositionHis(L(10, 20), null, "number").getData()));
        rejected(svc.queryOrgLeaderPosition(new ArrayList<>(), "number"), "idList is empty");
    }

    /**
     * Copies the inner map of one position so the response is not changed, then turns both
     * collections into sorted id lists and keeps the other entries, such as job and
     * jobgradescmnumber, as they are.
     */
    static Map<String, Object> range(Map<String, Object> data, String key) {
        Map<String, Object> m = new HashMap<>((Map<String, Object>) data.get(key));
        m.put("jobGradeData", ids(m.get("jobGradeData")));
        m.put("jobLevelData", ids(m.get("jobLevelData")));
        return m;
    }

    @Test
    void queryJobLevelGradeRanges() {
        Map<String, Object> r = svc.queryJobLevelGradeRangeAndScmOfPositionVersion(L(1001, 1002, 1003), d("2022-06-01")).getData();
        // Results are keyed by the position id written as a String.
        assertEquals(new HashSet<>(Arrays.asList("1001", "1002", "1003")), r.keySet());
        Map<String, Object> p1 = range(r, "1001");
        assertEquals(L(811, 812), p1.get("jobGradeData"));
        assertEquals(L(911), p1.get("jobLevelData"));
        assertEquals(7001L, p1.get("job"));
        assertEquals("GS1", p1.get("jobgradescmnumber"));
        assertEquals(L(811, 812, 813, 814), range(r, "1002").get("jobGradeData"));
        // 1002 has grades but no job levels, so its level list is empty.
        assertEquals(L(), range(r, "1002").get("jobLevelData"));
        assertEquals(L(811, 812), range(r, "1003").get("jobGradeData"));
        // This variant takes version ids (5012) and position ids (1002) alike, and keys each
        // result by the id it was given.
        Map<String, Object> b = svc.queryJobLevelGradeRangeAndScmByPositionIds(L(5012, 1002)).getData();
        assertEquals(L(812, 813, 814), range(b, "5012").get("jobGradeData"));
        assertEquals(L(912, 913), range(b, "5012").get("jobLevelData"), "a low bound alone keeps it and above");
        assertEquals(L(811, 812, 813, 814), range(b, "1002").get("jobGradeData"));
        rejected(svc.queryJobLevelGradeRangeAndScmOfPositionVersion(L(1001), d("2999-01-01")), "date cannot be greater than the current time");
    }

    @Test
    void reportingHierarchy() {
        // Children are gathered through every level: 1003 hangs under 1002, so it appears for 1001
        // as well; 5011 still gets a key, with an empty list.
        Map<Long, List<DynamicObject>> c = svc.queryAllChildPositionHis(L(1001, 1002, 5011), d("2023-06-01"), "number").getData();
        assertEquals(L(1002, 1003), ids(c.get(1001L)));
        assertEquals(L(1003), ids(c.get(1002L)));
        assertEquals(L(), ids(c.get(5011L)));
        assertEquals(L(601, 602), ids(svc.queryAllParentRelations(d("2023-06-01"), L(1003), 1010L).getData()));
        // Relation 603 is valid on 2022-03-01 but no longer on 2023-06-01, so the date narrows the
        // relations returned.
        assertEquals(L(601, 602, 603), ids(svc.queryAllChildRelations(d("2022-03-01"), L(1001), 1010L).getData()));
        assertEquals(L(601, 602), ids(svc.queryAllChildRelations(d("2023-06-01"), L(1001), 1010L).getData()));
        // Reporting type 1020 selects a different set of relations for the same position and date.
        assertEquals(L(604, 605), ids(svc.queryAllChildRelations(d("2023-06-01"), L(1001), 1020L).getData()));
        rejected(svc.queryAllChildPositionHis(new ArrayList<>(), null, "number"), "idList is empty");
    }

    @Test
    void queryPositionRefJobHisInfo() {
        IPositionJobServiceApplication jobs = new PositionJobServiceApplicationImpl();
        // The job service returns plain maps keyed by position id; 9999 is unknown and gets no
        // entry.
        Map<Long, Map<String, Object>> r = jobs.queryPositionRefJobHisInfo(L(1001, 1002, 1003, 9999), d("2022-06-01"));
        assertEquals(new HashSet<>(L(1001, 1002, 1003)), r.keySet());
        Map<String, Object> p1 = r.get(1001L);
        // The id is that of the version in effect (5011), and jobinfo gives the job version id
        // (7011) with its own boid (7001).
        assertEquals(5011L, p1.get("id"));
        Map<String, Object> job = (Map<String, Object>) p1.get("jobinfo");
        assertEquals(Arrays.asList(7011L, 7001L, "J01", "Manager-old"),
                Arrays.asList(job.get("id"), job.get("boid"), job.get("number"), String.valueOf(job.get("name"))));
        assertEquals("S1", ((Map<?, ?>) p1.get("jobseq")).get("number"));
        assertEquals("G1-old", ((Map<?, ?>) p1.get("lowjobgrade")).get("name"));
        assertEquals("G2", ((Map<?, ?>) p1.get("highjobgrade")).get("name"));
        assertEquals(911L, ((Map<?, ?>) p1.get("highjoblevel")).get("boid"));
        Map<String, Object> p2 = r.get(1002L);
        assertEquals(7002L, ((Map<?, ?>) p2.get("jobinfo")).get("id"));
        assertEquals("F1", ((Map<?, ?>) p2.get("jobfamily")).get("number"));
        assertEquals("C1", ((Map<?, ?>) p2.get("jobclass")).get("number"));
        assertEquals("G3", ((Map<?, ?>) p2.get("lowjobgrade")).get("name"));
        assertNull(p2.get("lowjoblevel"));
        // 1003 has an entry but no job, so its job-related keys are null.
        assertNull(r.get(1003L).get("jobinfo"));
        assertNull(r.get(1003L).get("jobseq"));
        // 1004 has no version at that date, so the result is an empty map.
        assertTrue(jobs.queryPositionRefJobHisInfo(L(1004), d("2022-06-01")).isEmpty());
    }

    @Test
    @SuppressWarnings("rawtypes")
    void parameterChecks() {
        // 3001 ids go over the limit of 3000 named in the message, even when every id is the same.
        rejected(svc.queryPositionByIds(new ArrayList<>(Collections.nCopies(3001, 1001L)), "number"), "Query of more than 3000 pieces");
        rejected(svc.queryPositionHisVersion(L(1001), null, d("2023-01-01"), "number"), "queryPositionHisVersion() params must be not empty");
        rejected(svc.queryPositionHis(L(1001), null, "name"), "date is empty");
        rejected(svc.queryPositionHisByNumber(Arrays.asList("P001"), null, "name"), "date is empty");
        rejected(svc.queryAllChildPositionHis(L(1001), d("2999-01-01"), "number"), "date cannot be greater than the current time");
        // queryPositionHis(List, Date) has no future-date rule: a planned version is found
        Map<String, Object> future = svc.queryPositionHis(L(1001, 1007), d("2099-06-01"), "name").getData();
        assertEquals(L(5012, 5071), ids(future.get("hisdata")));
        // A raw list holding a String where ids are expected makes queryPosition throw KDException
        // rather than return an error response.
        List raw = Arrays.asList("x");
        assertThrows(KDException.class, () -> svc.queryPosition(raw, "number"));
    }
}
