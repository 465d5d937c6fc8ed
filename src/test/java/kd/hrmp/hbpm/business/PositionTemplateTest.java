/*
 * Runs position template behaviour against data loaded before every test. It covers pushing saved
 * template changes into position versions and change messages, the templates that apply to an
 * organization, whether the template dialog may open for an admin org, and reads of templates,
 * template fields and template types. The sync tests follow a fixed order: before() snapshots the
 * templates, changedTemplates() edits and saves them, and then the snapshot and the saved array go
 * to PositionTplChangeSyncPosService.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import kd.hrmp.hbpm.business.domain.position.service.IPositionTplApplicationScopeService;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplApplicationScopeServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplChangeSyncPosService;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionTplValidateServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionTplFieldRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionTplRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionTplTypeRepository;
import kd.hrmp.hbpm.business.utils.PositionTplFieldUtils;
import standin.DataLoader;
import standin.Days;
import standin.Store;

/** Position templates. */
class PositionTemplateTest {
    /**
     * One repository instance, shared by all tests, both writes template edits and reads them
     * back.
     */
    private static final PositionTplRepository TPL = PositionTplRepository.getInstance();

    /**
     * Runs before every test, so each one starts from /positiontemplate.json, current user id 1 on
     * this thread's RequestContext, and a cleared IBosPositionService.
     */
    @BeforeEach
    void load() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/positiontemplate.json"));
        RequestContext.get().setCurrUserId(1L);
        IBosPositionService.getInstance().clear();
    }

    /**
     * Selects the versions of one boid whose iscurrentversion is false. The row whose id equals
     * the boid is read apart with Store.find.
     */
    static List<DynamicObject> versions(long boid) {
        return Store.select("hbpm_positionhr", new QFilter[]{new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", false)});
    }

    /**
     * Collecting into a Set drops duplicates and order. A check such as set(1020L) proves only
     * that every row holds that value, not how many rows there are.
     */
    static Set<Long> ids(Collection<DynamicObject> rows, String key) {
        return rows.stream().map(r -> r.getLong(key)).collect(Collectors.toSet());
    }

    static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** Saved templates: 500 (BU 100, parameter on) changes syncable, editable and other fields; 700 only non-syncable ones. */
    static DynamicObject[] changedTemplates() {
        // Template 700 gets a null posorientation and the others get O2. All four get posduty D2,
        // name "new" and a null positiontype, and the saved objects themselves are returned.
        DynamicObject[] tpls = TPL.queryByIds(Arrays.asList(500L, 600L, 700L, 800L));
        for (DynamicObject t : tpls) {
            t.set("posorientation", t.getLong("id") == 700L ? null : "O2");
            t.set("posduty", "D2");
            t.set("name", "new");
            t.set("positiontype", null);
        }
        TPL.update(tpls);
        return tpls;
    }

    /**
     * The map is keyed by template id and is the prior state the sync service compares against, so
     * it is built before changedTemplates saves.
     */
    static Map<Long, DynamicObject> before(Long... ids) {
        Map<Long, DynamicObject> map = new HashMap<>();
        for (DynamicObject t : TPL.queryByIds(Arrays.asList(ids))) {
            map.put(t.getLong("id"), t);
        }
        return map;
    }

    @Test
    void templateChangeReachesPositionsWhereParameterIsOn() {
        // Template 800 is changed and passed on, but it has no entry in the prior-state map.
        Map<Long, DynamicObject> old = before(500L, 600L, 700L);
        new PositionTplChangeSyncPosService(old).syncUpdatePosition(changedTemplates());
        Date today = Days.today();
        Map<Long, Long> newVersion = new HashMap<>();
        for (long boid : new long[]{1001L, 1003L}) {
            // 1003 also has a version to be effective in 2099, changed apart from the one in effect
            List<DynamicObject> vs = versions(boid);
            // Position 1001 ends with 2 non-current versions and 1003 with 4.
            assertEquals(boid == 1001L ? 2 : 4, vs.size());
            // The new version is the one whose bsed is today; get() fails the test when there is
            // none.
            DynamicObject v = vs.stream().filter(x -> today.equals(x.getDate("bsed"))).findFirst().get();
            // The version in effect before has id boid + 4000 (5001 for 1001) and must now end the
            // day before today.
            assertEquals(Days.plusDays(today, -1), Store.find("hbpm_positionhr", boid + 4000).getDate("bsled"));
            // Only posorientation takes the template's O2. The name stays "P" + (boid - 1000)
            // ("P1", "P3") rather than "new", and posduty is PD or null, never D2.
            assertEquals("O2", v.getString("posorientation"));
            assertEquals("S1", v.getString("posstandard"));
            assertEquals(1L, v.getLong("lowjobgrade"));
            assertEquals(2L, v.getLong("highjobgrade"));
            assertEquals(boid == 1001L ? "PD" : null, v.getString("posduty"));
            assertEquals(boid == 1001L ? 2L : 0L, v.getLong("positiontype"));
            assertEquals("P" + (boid - 1000), v.getString("name"));
            // The current row must point at the new version through sourcevid.
            assertEquals(v.getLong("id"), Store.find("hbpm_positionhr", boid).getLong("sourcevid"));
            newVersion.put(boid, v.getLong("id"));
        }
        // Position 1002 gets exactly one non-current O2 version, with datastatus "0". Positions
        // 1005 and 1006 keep one version each, and 1006 keeps positiontype 1.
        List<DynamicObject> future = versions(1002L).stream().filter(v -> "O2".equals(v.getString("posorientation"))).collect(Collectors.toList());
        assertEquals(1, future.size());
        assertEquals("0", future.get(0).getString("datastatus"));
        assertEquals(1, versions(1005L).size());
        assertEquals(1, versions(1006L).size());
        assertEquals(1L, versions(1006L).get(0).getLong("positiontype"));

        List<DynamicObject> msgs = Store.select("hbpm_position_msgdetail", null);
        // There is one message detail per synced position; each links the superseded version boid
        // + 4000 to the new version recorded in the loop, with type, operate and scene all 1020.
        assertEquals(2, msgs.size());
        for (DynamicObject m : msgs) {
            long bo = m.getLong("bo");
            assertEquals(bo + 4000, m.getLong("beforeversion"));
            assertEquals((long) newVersion.get(bo), m.getLong("afterversion"));
            assertEquals(1020L, m.getLong("changetype"));
            assertEquals(1020L, m.getLong("changeoperate"));
            assertEquals(1020L, m.getLong("changescene"));
        }
        assertEquals(set(1020L), ids(Store.select("hbpm_chgrecordevt", null), "changescene"));
    }

    @Test
    void skipsAddSceneAndTemplatesWithoutPriorState() {
        // An empty prior-state map syncs nothing. In the second call, before(600, 700) runs after
        // the first changedTemplates has saved, so its snapshot already holds the values being set
        // again.
        new PositionTplChangeSyncPosService(new HashMap<>()).syncUpdatePosition(changedTemplates());
        new PositionTplChangeSyncPosService(before(600L, 700L)).syncUpdatePosition(changedTemplates());
        // After both calls, 13 hbpm_positionhr rows and no message detail are expected.
        assertEquals(13, Store.select("hbpm_positionhr", null).size());
        assertTrue(Store.select("hbpm_position_msgdetail", null).isEmpty());
    }

    @Test
    void applicableTemplatesMinusExceptions() {
        IPositionTplApplicationScopeService s = new PositionTplApplicationScopeServiceImpl();
        // Org 10 gets template 500, 11 gets 600, 13 gets 500 then 700, and 12 and 20 get none; the
        // lists are compared in order.
        assertEquals(Arrays.asList(500L), s.queryApplicationScope(10L, "01"));
        assertEquals(Arrays.asList(600L), s.queryApplicationScope(11L, "01.02"));
        assertEquals(Collections.emptyList(), s.queryApplicationScope(12L, "01.02.03"));
        assertEquals(Arrays.asList(500L, 700L), s.queryApplicationScope(13L, "01.03"));
        assertEquals(Collections.emptyList(), s.queryApplicationScope(20L, "02.01"));
        // contansApplicationScope agrees with those lists: 700 applies to org 13, and 500 does not
        // apply to org 11.
        assertTrue(s.contansApplicationScope(700L, 13L, "01.03"));
        assertFalse(s.contansApplicationScope(500L, 11L, "01.02"));
        // For org 10 the result holds ids 10 to 13, with 10 itself last, at index 3. For org 12 it
        // holds only 12.
        List<Long> sub = s.getSubOrgId(10L);
        assertEquals(set(10L, 11L, 12L, 13L), new HashSet<>(sub));
        assertEquals(10L, (long) sub.get(3));
        assertEquals(Arrays.asList(12L), s.getSubOrgId(12L));
    }

    /**
     * Each call builds a new validator and tests its predicate against the caller's map, which the
     * predicate may write into; later calls in the same test see those values.
     */
    static boolean open(long adminorg, Map<String, Object> cache) {
        return new PositionTplValidateServiceImpl().openDialogOrPositionBill(adminorg).test(cache);
    }

    @Test
    void orgRangeMinusExceptionRange() {
        Map<String, Object> cache = new HashMap<>();
        // Orgs 10 and 13 may open and 11 and 12 may not. The first call leaves radiogroupfield "2"
        // in the cache.
        assertTrue(open(10L, cache));
        assertEquals("2", cache.get("radiogroupfield"));
        assertTrue(open(13L, cache));
        assertFalse(open(11L, cache));
        assertFalse(open(12L, cache));
    }

    @Test
    void parameterBranches() {
        Map<String, Object> cache = new HashMap<>();
        // Org 30 is refused and records openpositiontpl false. After the clear, org 99 is refused
        // without writing anything.
        assertTrue(open(20L, cache));
        assertFalse(open(30L, cache));
        assertEquals(false, cache.get("openpositiontpl"));
        cache.clear();
        assertFalse(open(99L, cache));
        assertTrue(cache.isEmpty());
        // mode "2" with no org range configured opens nothing
        DynamicObject mode = Store.select("bos_appparam", new QFilter[]{new QFilter("org", "=", 200L),
                new QFilter("param", "=", "radiogroupfield")}).get(0);
        // The saved change to org 200's radiogroupfield row turns org 20 from open to refused;
        // get(0) fails the test if the row is absent.
        mode.set("value", "2");
        Store.save(mode);
        assertFalse(open(20L, cache));
    }

    @Test
    void templateReads() {
        List<Long> all = Arrays.asList(500L, 600L, 700L, 800L);
        assertEquals("T600", TPL.queryPositionTplNameById(Arrays.asList(600L))[0].getString("name"));
        // Although only posduty and org are requested, the row still carries number T500.
        DynamicObject f = TPL.queryPositionTplPosFieldById(Arrays.asList(500L), new HashSet<>(Arrays.asList("posduty", "org")))[0];
        assertEquals("D1", f.getString("posduty"));
        assertEquals("T500", f.getString("number"));
        // Of the four templates, 500 and 600 come from queryPositionTplByIds and 700 from
        // queryDisablePositionTplByIds, which takes an Object array; 800 is in neither.
        assertEquals(set(500L, 600L), ids(Arrays.asList(TPL.queryPositionTplByIds(all)), "id"));
        assertEquals(set(700L), ids(Arrays.asList(TPL.queryDisablePositionTplByIds(all.toArray())), "id"));
        assertEquals(set(500L, 700L, 800L), ids(Arrays.asList(TPL.queryPositionTplOrgId(100L)), "id"));
        assertEquals(200L, TPL.queryBUByIds(Arrays.asList(600L))[0].getLong("org.id"));
        DynamicObject t = TPL.queryByIds(Arrays.asList(500L))[0];
        // Template 500 has two fieldrange entry rows. The update must write D9 through to the
        // stored hbpm_positiontpl row.
        assertEquals(2, t.getDynamicObjectCollection("fieldrange").size());
        t.set("posduty", "D9");
        TPL.update(new DynamicObject[]{t});
        assertEquals("D9", Store.find("hbpm_positiontpl", 500L).getString("posduty"));
    }

    @Test
    void fieldsAndTypes() {
        PositionTplFieldRepository r = PositionTplFieldRepository.getInstance();
        Set<String> tplFields = new HashSet<>(Arrays.asList("posorientation", "posduty", "posstandard", "positiontype", "jobgraderange"));
        assertEquals(tplFields, new HashSet<>(r.queryAllNumberListNew()));
        tplFields.add("ablemodifyfield");
        assertEquals(tplFields, r.queryAllNumber());
        // queryAllNumberList is checked by size, so duplicates would count toward the six.
        assertEquals(6, r.queryAllNumberList().size());
        // A numeric and a string modifyfieldrange, an entry without the key, and 5 together yield
        // exactly posduty and positiontype. An empty string yields an empty set.
        assertEquals(new HashSet<>(Arrays.asList("posduty", "positiontype")),
                PositionTplFieldUtils.buildCanEditFieldsByParamString("[{\"modifyfieldrange\":2},{\"modifyfieldrange\":\"4\"},{},{\"modifyfieldrange\":5}]"));
        assertTrue(PositionTplFieldUtils.buildCanEditFieldsByParamString("").isEmpty());

        PositionTplTypeRepository types = PositionTplTypeRepository.getInstance();
        List<Long> order = new ArrayList<>();
        // try-with-resources closes each DataSet. The ids come back 2, 1, 3, so ordering by number
        // differs from ordering by id.
        try (DataSet ds = types.queryAllIdNameByNumberAsc()) {
            for (Row row : ds) {
                order.add(row.getLong("id"));
            }
        }
        assertEquals(Arrays.asList(2L, 1L, 3L), order);
        try (DataSet ds = types.queryOneIndexByIndexDesc()) {
            Iterator<Row> it = ds.iterator();
            assertEquals(9L, (long) it.next().getLong("index"));
            assertFalse(it.hasNext());
        }
        assertEquals(3, types.getAllDyn("id,name").length);
    }
}
