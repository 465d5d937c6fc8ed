/*
 * Checks supporting helpers against positiontemplate.json, reloaded before each test with current
 * user 1. The helpers cover the position sort rule and index assignment, business-unit parameters,
 * permitted orgs and the filters built from them, and whether people hold a position. Filters are
 * checked by running them through Store with select(), which also limits results to ids below 5000
 * and returns an unordered set of ids. Each helper is called directly, and the tests do not depend
 * on each other.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.position.models.PositionSortRuleDto;
import kd.hrmp.hbpm.business.infrastructure.client.perm.PermHelper;
import kd.hrmp.hbpm.business.infrastructure.client.perm.PositionPermissionUtil;
import kd.hrmp.hbpm.business.infrastructure.client.person.HrpiMServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionSortUtils;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;
import standin.DataLoader;
import standin.Store;

/** Sort index, parameters, permissions, people on post. */
class PositionTemplateSupportTest {
    /**
     * Permission item id, passed to the permission calls that take an explicit item.
     */
    private static final String PERM = "47150e89000000ac";

    @BeforeEach
    void load() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/positiontemplate.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    static Set<Long> select(String entity, QFilter filter) {
        // Both filters apply together, so only records below id 5000 that the tested filter
        // matches are counted.
        return Store.select(entity, new QFilter[]{filter, new QFilter("id", "<", 5000L)}).stream()
                .map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void sortRuleAndIndexes() {
        PositionSortRuleDto rule = PositionSortUtils.getPositionSortRuleDto();
        assertEquals(10, rule.getInitialValue());
        assertEquals(10, rule.getStepLength());
        assertEquals("index asc,number desc", rule.getSortFields());
        // Gives 50 for 10 and 99999 for 20, while 30 gets the rule's initial value 10.
        assertEquals(50, PositionSortUtils.getPositionIndex(10L));
        assertEquals(99999, PositionSortUtils.getPositionIndex(20L));
        assertEquals(10, PositionSortUtils.getPositionIndex(30L));
    }

    @Test
    void needUpdatePositions() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionhr");
        List<DynamicObject> save = PositionSortUtils.getNeedUpdatePositionToMap(
                new DynamicObject[]{helper.loadOne(1003L), helper.loadOne(1001L)});
        // Two positions are passed in, but three records come back, because another position whose
        // index collides is included too.
        assertEquals(3, save.size());
        Map<String, Integer> index = new HashMap<>();
        for (DynamicObject p : save) {
            index.put(p.getString("number"), p.getInt("index"));
        }
        assertEquals(20, (int) index.get("P1"));
        assertEquals(10, (int) index.get("P3"));
        // another position on an index just given moves up by one; P7's index was never set (reads 0)
        assertEquals(11, (int) index.get("P6"));
        // The first record returned has id 0 and no template.
        assertEquals(0L, save.get(0).getLong("id"));
        assertNull(save.get(0).get("positiontpl"));
        // The store is not written: record 1006 still reads index 10.
        assertEquals(10, Store.find("hbpm_positionhr", 1006L).getInt("index"));
        assertTrue(PositionSortUtils.getNeedUpdatePositionToMap(new DynamicObject[0]).isEmpty());
    }

    @Test
    void parametersPerBusinessUnit() {
        // An unknown business unit (999) reads FALSE, not null.
        Map<Long, Boolean> must = SystemParamHelper.getBatchPosMustRelateJobParameter(Arrays.asList(100L, 200L, 300L, 999L));
        assertEquals(Boolean.TRUE, must.get(100L));
        assertEquals(Boolean.TRUE, must.get(200L));
        assertEquals(Boolean.FALSE, must.get(300L));
        assertEquals(Boolean.FALSE, must.get(999L));
        Map<Long, Boolean> dis = SystemParamHelper.getBatchOrgDisablePosParameter(Arrays.asList(100L, 300L));
        assertEquals(Boolean.FALSE, dis.get(100L));
        assertEquals(Boolean.TRUE, dis.get(300L));
        assertTrue(SystemParamHelper.getPosMustRelateJobParameter(100L));
        assertFalse(SystemParamHelper.getPosMustRelateJobParameter(300L));
        // Single parameters come back as stored strings, here "1".
        assertEquals("1", SystemParamHelper.getParameter("radiogroupfield", 200L));
        // The batch result is keyed by the business unit id written as a String.
        assertEquals(Boolean.TRUE, SystemParamHelper.getBatchParameter(Arrays.asList(100L)).get("100").get("openpositiontpl"));
    }

    @Test
    void permittedOrgsAndTheirFilter() {
        // User 1 has no all-org permission and is limited to org 100.
        HasPermOrgResult perm = PermHelper.getHRPermOrg("hbpm_positionhr");
        assertFalse(perm.hasAllOrgPerm());
        assertEquals(Arrays.asList(100L), perm.getHasPermOrgs());
        assertEquals(set(1001L, 1002L, 1003L, 1004L, 1006L, 1007L),
                select("hbpm_positionhr", PermHelper.getBaseDataFilter("hbpm_positionhr", perm.getHasPermOrgs())));
        assertEquals(Arrays.asList(200L), PermHelper.getHRPermOrg("homs", "hbpm_positiontpl").getHasPermOrgs());
        // User 2 with the explicit permission item has permission on all orgs.
        assertTrue(PermHelper.getHRPermOrg(2L, "homs", "hbpm_positionhr", PERM).hasAllOrgPerm());
        assertEquals(Arrays.asList(100L), PositionPermissionUtil.getPosHasPermOrg().getHasPermOrgs());
        assertEquals(Arrays.asList(200L), PositionPermissionUtil.getHasPermAdminOrg(1L, "21", "homs", "hbpm_positiontpl", PERM).getHasPermOrgs());
        assertEquals(Arrays.asList(10L, 13L), PositionPermissionUtil.getHasPermAdminOrg(1L, "homs").getHasPermOrgs());
        // The data rule of user 1 matches admin org 11, and user 2 has no rule (null).
        assertEquals(set(11L), select("haos_adminorgdetail", PositionPermissionUtil.getDataRuleForBdProp(1L)));
        assertNull(PositionPermissionUtil.getDataRuleForBdProp(2L));
    }

    @Test
    void filterPerEntityKind() {
        // The filter is built per entity kind, so the same org ids match different fields in each
        // entity.
        assertEquals(set(20L), select("haos_adminorgdetail", PermHelper.getBaseDataFilter("haos_adminorgdetail", Arrays.asList(200L))));
        assertEquals(set(100L, 300L), select("bos_org", PermHelper.getBaseDataFilter("bos_org", Arrays.asList(100L, 300L))));
        assertEquals(set(1L), select("hbpm_positiontype", PermHelper.getBaseDataFilter("hbpm_positiontype", Arrays.asList(100L))));
        assertEquals(set(1L, 2L), select("hbpm_positiontype", PermHelper.getBaseDataFilter("hbpm_positiontype", Arrays.asList(100L, 200L))));
        // An empty org list matches nothing.
        assertEquals(set(), select("bos_org", PermHelper.getBaseDataFilter("bos_org", new ArrayList<>())));
    }

    @Test
    void positionsWithSomeoneOnPost() {
        // Only 1001 and 1002 have someone on post; empty input gives an empty set.
        assertEquals(set(1001L, 1002L), HrpiMServiceHelper.queryExistUserPosition(Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L, 1006L)));
        assertTrue(HrpiMServiceHelper.queryExistUserPosition(new ArrayList<>()).isEmpty());
    }
}
