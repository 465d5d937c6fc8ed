/*
 * Declares the position history-model service: new versions, revisions and deletion of position
 * business objects; getInstance returns the shared implementation.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionHisModelServiceImpl;

public interface IPositionHisModelService {
    static IPositionHisModelService getInstance() {
        return (IPositionHisModelService) InstanceGenUtil.getSingletonInstance(PositionHisModelServiceImpl.class);
    }

    DynamicObject[] batchChange(DynamicObject[] positions);

    void reviseVersion(DynamicObject[] positions);

    DynamicObject revisePositionVersion(DynamicObject position);

    void deleteBo(String entityNumber, Set<Long> boidSet);
}
