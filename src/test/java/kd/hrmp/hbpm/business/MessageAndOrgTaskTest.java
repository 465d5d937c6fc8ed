/*
 * Tests the two position message publishing tasks and the control base data upgrade task against
 * fixture rows that DataLoader reloads before every test. The message tests call a task's execute,
 * then join each entry of every recorded event payload to its stored message row. This lets
 * ordering, batching, per-batch index and send state be asserted in one string, and a second run
 * checks that nothing is left to send. The upgrade tests read the use registrations and the
 * scheduler's disabled jobs and schedules, both on success and when a missing table makes the
 * whole upgrade roll back.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hrmp.hbpm.business.application.task.PositionMsgTask;
import kd.hrmp.hbpm.business.application.task.StandardPositionMsgTask;
import kd.hrmp.hbpm.business.task.CtrlBaseDataUpgradeTask;
import standin.DataLoader;
import standin.Scheduler;
import standin.Store;

/** The message publishing tasks and the preset base data upgrade. */
class MessageAndOrgTaskTest {

    /**
     * Every test starts from the same fixture rows and runs the tasks as user 1; reloading also
     * empties the recorded events, which the isEmpty check after the bad batch size relies on.
     */
    @BeforeEach
    void load() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/messageandorgmsg.json"));
        RequestContext.get().setCurrUserId(1L);
    }

    /** "event: afterversion@index,..." for every event fired, payload index taken from the store. */
    static List<String> fired() {
        // Each recorded event is a name plus a JSON payload whose data array lists messages. Each
        // message is matched by its afterversion to a stored detail row, so the index and
        // sendstate shown are those written by the task. For example, " 2021@01" is afterversion
        // 2021, index 0 and send state "1", with no separator between index and state.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : EventServiceHelper.triggered()) {
            StringBuilder sb = new StringBuilder(e.getKey()).append(':');
            for (Object o : JSON.parseObject(e.getValue()).getJSONArray("data")) {
                JSONObject m = (JSONObject) o;
                // get(0) needs exactly one stored detail row per afterversion; a payload entry
                // without a row would throw IndexOutOfBoundsException.
                DynamicObject msg = Store.select("hbpm_position_msgdetail",
                        new QFilter[]{new QFilter("afterversion", "=", m.getLongValue("afterversion"))}).get(0);
                sb.append(' ').append(m.getLong("afterversion")).append('@').append(msg.getInt("index"))
                        .append(msg.getString("sendstate"));
            }
            out.add(sb.toString());
        }
        return out;
    }

    /**
     * Maps each stored message detail row id to its send state, so tests can check which rows a
     * task marked.
     */
    static Map<Long, String> sendStates() {
        Map<Long, String> m = new HashMap<>();
        for (DynamicObject d : Store.select("hbpm_position_msgdetail", null)) {
            m.put(d.getLong("id"), d.getString("sendstate"));
        }
        return m;
    }

    @Test
    void positionMsgTaskPublishesByTraceThenHierarchyInBatchesAndMarksSent() {
        new PositionMsgTask().execute(RequestContext.get(), new HashMap<>());
        // t1 (09:00) before t2 (10:00); in t1 the 1030 disables come last, child (1003) first;
        // in t2 parents first; eventMsgSize 4 cuts the batches, index restarts per batch.
        assertEquals(Arrays.asList(
                "hbpm_positionhr.change: 2021@01 2023@11 2022@21 2011@31",
                "hbpm_positionhr.change: 2012@01 2013@11"), fired());
        // Entry 3 of the first event is afterversion 2011, the fourth message of the first batch,
        // so its business object, before version and change scene can be checked against the
        // fixture.
        JSONObject first = JSON.parseObject(EventServiceHelper.triggered().get(0).getValue())
                .getJSONArray("data").getJSONObject(3);
        assertEquals(1001L, first.getLongValue("boid"));
        assertEquals(2001L, first.getLongValue("beforeversion"));
        assertEquals(1020L, first.getLongValue("changescene"));
        assertFalse(first.getBooleanValue("isstandardpos"));
        Map<Long, String> states = sendStates();
        assertNotEquals("1", states.get(21L), "standard messages are left to StandardPositionMsgTask");
        // Row 17 was sent before the run; a null modifytime shows the task did not write to it.
        assertNull(Store.find("hbpm_position_msgdetail", 17L).getDate("modifytime"), "already sent, untouched");
        // nothing left to send: the second run fires nothing
        new PositionMsgTask().execute(RequestContext.get(), null);
        // The count is still 2 because triggered() keeps the first run's events and the second
        // run, given null parameters instead of a map, adds none.
        assertEquals(2, EventServiceHelper.triggered().size());
    }

    @Test
    void positionMsgTaskBatchSizeDefaultsAndBadSizeFailsWithTraceId() throws Exception {
        // The batch size is read from config param row 1; "0" falls back to batches of 1000, so
        // all six pending messages go out in a single event.
        DynamicObject param = Store.find("haos_odcconfigparam", 1L);
        param.set("value", "0");
        Store.save(param);
        new PositionMsgTask().execute(RequestContext.get(), null);
        assertEquals(1, EventServiceHelper.triggered().size(), "\"0\" means batches of 1000");

        // Reloading makes the messages unsent again before the non-numeric size is tried.
        DataLoader.load(getClass().getResourceAsStream("/messageandorgmsg.json"));
        param = Store.find("haos_odcconfigparam", 1L);
        param.set("value", "x");
        Store.save(param);
        // A size of "x" makes execute throw before anything is published: the error code and trace
        // id are checked, no event is recorded, and row 11 keeps send state "0".
        KDException e = assertThrows(KDException.class,
                () -> new PositionMsgTask().execute(RequestContext.get(), null));
        assertEquals("PositionMsgTask_publish_error", e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains(RequestContext.get().getTraceId()));
        assertTrue(EventServiceHelper.triggered().isEmpty());
        assertEquals("0", sendStates().get(11L));
    }

    @Test
    void standardPositionMsgTaskPublishesByTraceThenTimeInOneBatch() {
        // Only standard position messages are picked, ordered by trace and then by time, and all
        // three fit in one event.
        new StandardPositionMsgTask().execute(RequestContext.get(), null);
        assertEquals(Arrays.asList("hbpm_stposition.change: 2044@01 2046@11 2045@21"), fired());
        assertTrue(JSON.parseObject(EventServiceHelper.triggered().get(0).getValue())
                .getJSONArray("data").getJSONObject(0).getBooleanValue("isstandardpos"));
        assertEquals("0", sendStates().get(11L), "position messages are left to PositionMsgTask");
        // Nothing is left unsent, so the second run adds no event.
        new StandardPositionMsgTask().execute(RequestContext.get(), null);
        assertEquals(1, EventServiceHelper.triggered().size());
    }

    static List<String> useRanges() {
        List<String> out = new ArrayList<>();
        // Each registration is formatted as entity/table:dataid>createorg.
        for (DynamicObject d : Store.select("bos_basedatausereg", null)) {
            out.add(d.getString("entitynumber") + "/" + d.getString("tablename") + ":" + d.getLong("dataid")
                    + ">" + d.getLong("createorg.id"));
        }
        // Sorting in natural order keeps the comparison independent of store order.
        out.sort(null);
        return out;
    }

    @Test
    void ctrlBaseDataUpgradeTaskPresetsPresetRowsThenDisablesItself() {
        // The expected registrations are data ids 31 and 32 in the change reason table and 41 in
        // the position type table, all under org 100, plus 51 in the report type table under org
        // 200. After them, exactly one job and one schedule are disabled.
        new CtrlBaseDataUpgradeTask().execute(RequestContext.get(), null);
        assertEquals(Arrays.asList("hbpm_changereason/t_hbpm_changereason:31>100",
                "hbpm_changereason/t_hbpm_changereason:32>100", "hbpm_positiontype/t_hbpm_positiontype:41>100",
                "hbpm_reportcoreltype/t_hbpm_reportreltype:51>200"), useRanges());
        assertEquals(Arrays.asList("5=7BI/0S7Y67"), Scheduler.disabledJobs());
        assertEquals(Arrays.asList("5=7H8HPJ/6OF"), Scheduler.disabledSchedules());
    }

    @Test
    void ctrlBaseDataUpgradeTaskRollsBackWhenATableFails() throws Exception {
        // the second table is missing: the first table's use ranges are rolled back
        DataLoader.load(new ByteArrayInputStream(("{\"tables\":{\"t_hbpm_changereason\":"
                + "[{\"FID\":31,\"FCREATEORGID\":100,\"FISSYSPRESET\":\"1\"}]}}").getBytes(StandardCharsets.UTF_8)));
        // With only the change reason table loaded, the task fails with a KDBizException carrying
        // the upgrade error code and the trace id. No registration from the first table survives,
        // and no job is disabled.
        KDBizException e = assertThrows(KDBizException.class,
                () -> new CtrlBaseDataUpgradeTask().execute(RequestContext.get(), null));
        assertEquals("hbpm.ctrlbasedata.upgrade.error", e.getErrorCode().getCode());
        assertTrue(e.getMessage().contains(RequestContext.get().getTraceId()));
        assertTrue(useRanges().isEmpty());
        assertTrue(Scheduler.disabledJobs().isEmpty());
    }
}
