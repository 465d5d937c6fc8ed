/*
 * Data-status values used around position change events: CHANGE_BEFORE_STATUS_EFFECTING is the
 * status of a version in effect, the same code as HisModelDataStatusEnum.EFFECTING.
 */
package kd.hrmp.hbpm.common.constants;

import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;

public enum EventOperateEnums {
    CHANGE_BEFORE_STATUS_EFFECTING(HisModelDataStatusEnum.EFFECTING.getStatus());

    private final String value;

    EventOperateEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
