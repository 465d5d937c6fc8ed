/*
 * Tests the push of HR positions to the platform position table. The sync service groups changed
 * positions by service name and writes a pending log per position. A later push records a status,
 * an error message and the pushed version on each log. PositionSynBosTask replays pending logs,
 * PositionSynBosAllTask pushes the current positions and disables its own schedule,
 * PositionEffectConsumer pushes from an effect event, and bosPositionValidate answers platform
 * requests. Config param row 1 acts as a switch: "0" or a missing row stops logging and pushing
 * and lets every validation pass.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;
import kd.hrmp.hbpm.business.application.task.PositionSynBosAllTask;
import kd.hrmp.hbpm.business.application.task.PositionSynBosTask;
import kd.hrmp.hbpm.business.consumer.PositionEffectConsumer;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import standin.DataLoader;
import standin.Scheduler;
import standin.Store;

/** Platform position sync: the sync engine, its two tasks, the effect consumer, the push and its validation. */
public class PlatformSyncTest {
    /**
     * The three service names serve both as group keys returned by addWaitSyncLogs and as
     * servicename values on the logs.
     */
    static final String A = "addOrUpdatePosition", E = "enablePosition", D = "disablePosition";
    /**
     * Used to save the generated filler positions in the chunking test.
     */
    static final HRBaseServiceHelper POS = new HRBaseServiceHelper("hbpm_positionhr");
    /**
     * One service instance serves every test of the class; load calls clear on it after the
     * reload.
     */
    final IBosPositionService svc = IBosPositionService.getInstance();

