/*
 * Tests AdminOrgEventConsumer on organization change events from messageandorgorg.json. Each event
 * row gives an organization boid with its before and after versions. The consumer moves the org's
 * positions to the new business unit, disables them where that unit requires it, records change
 * events and syncs bos_position. It publishes its messages only after the transaction ends. Checks
 * read the transaction history, the saved records and the events fired through EventServiceHelper,
 * and they show that a failure at any step rolls everything back and sends nothing.
 */
package kd.hrmp.hbpm.business;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hrmp.hbpm.business.consumer.AdminOrgEventConsumer;
import kd.hrmp.hbpm.business.domain.position.service.IBosPositionService;
import standin.DataLoader;
import standin.Store;

/** AdminOrgEventConsumer, with the messages it publishes through ChangeMsgServiceImpl. */
class MessageAndOrgEventTest {
    // org 10: BU 100 -> 200 and disabled (BU 200 disables positions); org 20: BU 100 -> 300 and
    // disabled (BU 300 does not); org 30: the event is about an old version and is skipped
    static final String EVENT = "[{\"data\":[{\"boid\":10,\"beforeversion\":11,\"afterversion\":12},"
            + "{\"boid\":20,\"beforeversion\":21,\"afterversion\":22},{\"boid\":30,\"beforeversion\":31,\"afterversion\":32}]}]";

    /**
     * Reloads the data and clears the position service before each test, so no state carries over
     * between tests.
     */
    @BeforeEach
    void load() throws Exception {
        DataLoader.load(getClass().getResourceAsStream("/messageandorgorg.json"));
        RequestContext.get().setCurrUserId(1L);
        IBosPositionService.getInstance().clear();
    }

    static DynamicObject pos(long id) {
        return Store.find("hbpm_positionhr", id);
    }

    /**
     * Prints positions 1001 to 1007 as "id:org/enable" for one comparison.
     */
    static List<String> orgAndEnable() {
        List<String> out = new ArrayList<>();
        for (long id = 1001; id <= 1007; id++) {
            out.add(id + ":" + pos(id).getLong("org.id") + "/" + pos(id).getString("enable"));
        }
        return out;
    }

