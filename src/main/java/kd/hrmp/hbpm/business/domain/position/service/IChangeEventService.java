/*
 * Declares the change-event service, which turns saved position versions (before and after
 * snapshots) into change history, change messages, sync logs and plan logs; getInstance returns
 * the implementation's own shared instance.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.position.service.impl.ChangeEventServiceImpl;

public interface IChangeEventService {
    static IChangeEventService getInstance() {
        return ChangeEventServiceImpl.getInstance();
    }

    void handleChangeEvent(DynamicObject[] beforeData, DynamicObject[] afterData);
}
