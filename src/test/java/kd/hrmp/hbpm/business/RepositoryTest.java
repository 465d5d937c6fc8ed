/*
 * Checks the position-related repositories and PositionHrDomainService against /repository.json,
 * reloaded with user id 1 before every test. It covers versions by date, sync logs and their
 * discard, positions by admin org, future logs, templates, save and read back, sub-position and
 * permission counts, reporting relations, work places and loading by id. The ids helpers sort
 * ascending, so most checks ignore the order a query returns. Where a test indexes the returned
 * array directly, it depends on the repository's own order.
 */
package kd.hrmp.hbpm.business;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Date;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionHrDomainService;
import kd.hrmp.hbpm.business.domain.position.service.repository.*;
import standin.DataLoader;

class RepositoryTest {
    private final PositionQueryRepository pos = PositionQueryRepository.getInstance();
    private final ReportingrelationQueryRepository rel = ReportingrelationQueryRepository.getInstance();

    @BeforeEach
    void load() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/repository.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Because of the sort, expected lists are written ascending and the query's own order goes
     * unchecked.
     */
    private static List<Long> ids(DynamicObject[] rows) {
        return Arrays.stream(rows).map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static List<Long> ids(Collection<DynamicObject> rows) {
        return ids(rows.toArray(new DynamicObject[0]));
    }

    private static Set<Long> set(Long... ids) {
        return new HashSet<>(asList(ids));
    }

    @Test
    void hisInfoPicksTheVersionValidOnTheDate() {
        // On 2022-06-01, positions 1001 and 1002 resolve to versions 5011 and 5021. On 2023-01-01,
        // 1001 resolves to 5012.
        DynamicObject[] rows = pos.queryPositionHisInfo(asList(1001L, 1002L), Date.valueOf("2022-06-01"));
        assertEquals(asList(5011L, 5021L), ids(rows));
        // The returned order is not assumed, so version 5011 is picked by id.
        DynamicObject v = rows[0].getLong("id") == 5011L ? rows[0] : rows[1];
        assertEquals(20L, v.getLong("adminorg"));
        assertEquals(301L, v.getLong("job"));
        // job reads as the id 301, while job.name goes through the reference.
        assertEquals("Clerk", v.getString("job.name"));
        assertEquals("Chief old", v.getString("name"));
        assertEquals(asList(5012L), ids(pos.queryPositionHisInfo(asList(1001L), Date.valueOf("2023-01-01"))));
    }

    @Test
    void latestNotSyncedLogPerPositionAndDiscardKeepsTheRest() {
        SyncPositionLogRepository logs = SyncPositionLogRepository.getRepository();
        // The map is keyed by position id: 1001's latest log carries errormsg e10 and 1002's has
        // syncstatus "1". An empty id list gives an empty map.
        Map<Long, DynamicObject> latest = logs.queryLatestNotSyncSuccessLog(asList(1001L, 1002L), "add");
        assertEquals(set(1001L, 1002L), latest.keySet());
        assertEquals("e10", latest.get(1001L).getString("errormsg"));
        assertEquals("1", latest.get(1002L).getString("syncstatus"));
        assertTrue(logs.queryLatestNotSyncSuccessLog(Collections.emptyList(), "add").isEmpty());

        // After discarding 1001's "add" logs, only 1002 remains. Two syncstatus "5" rows are
        // expected, the first for 1001 with a createtime set.
        logs.discardByPositionIds(asList(1001L), "add");
        assertEquals(set(1002L), logs.queryLatestNotSyncSuccessLog(asList(1001L, 1002L), "add").keySet());
        DynamicObject[] discarded = logs.query("position,createtime", new QFilter("syncstatus", "=", "5").toArray());
        assertEquals(2, discarded.length);
        assertEquals(1001L, discarded[0].getLong("position.id"));
        assertNotNull(discarded[0].getDate("createtime"));
    }

    @Test
    void currentPositionsOfAdminorgComeWithTheirOrg() {
        // Admin org 10 has positions 1001, 1002 and 1004. The first row's adminorg reference
        // resolves to an object named OrgA.
        DynamicObject[] rows = pos.queryPositionBoOfAdminorg(asList(10L));
        assertEquals(asList(1001L, 1002L, 1004L), ids(rows));
        assertEquals(10L, rows[0].getLong("adminorg.boid"));
        assertEquals("OrgA", rows[0].getDynamicObject("adminorg").getString("name"));
    }

    @Test
    void entryConditionsMustHoldOnTheSameEntryRow() {
        assertEquals(asList(902L), ids(PositionFutureLogRepository.getInstance().queryFutureLogs()));
    }

    @Test
    void templatesByOrganization() {
        PositionTplRepository tpl = PositionTplRepository.getInstance();
        // Org 100 owns templates 601 and 602, and template 603's BU is org 200.
        assertEquals(asList(601L, 602L), ids(tpl.queryPositionTplOrgId(100L)));
        assertEquals(200L, tpl.queryBUByIds(asList(603L))[0].getLong("org.id"));
    }

    @Test
    void savedPositionReadsBackThroughOtherRepositories() {
        // adminorg is set by id alone. The save must come before the reads, which find the row by
        // number S2 with a positive id and resolve org 10 to number A.
        DynamicObject p = pos.generateEmptyDynamicObject();
        p.set("number", "S2");
        p.set("boid", 2002L);
        p.set("iscurrentversion", true);
        p.set("isstandardpos", true);
        p.set("datastatus", "1");
        p.set("adminorg", 10L);
        pos.saveData(new DynamicObject[]{p});
        DynamicObject[] back = PositionBillQueryRepository.getInstance().queryPositionDataByNumbers(asList("S2"));
        assertEquals(1, back.length);
        assertTrue(back[0].getLong("id") > 0);
        DynamicObject std = StandardPositionRepository.getInstance().queryCurrentBoStdPositionByBoId(asList(2002L))[0];
        assertEquals("A", std.getString("adminorg.number"));
    }

    @Test
    void positionReadsByIdBoidAndNumber() {
        // 5011 matches no boid, so only 1002 comes back, with parent 1001 and admin org 10.
        DynamicObject[] byBo = PositionHrDomainService.getInstance().queryPositionByBOID(set(1002L, 5011L));
        assertEquals(asList(1002L), ids(byBo));
        assertEquals(1001L, byBo[0].getLong("parent.id"));
        assertEquals(10L, byBo[0].getLong("adminorg.id"));
        assertEquals(1001L, pos.queryPositionByNumbers(new HashSet<>(asList("P2", "P9")))[0].getLong("parent"));
        assertEquals(asList(1001L), ids(pos.queryPositionFirstBsed(asList(1001L, 5011L))));

        // java.sql.Date is imported as Date, hence the qualified java.util.Date in the map type.
        Map<Long, java.util.Date> at = new HashMap<>();
        at.put(1001L, Date.valueOf("2024-01-01"));
        at.put(1002L, Date.valueOf("2020-06-01"));
        // For 1001 at 2024-01-01 version 5012 is returned, and 1002 at 2020-06-01 gets no entry.
        // Moving 1001 to 2022-06-01 gives 5011, and an empty map gives null, not an empty map.
        Map<Long, DynamicObject> bsled = pos.queryPositionHisVersionBSled(at);
        assertEquals(set(1001L), bsled.keySet());
        assertEquals(5012L, bsled.get(1001L).getLong("id"));
        at.put(1001L, Date.valueOf("2022-06-01"));
        assertEquals(5011L, pos.queryPositionHisVersionBSled(at).get(1001L).getLong("id"));
        assertNull(pos.queryPositionHisVersionBSled(Collections.emptyMap()));

        // P4 matches nothing, so the three numbers yield 1001 and 2001.
        assertEquals(asList(1001L, 2001L),
                ids(PositionBillQueryRepository.getInstance().queryPositionDataByNumbers(asList("P1", "S1", "P4"))));
        StandardPositionRepository std = StandardPositionRepository.getInstance();
        // Only 2001 is returned as a standard position, and its job resolves to number J2.
        DynamicObject[] stds = std.queryAllStandardPosition(asList(2001L, 1001L));
        assertEquals(asList(2001L), ids(stds));
        assertEquals("J2", stds[0].getDynamicObject("job").getString("number"));
    }

    @Test
    void subPositionsCountsExistenceAndJobs() {
        assertEquals(asList(1002L), ids(pos.querySubPositions(asList(1001L))));
        // Position 1002 gets an explicit count of 0 rather than a missing key.
        Map<Long, Integer> counts = pos.queryLowPositionCount(asList(1001L, 1002L), Date.valueOf("2022-06-01"));
        assertEquals(1, counts.get(1001L));
        assertEquals(0, counts.get(1002L));
        assertEquals(set(1001L), pos.existSubPosPosition(set(1001L, 1002L)));

        AuthorizedOrgResult adminorgs = new AuthorizedOrgResult();
        adminorgs.setHasPermOrgs(asList(10L, 20L));
        // With admin orgs 10 and 20 and perm org 100 the count is 2. After setHasAllOrgPerm(true)
        // with perm org 300 it is 0.
        assertEquals(2, pos.getAllEnablePositionCountByPerm(adminorgs, new HasPermOrgResult(false, asList(100L))));
        adminorgs.setHasAllOrgPerm(true);
        assertEquals(0, pos.getAllEnablePositionCountByPerm(adminorgs, new HasPermOrgResult(false, asList(300L))));

        assertTrue(pos.existPosData() && pos.existStdPosData() && pos.existPosDataById(5011L));
        assertFalse(pos.existPosDataById(9L));
        // Job 301 has one enabled position, 1001, while queryPositionListByJobId also returns
        // 1003, 5011, 5012 and 5031.
        assertEquals(asList(1001L), ids(pos.queryEnablePositionByJobId(asList(301L))));
        assertEquals(asList(1001L, 1003L, 5011L, 5012L, 5031L), ids(pos.queryPositionListByJobId(asList(301L))));
        // The rows are not passed through ids(), so the "number desc" order is checked: P3, P2,
        // P1. Boid 2001 is absent from the result.
        DynamicObject[] ordered = pos.queryPositionInfoByBoId("id,number", asList(1001L, 1002L, 1003L, 2001L), "number desc");
        assertEquals(asList("P3", "P2", "P1"), Arrays.stream(ordered).map(r -> r.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void reportingRelationReads() {
        // Only relation 802 is current, and the returned list cannot be modified.
        List<DynamicObject> current = rel.queryReportRelationByWorkRoleIds(asList(1002L, 1003L));
        assertEquals(asList(802L), ids(current));
        assertThrows(UnsupportedOperationException.class, () -> current.add(null));
        // For 1002, relation 803 is returned from 2020-06-01 but not from 2020-12-31.
        // queryChangeRelationhis at 2020-12-31 still returns it.
        assertEquals(asList(803L), ids(rel.queryFutureReportRelationByBsed(asList(1002L), Date.valueOf("2020-06-01"))));
        assertEquals(asList(), ids(rel.queryFutureReportRelationByBsed(asList(1002L), Date.valueOf("2020-12-31"))));
        assertEquals(asList(803L), ids(rel.queryChangeRelationhis(asList(1002L), Date.valueOf("2020-12-31"))));
        assertEquals(asList(802L), ids(rel.queryFutureReportRelationByTime(asList(1002L, 1003L))));
        // The first row in the repository's order has role name Deputy and reporting type 1020.
        DynamicObject[] toParent = rel.queryFutureReportRelation(asList(1003L));
        assertEquals(asList(802L, 803L), ids(toParent));
        assertEquals("Deputy", toParent[0].getString("role.name"));
        assertEquals(1020L, toParent[0].getLong("reportingtype.id"));
    }

    @Test
    void workPlaceAndLoadById() {
        PositionBillQueryRepository bill = PositionBillQueryRepository.getInstance();
        // Only the pair (1, 11) finds work place 701; changing either argument gives null.
        DynamicObject wp = bill.queryWorkPlace(1L, 11L);
        assertEquals(701L, wp.getLong("id"));
        assertEquals(11L, wp.getLong("city"));
        assertNull(bill.queryWorkPlace(1L, 12L));
        assertNull(bill.queryWorkPlace(2L, 11L));
        // The unknown id 9 is dropped, and tpls[1] assumes that 603 comes second.
        DynamicObject[] tpls = CommonQueryRepository.getInstance().loadDyById("hbpm_positiontpl", set(601L, 603L, 9L));
        assertEquals(asList(601L, 603L), ids(tpls));
        assertEquals("T3", tpls[1].getString("number"));
    }
}
