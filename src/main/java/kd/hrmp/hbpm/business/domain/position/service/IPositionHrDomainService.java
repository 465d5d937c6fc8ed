/*
 * Declares the position domain queries: existence checks, current and historical versions by id,
 * boid and date, and the job grade and level fields of historical versions.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface IPositionHrDomainService {
    DynamicObject[] queryPositionExist(List<Long> positionIdList);

    List<DynamicObject> getPositionHis(List<Long> positionIds, Date date, String selectFields);

    DynamicObject[] queryPosition(List<Long> positionIdList, String selectFields);

    List<Long> notExistIds(List<Long> positionIdList);

    List<DynamicObject> getEffectVersionByPositionBoIdAndBsed(List<Long> boidList, Date bsed);

    DynamicObject[] queryHisVersionJobLevelAndJobGrade(List<Long> positionIdList, List<String> numbers, Date date);

    DynamicObject[] queryPositionByBOID(Set<Long> boidSet);
}
