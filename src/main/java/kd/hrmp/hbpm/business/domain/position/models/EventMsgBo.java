/*
 * One position change message before it is stored: the version before the change (null for a new
 * position), the saved version, the batch time and trace id, and whether it is a standard-position
 * message. toMsgMap turns a stored hbpm_position_msgdetail record into one element of the event
 * payload, with every id as a Long.
 */
package kd.hrmp.hbpm.business.domain.position.models;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class EventMsgBo {

    private final DynamicObject before;

    private final DynamicObject after;

    private final Date createTime;

    private final String traceId;

    private final boolean isStandardPos;

    public EventMsgBo(DynamicObject before, DynamicObject after, Date createTime, String traceId, boolean isStandardPos) {
        this.before = before;
        this.after = after;
        this.createTime = createTime;
        this.traceId = traceId;
        this.isStandardPos = isStandardPos;
    }

    public DynamicObject getBefore() {
        return before;
    }

    public DynamicObject getAfter() {
        return after;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public String getTraceId() {
        return traceId;
    }

    public boolean isStandardPos() {
        return isStandardPos;
    }

    /**
     * The consumers read boid, beforeversion, afterversion and changescene with
     * Long.parseLong(value.toString()), so only ids go in; a message without a before version
     * gives beforeversion 0.
     */
    public static Map<String, Object> toMsgMap(DynamicObject msg, boolean isStandardPos) {
        Map<String, Object> msgMap = new LinkedHashMap<>(8);
        msgMap.put("boid", msg.getLong("bo.id"));
        msgMap.put("beforeversion", msg.getLong("beforeversion.id"));
        msgMap.put("afterversion", msg.getLong("afterversion.id"));
        msgMap.put("changescene", msg.getLong("changescene.id"));
        msgMap.put("changetype", msg.getLong("changetype.id"));
        msgMap.put("changeoperate", msg.getLong("changeoperate.id"));
        msgMap.put("isstandardpos", isStandardPos);
        return msgMap;
    }
}
