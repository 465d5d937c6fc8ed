/*
 * A changed field of a position's change history: the shown values of ChangeDetailBo plus the
 * ids parsed from the raw before and after values and the records those ids were resolved to,
 * from which the display texts are formatted.
 */
package kd.hrmp.hbpm.business.domain.position.models;

import kd.bos.dataentity.entity.DynamicObject;

public class PositionChangeDetailBo extends ChangeDetailBo {

    private Long beforeValueId;

    private Long afterValueId;

    private DynamicObject beforeValueInfo;

    private DynamicObject afterValueInfo;

    public Long getBeforeValueId() {
        return beforeValueId;
    }

    public void setBeforeValueId(Long beforeValueId) {
        this.beforeValueId = beforeValueId;
    }

    public Long getAfterValueId() {
        return afterValueId;
    }

    public void setAfterValueId(Long afterValueId) {
        this.afterValueId = afterValueId;
    }

    public DynamicObject getBeforeValueInfo() {
        return beforeValueInfo;
    }

    public void setBeforeValueInfo(DynamicObject beforeValueInfo) {
        this.beforeValueInfo = beforeValueInfo;
    }

    public DynamicObject getAfterValueInfo() {
        return afterValueInfo;
    }

    public void setAfterValueInfo(DynamicObject afterValueInfo) {
        this.afterValueInfo = afterValueInfo;
    }
}
