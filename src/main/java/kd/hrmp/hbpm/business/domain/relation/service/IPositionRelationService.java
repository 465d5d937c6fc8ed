/*
 * Declares the position-relation service, which builds relation records from positions and queries
 * stored relations by position; getInstance returns the shared implementation.
 */
package kd.hrmp.hbpm.business.domain.relation.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hbpm.business.domain.relation.service.impl.PositionRelationServiceImpl;

public interface IPositionRelationService {
    /**
     * Every caller gets the same PositionRelationServiceImpl object from
     * InstanceGenUtil.getSingletonInstance, so the implementation must keep no per-call state.
     */
    static IPositionRelationService getInstance() {
        return (IPositionRelationService) InstanceGenUtil.getSingletonInstance(PositionRelationServiceImpl.class);
    }

    List<DynamicObject> assembleSysRelation(List<DynamicObject> positions);

    List<DynamicObject> assembleCooperationRelation(List<DynamicObject> positions);

    List<DynamicObject> queryCooperationRelationByPosition(List<DynamicObject> positions);

    List<DynamicObject> queryRelationByPosition(Set<Long> positionIdList);
}