    /** event: boid/changeoperate ... */
    static List<String> fired() {
        // Prints each fired event as "key: boid/changeoperate …", in firing order.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, String> e : EventServiceHelper.triggered()) {
            StringBuilder sb = new StringBuilder(e.getKey()).append(':');
            for (Object o : JSON.parseObject(e.getValue()).getJSONArray("data")) {
                sb.append(' ').append(((JSONObject) o).getLong("boid")).append('/').append(((JSONObject) o).getLong("changeoperate"));
            }
            out.add(sb.toString());
        }
        return out;
    }

    @Test
    void adminOrgEventMovesBuDisablesThenPublishesAndSyncs() {
        // handleEvent returns null on success, and the whole event runs in one required
        // transaction that is opened and then committed.
        assertNull(new AdminOrgEventConsumer().handleEvent(new KDBizEvent(EVENT)));
        assertEquals(Arrays.asList("required: opened", "required: committed"), TX.history().subList(0, 2));
        // Org 10's positions move to unit 200 and are disabled, except 1003, whose state 10 is
        // kept. Position 1006 moves to unit 300 and stays enabled, and 1007 of org 30 keeps unit
        // 100.
        assertEquals(Arrays.asList("1001:200/0", "1002:200/0", "1003:200/10", "1004:200/1", "1005:200/0",
                "1006:300/1", "1007:100/1"), orgAndEnable());
        assertEquals(5003L, pos(1003).getLong("sourcevid"), "standard position in state 10 keeps its version");
        // disabled versions: from the org's after-version date, or today when the position starts later
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2024-03-01", day.format(pos(pos(1001).getLong("sourcevid")).getDate("bsed")));
        assertEquals(day.format(new Date()), day.format(pos(pos(1002).getLong("sourcevid")).getDate("bsed")));
        List<Long> changed = new ArrayList<>();
        // Only the disabled positions 1001 and 1002 get change records of type 1040, with operator
        // 7.
        for (DynamicObject evt : Store.select("hbpm_chgrecordevt", new QFilter[]{new QFilter("changetype", "=", 1040L)})) {
            assertEquals(7L, evt.getLong("operator.id"), "operator from homs_orgchgentry");
            changed.add(evt.getLong("targetposition.id"));
        }
        assertEquals(Arrays.asList(1001L, 1002L), changed);
        // the messages saved inside the transaction are published after it: disables last, child first;
        // moved non-standard positions are changes (1020), the moved standard one a standard-position message
        assertEquals(Arrays.asList("hbpm_positionhr.change: 1001/1020 1002/1020 1005/1020 1006/1020 1002/1030 1001/1030",
                "hbpm_stposition.change: 1004/0"), fired());
        // The third entry, for the moved position 1005, has change scene 1020 and is not a
        // standard position.
        JSONObject moved = JSON.parseObject(EventServiceHelper.triggered().get(0).getValue()).getJSONArray("data").getJSONObject(2);
        assertEquals(1020L, moved.getLongValue("changescene"));
        assertFalse(moved.getBooleanValue("isstandardpos"));
        // Position 1005 gets a single change record. Position 1006 is queued for platform sync,
        // but standard position 1004 is not.
        assertEquals(1, Store.select("hbpm_chgrecordevt", new QFilter[]{new QFilter("targetposition", "=", 1005L)}).size());
        assertFalse(Store.select("hbpm_syncpositionlog", new QFilter[]{new QFilter("position", "=", 1006L)}).isEmpty());
        assertTrue(Store.select("hbpm_syncpositionlog", new QFilter[]{new QFilter("position", "=", 1004L)}).isEmpty());
        // The fifth entry, for the disable of 1002, points to its new version and has change scene
        // 1040.
        JSONObject msg = JSON.parseObject(EventServiceHelper.triggered().get(0).getValue()).getJSONArray("data").getJSONObject(4);
        assertEquals(pos(1002).getLong("sourcevid"), msg.getLongValue("afterversion"));
        assertEquals(1040L, msg.getLongValue("changescene"));
        // Every saved message detail ends in send state "1".
        assertTrue(Store.select("hbpm_position_msgdetail", new QFilter[]{new QFilter("sendstate", "!=", "1")}).isEmpty());
        assertFalse(Store.find("bos_position", 1001L).getBoolean("enable"));
        assertFalse(Store.find("bos_position", 1002L).getBoolean("enable"));
    }

    @Test
    void disabledOrgWithNothingLeftToDisableStillMovesItsPositions() throws Exception {
        // Positions 1001 and 1002 are disabled beforehand, so the event still moves them but
        // writes no 1040 change records.
        for (long id : new long[]{1001, 1002}) {
            DynamicObject p = pos(id);
            p.set("enable", "0");
            Store.save(p);
        }
        new AdminOrgEventConsumer().handleEvent(new KDBizEvent(EVENT));
        assertEquals(Arrays.asList("1001:200/0", "1002:200/0", "1003:200/10", "1004:200/1", "1005:200/0",
                "1006:300/1", "1007:100/1"), orgAndEnable());
        assertTrue(Store.select("hbpm_chgrecordevt", new QFilter[]{new QFilter("changetype", "=", 1040L)}).isEmpty());
        assertEquals("required: committed", TX.history().get(1));
        // an event without rows changes nothing
        DataLoader.load(getClass().getResourceAsStream("/messageandorgorg.json"));
        assertNull(new AdminOrgEventConsumer().handleEvent(new KDBizEvent("[{\"data\":[]}]")));
        assertEquals(Collections.emptyList(), TX.history());
    }

    @Test
    void failureRollsBackTheWholeEventAndSendsNothing() {
        // Version 12 then has no start date, so the disable step throws. The rollback restores
        // 1004's unit and version, and no message is saved or fired.
        DynamicObject after = Store.find("haos_adminorgdetail", 12L);
        after.set("bsed", null); // the disable step cannot date the new versions
        Store.save(after);
        KDException e = assertThrows(KDException.class, () -> new AdminOrgEventConsumer().handleEvent(new KDBizEvent(EVENT)));
        assertEquals("hbpm.position.change.error", e.getErrorCode().getCode());
        assertEquals("required: rolled back", TX.history().get(1));
        assertEquals(100L, pos(1004).getLong("org.id"));
        assertEquals(5004L, pos(1004).getLong("sourcevid"));
        assertTrue(Store.select("hbpm_position_msgdetail", null).isEmpty());
        assertTrue(EventServiceHelper.triggered().isEmpty());
    }
}
