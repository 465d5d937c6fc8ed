/*
 * Declares the position application service: follow-up work after positions are saved (change
 * events, relations, platform sync), version changes, opening the position view page and syncing
 * positions or charge persons to the platform; getInstance returns the shared implementation.
 */
package kd.hrmp.hbpm.business.application.service;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hbpm.business.application.service.impl.PositionHrServiceApplication;

public interface IPositionHrServiceApplication {
    static IPositionHrServiceApplication getInstance() {
        return (IPositionHrServiceApplication) InstanceGenUtil.getSingletonInstance(PositionHrServiceApplication.class);
    }

    void afterSavePosition(DynamicObject[] positions);

    DynamicObject[] changePosition(DynamicObject[] positions);

    void openPositionViewPage(IFormView view, long positionId, Date queryDate, Map<String, Object> customParams);

    void syncPlatFormPosition(DynamicObject[] positions, boolean isReQueryAllField);

    void syncUpdateChargePerson(DynamicObject[] positionBeforeVersion, DynamicObject[] positionAfterVersion);
}
