/*
 * Declares the position-relation application service, which saves, changes and deletes the
 * reporting and cooperation relations of positions; getInstance returns the shared implementation.
 */
package kd.hrmp.hbpm.business.application.service;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.InstanceGenUtil;
import kd.hrmp.hbpm.business.application.service.impl.PositionRelationServiceApplicationImpl;

public interface IPositionRelationServiceApplication {
    static IPositionRelationServiceApplication getInstance() {
        return (IPositionRelationServiceApplication) InstanceGenUtil.getSingletonInstance(PositionRelationServiceApplicationImpl.class);
    }

    void saveSysRelation(List<DynamicObject> positions);

    void saveCooperationRelation(List<DynamicObject> positions);

    void changeCooperationRelation(List<DynamicObject> positions);

    void deleteRelationByPosition(Set<Long> positionIdList);

    void deleteRelation(DynamicObject[] positions);
}
