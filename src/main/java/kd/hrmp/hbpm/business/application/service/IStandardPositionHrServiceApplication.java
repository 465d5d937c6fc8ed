/*
 * Declares the standard-position application service, which records change messages for saved
 * standard-position versions; getInstance returns the shared implementation.
 */
package kd.hrmp.hbpm.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hbpm.business.application.service.impl.StandardPositionServiceApplication;

public interface IStandardPositionHrServiceApplication {
    static IStandardPositionHrServiceApplication getInstance() {
        return (IStandardPositionHrServiceApplication) InstanceGenUtil.getSingletonInstance(StandardPositionServiceApplication.class);
    }

    void afterSaveStandarPosition(DynamicObject[] positions);
}
