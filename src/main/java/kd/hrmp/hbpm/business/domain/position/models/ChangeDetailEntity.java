/*
 * One change of a position, as handed to the change-history and revise-log services: the business
 * object id, the versions before (null for a new position) and after, the event id, when and by
 * whom it was made, and the ids of its change operation, type, scene and reason, with the
 * effective date and description. Values are fixed at construction.
 */
package kd.hrmp.hbpm.business.domain.position.models;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeDetailEntity {

    private final Long boid;

    private final DynamicObject before;

    private final DynamicObject after;

    private final Long eventId;

    private final Date operateTime;

    private final Long modifier;

    private final Long changeOperateId;

    private final Long changeTypeId;

    private final Long changeSceneId;

    private final Long changeReasonId;

    private final Date changeDate;

    private final String changedescription;

    public ChangeDetailEntity(long boid, DynamicObject before, DynamicObject after, long eventId, Date operateTime,
                              long modifier, long changeOperateId, long changeTypeId, long changeSceneId,
                              long changeReasonId, Date changeDate, String changedescription) {
        this.boid = boid;
        this.before = before;
        this.after = after;
        this.eventId = eventId;
        this.operateTime = operateTime;
        this.modifier = modifier;
        this.changeOperateId = changeOperateId;
        this.changeTypeId = changeTypeId;
        this.changeSceneId = changeSceneId;
        this.changeReasonId = changeReasonId;
        this.changeDate = changeDate;
        this.changedescription = changedescription;
    }

    public Long getBoid() {
        return boid;
    }

    public DynamicObject getBefore() {
        return before;
    }

    public DynamicObject getAfter() {
        return after;
    }

    public Long getEventId() {
        return eventId;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public Long getModifier() {
        return modifier;
    }

    public Long getChangeOperateId() {
        return changeOperateId;
    }

    public Long getChangeTypeId() {
        return changeTypeId;
    }

    public Long getChangeSceneId() {
        return changeSceneId;
    }

    public Long getChangeReasonId() {
        return changeReasonId;
    }

    public Date getChangeDate() {
        return changeDate;
    }

    public String getChangedescription() {
        return changedescription;
    }
}