    @BeforeEach
    void load() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/platformsync.json"));
        RequestContext.get().setCurrUserId(1L);
        svc.clear();
    }

    /** Newest log of a position under a service name. */
    static DynamicObject log(long pos, String name) {
        // The last log in store order is taken as the newest; with no log for that position and
        // service, get(-1) throws.
        List<DynamicObject> logs = Store.select("hbpm_syncpositionlog",
                new QFilter[]{new QFilter("position", "=", pos), new QFilter("servicename", "=", name)});
        return logs.get(logs.size() - 1);
    }

    static String st(long logId) {
        return Store.find("hbpm_syncpositionlog", logId).getString("syncstatus");
    }

    /**
     * Returns null when the platform holds no such position, which the assertNull checks rely on.
     */
    static DynamicObject bos(long id) {
        return Store.find("bos_position", id);
    }

    /** Position rows in the given order. */
    static DynamicObject[] current(long... ids) {
        // Rows keep the order of the ids, so the sync service sees positions in a chosen order.
        DynamicObject[] rows = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = Store.find("hbpm_positionhr", ids[i]);
        }
        return rows;
    }

    /**
     * Writes the value of the switch row, config param 1.
     */
    static void setSwitch(String value) {
        DynamicObject param = Store.find("haos_odcconfigparam", 1L);
        param.set("value", value);
        Store.save(param);
    }

    @Test
    void engineLogsByServiceThenPushesAndMarksLogs() {
        // No before rows are passed, so each position is grouped by its current change scene and
        // whether the platform already holds it.
        Map<String, List<Long>> groups = svc.addWaitSyncLogs(null, current(1001, 1002, 1003, 1004, 1005, 1006, 1007));
        // 1002 has the enable scene but is not on the platform: add-or-update; 1006 is not effecting
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1007L), groups.get(A));
        assertEquals(Collections.singletonList(1005L), groups.get(E));
        assertEquals(Collections.singletonList(1004L), groups.get(D));
        assertEquals(3, groups.size());
        // Logs 301 to 305, which existed before, are set to "5" once new logs are written for
        // their positions; 306, under an unknown service name, keeps "0".
        for (long old = 301; old <= 305; old++) {
            assertEquals("5", st(old));
        }
        assertEquals("0", st(306));
        assertEquals("0", log(1001, A).getString("syncstatus"));

        // The push settles every new log: 1001, 1003, 1004 and 1005 end at "2". 1002 ends at "4"
        // because its superior is only pushed in the same call. 1007 ends at "3" with an error
        // message containing 9001.
        svc.commonSyncPositions();
        assertEquals("2", log(1001, A).getString("syncstatus"));
        assertEquals(2001L, log(1001, A).getLong("positionvid"));
        assertEquals("4", log(1002, A).getString("syncstatus"));
        assertEquals("2", log(1003, A).getString("syncstatus"));
        assertEquals("3", log(1007, A).getString("syncstatus"));
        assertTrue(log(1007, A).getString("errormsg").contains("9001"));
        assertEquals("2", log(1005, E).getString("syncstatus"));
        assertEquals("2", log(1004, D).getString("syncstatus"));
        assertEquals(0L, bos(1002).getLong("superiorpositionid"), "its superior is new in the same call");
        assertEquals("销售经理", bos(1003).getString("name"));
        assertFalse(bos(1004).getBoolean("enable"));
        assertTrue(bos(1005).getBoolean("enable"));
        assertNull(bos(1006));
        assertNull(bos(1007));
    }

    @Test
    void engineAddsDisableWhenEnableFlagChangedUnderAnotherScene() {
        DynamicObject after = current(1004)[0];
        after.set("changescene", null);
        DynamicObject before = current(1004)[0];
        before.set("enable", "1");
        // With no before row and no change scene, 1004 is not grouped. Given a before row whose
        // enable flag is "1", the flag change alone puts 1004 in the disable group.
        assertEquals(Collections.emptyMap(), svc.addWaitSyncLogs(null, new DynamicObject[]{after}));
        assertEquals(Collections.singletonMap(D, Collections.singletonList(1004L)),
                svc.addWaitSyncLogs(new DynamicObject[]{before}, new DynamicObject[]{after}));
    }

    @Test
    void engineDoesNothingWhenSwitchIsZeroOrMissing() {
        // First with the switch at "0", then with its row deleted, neither logging nor any push
        // call adds a log, changes an old log's status or touches a platform row.
        setSwitch("0");
        int logs = Store.select("hbpm_syncpositionlog", new QFilter[0]).size();
        assertTrue(svc.addWaitSyncLogs(null, current(1001, 1003)).isEmpty());
        svc.addOrUpdatePositions(Arrays.asList(1001L, 1003L));
        Store.delete("haos_odcconfigparam", Collections.singleton(1L));
        assertTrue(svc.addWaitSyncLogs(null, current(1001, 1003)).isEmpty());
        svc.disablePositions(Collections.singletonList(1004L));
        svc.commonSyncPositions();
        assertEquals(logs, Store.select("hbpm_syncpositionlog", new QFilter[0]).size());
        assertEquals("3", st(301));
        assertEquals("0", st(304));
        assertNull(bos(1001));
        assertEquals("销售主管", bos(1003).getString("name"));
        assertTrue(bos(1004).getBoolean("enable"));
    }

    @Test
    void retryTaskReplaysPendingLogsUnderTheRetryCap() {
        // One run replays the pending logs: 301 renames 1003, 303 pushes 1001 and 304 disables
        // 1004. Log 302 of 1002 stays at "4" with retrycount 1, because its superior 1001 is only
        // pushed in this run.
        new PositionSynBosTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("2", st(301));
        assertEquals(2, Store.find("hbpm_syncpositionlog", 301L).getInt("retrycount"));
        assertEquals("2", st(303));
        assertEquals("4", st(302));
        assertEquals(1, Store.find("hbpm_syncpositionlog", 302L).getInt("retrycount"));
        assertEquals("2", st(304));
        assertEquals("3", st(305)); // retrycount 3: not picked up
        assertEquals("0", st(306)); // unknown service name: only warned
        assertEquals("销售经理", bos(1003).getString("name"));
        assertEquals(0L, bos(1002).getLong("superiorpositionid"));
        assertFalse(bos(1004).getBoolean("enable"));
        // 1005 stays disabled because its enable log 305 is not replayed.
        assertFalse(bos(1005).getBoolean("enable"));
        // the next run links the child to the superior pushed before and settles its log
        new PositionSynBosTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("2", st(302));
        assertEquals(1001L, bos(1002).getLong("superiorpositionid"));
    }

    @Test
    void fullTaskPushesCurrentEnabledPositionsAndDisablesItself() {
        // The task logs and pushes the positions held in the HR table, leaves 1004's platform row
        // enabled and its older log 304 at "0", and does not push the non-effecting 1006. It then
        // disables its job and schedule.
        new PositionSynBosAllTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals("2", log(1001, A).getString("syncstatus"));
        // the parent lookup runs before the push, so the child waits although both were pushed
        assertEquals("4", log(1002, A).getString("syncstatus"));
        assertEquals("2", log(1003, A).getString("syncstatus"));
        assertEquals("3", log(1007, A).getString("syncstatus"));
        assertEquals("2", log(1005, E).getString("syncstatus"));
        assertEquals("0", st(304));
        assertTrue(bos(1004).getBoolean("enable"));
        assertNotNull(bos(1002));
        assertNull(bos(1006));
        assertEquals(Collections.singletonList("44V8D0PRYF65"), Scheduler.disabledJobs());
        assertEquals(Collections.singletonList("44V8IA92BGB0"), Scheduler.disabledSchedules());
    }

    @Test
    void fullTaskWithoutPositionsStillDisablesItself() {
        // With every HR position deleted, the push changes none of the five platform rows, yet the
        // task still disables its job and schedule.
        Store.delete("hbpm_positionhr", Arrays.asList(1001L, 1002L, 1003L, 1004L, 1005L, 1006L, 1007L));
        new PositionSynBosAllTask().execute(RequestContext.get(), new HashMap<>());
        assertEquals(Collections.singletonList("44V8D0PRYF65"), Scheduler.disabledJobs());
        assertEquals(Collections.singletonList("44V8IA92BGB0"), Scheduler.disabledSchedules());
        assertEquals(5, Store.select("bos_position", new QFilter[0]).size());
    }

    @Test
    void consumerSortsLatestVersionsByChangeTypeAndPushes() {
        // Each data entry names a position by boid together with its afterversion and changescene.
        // Boid 4242 is unknown, 1001's afterversion 999 is not its latest and 1002's scene is
        // ignored, so only 1003, 1004 and 1005 reach the platform. handleEvent returns null.
        PositionEffectConsumer consumer = new PositionEffectConsumer();
        // an unknown position is skipped; the rest of the event is pushed
        assertNull(consumer.handleEvent(new KDBizEvent("[{\"data\":[{\"boid\":4242,\"afterversion\":1,\"changescene\":1010},"
                + "{\"boid\":1003,\"afterversion\":2003,\"changescene\":1010},{\"boid\":1004,\"afterversion\":2004,\"changescene\":1040},"
                + "{\"boid\":1005,\"afterversion\":2005,\"changescene\":1070},{\"boid\":1001,\"afterversion\":999,\"changescene\":1010},"
                + "{\"boid\":1002,\"afterversion\":2002,\"changescene\":1020}]}]")));
        assertEquals("2", st(301));
        assertEquals("销售经理", bos(1003).getString("name"));
        assertEquals("2", st(304));
        assertFalse(bos(1004).getBoolean("enable"));
        assertEquals("2", st(305));
        assertTrue(bos(1005).getBoolean("enable"));
        assertEquals("0", st(303)); // not the latest version: skipped
        assertNull(bos(1001));
        assertEquals("4", st(302)); // change type 1099: ignored
    }

    @Test
    void pushOfGivenPositionsLogsParentsFirstAndDropsNonEffecting() {
        IPositionHrServiceApplication app = IPositionHrServiceApplication.getInstance();
        // A null array must be accepted without throwing.
        app.syncPlatFormPosition(null, false);
        // The input order is 1002, 1006, 1001, yet 1001's log gets the lower id; 1006 gets no log
        // at all.
        app.syncPlatFormPosition(current(1002, 1006, 1001), false);
        assertTrue(log(1001, A).getLong("id") < log(1002, A).getLong("id"));
        assertEquals("2", log(1001, A).getString("syncstatus"));
        assertNotNull(bos(1002));
        assertTrue(Store.select("hbpm_syncpositionlog", new QFilter[]{new QFilter("position", "=", 1006L)}).isEmpty());
    }

    @Test
    void pushOfGivenPositionsRunsChunkByChunk() {
        // 499 copies of 1003, with ids, boids and numbers 5001 to 5499, are placed between 1001
        // and its child 1002. The resulting 501 positions span two chunks of 500.
        List<DynamicObject> input = new ArrayList<>();
        input.add(current(1001)[0]);
        for (long id = 5001; id < 5500; id++) {
            DynamicObject filler = current(1003)[0];
            filler.set("id", id);
            filler.set("boid", id);
            filler.set("number", "F" + id);
            POS.save(new DynamicObject[]{filler});
            input.add(filler);
        }
        input.add(current(1002)[0]);
        IPositionHrServiceApplication.getInstance().syncPlatFormPosition(input.toArray(new DynamicObject[0]), true);
        // 1001 went in the first chunk of 500, so its child in the second finds it on the platform
        assertEquals("2", log(1002, A).getString("syncstatus"));
        assertNotNull(bos(5499));
    }

    @Test
    void validationAnswersEachRequestInOrder() {
        // An empty request list gives an empty result list.
        assertTrue(svc.bosPositionValidate(Collections.emptyList()).isEmpty());
        // Each request carries a number, a position id, an org id and a name; one result comes
        // back per request, in request order.
        List<BosPositionValidateReq> reqs = Arrays.asList(req("P7", 0, 10, "文员"), req("X1", 0, 20, "外部岗"),
                req("X1", 1008, 20, "外部岗"), req("X1", 0, 10, "外部岗"), req("X1", 9002, 10, "x"), req("Z9", 0, 10, "z"));
        List<BosPositionValidateResult> results = svc.bosPositionValidate(reqs);
        assertEquals(6, results.size());
        boolean[] passed = {true, true, false, false, true, true};
        for (int i = 0; i < 6; i++) {
            assertEquals(passed[i], results.get(i).isResult(), "request " + i);
            // Only failed results carry a message, so a null message must match a passing result.
            assertEquals(passed[i], results.get(i).getMessage() == null, "request " + i);
        }
        assertTrue(results.get(2).getMessage().contains("已存在"));
        // Request 1 carried id 0 but reports 9002, while request 4, sent with id 9002, reports 0.
        assertEquals(9002L, results.get(1).getBosPositionId());
        assertEquals(0L, results.get(4).getBosPositionId());

        // With the switch at "0", every request passes, including the two that failed before.
        setSwitch("0");
        for (BosPositionValidateResult result : svc.bosPositionValidate(reqs)) {
            assertTrue(result.isResult());
        }
    }

    /**
     * Builds a validation request; the name is wrapped in a LocaleString.
     */
    static BosPositionValidateReq req(String number, long id, long org, String name) {
        BosPositionValidateReq req = new BosPositionValidateReq();
        req.setPositionNumber(number);
        req.setPositionId(id);
        req.setPositionOrgId(org);
        req.setPositionName(LocaleString.of(name));
        return req;
    }
}
