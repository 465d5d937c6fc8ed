/*
 * Declares the service that keeps the change log of position versions (before and after version
 * per business object); getInstance returns the shared implementation.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionFutureServiceImpl;

public interface IPositionFutureService {
    static IPositionFutureService getInstance() {
        return (IPositionFutureService) InstanceGenUtil.getSingletonInstance(PositionFutureServiceImpl.class);
    }

    void saveOrUpdatePostionLog(Map<Long, DynamicObject> beforeMap, List<DynamicObject> afterData);

    void updatePositionLog(DynamicObject[] afterversions);
}
