/*
 * Keeps position relations in the timeline-managed entity hbpm_positionrelation. The domain
 * relation service builds or queries the relation objects, and TimelineService saves or deletes
 * them in batches. When a position changes, its existing cooperation relations are re-dated to the
 * new version first, and new cooperation relations are then generated from the positions.
 */
package kd.hrmp.hbpm.business.application.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.application.service.IPositionRelationServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.domain.relation.service.IPositionRelationService;
import kd.hrmp.hbpm.business.infrastructure.client.timeline.TimelineService;

/**
 * 岗位关系维护应用服务实现类
 */
public class PositionRelationServiceApplicationImpl implements IPositionRelationServiceApplication {

    /**
     * 保存时生成岗位的系统关系
     *
     * @param positions 岗位
     */
    @Override
    public void saveSysRelation(List<DynamicObject> positions) {
        // A null or empty list from the assembler skips the save entirely.
        List<DynamicObject> relationList = IPositionRelationService.getInstance().assembleSysRelation(positions);
        if (!CollectionUtils.isEmpty(relationList)) {
            TimelineService.newTimeLineBatchSave("hbpm_positionrelation", relationList);
        }
    }

    /**
     * 保存时生成合作关系
     *
     * @param positions 岗位
     */
    @Override
    public void saveCooperationRelation(List<DynamicObject> positions) {
        List<DynamicObject> cooperationRelationList = IPositionRelationService.getInstance().assembleCooperationRelation(positions);
        if (!CollectionUtils.isEmpty(cooperationRelationList)) {
            TimelineService.newTimeLineBatchSave("hbpm_positionrelation", cooperationRelationList);
        }
    }

    /**
     * 岗位变动时，修改合作关系
     *
     * @param positions 岗位
     */
    @Override
    public void changeCooperationRelation(List<DynamicObject> positions) {
        // Existing cooperation relations are copied into new objects. Each copy takes the
        // position's bsed as its start date and bsled as its end date, has its parent cleared, and
        // is batch-saved. The positions are matched by boid, so duplicate boids in the input make
        // toMap throw. Each relation's role.id is looked up in that map.
        List<DynamicObject> cooperationRelationListFromDB = IPositionRelationService.getInstance().queryCooperationRelationByPosition(positions);
        if (!CollectionUtils.isEmpty(cooperationRelationListFromDB)) {
            Map<Long, DynamicObject> posIdToDynMap = positions.stream().collect(Collectors.toMap(pos -> pos.getLong("boid"), pos -> pos));
            Set<String> handledKeys = Sets.newHashSetWithExpectedSize(cooperationRelationListFromDB.size());
            List<DynamicObject> relations = Lists.newArrayListWithExpectedSize(cooperationRelationListFromDB.size());
            for (DynamicObject relationFromDB : cooperationRelationListFromDB) {
                // 同一岗位同一汇报类型有多个关系的情况，这里只取一条
                long posId = relationFromDB.getLong("role.id"), reportingTypeId = relationFromDB.getLong("reportingtype.id");
                // The key is the two ids joined by "_", so only the first relation read for each
                // position and reporting-type pair is copied.
                String key = posId + "_" + reportingTypeId;
                if (!handledKeys.add(key)) {
                    continue;
                }
                DynamicObject position = posIdToDynMap.get(posId);
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("hbpm_positionrelation");
                HRDynamicObjectUtils.copy(relationFromDB, relation);
                relation.set("startdate", position.getDate("bsed"));
                relation.set("enddate", position.getDate("bsled"));
                relation.set("parent", null);
                relations.add(relation);
            }
            TimelineService.newTimeLineBatchSave("hbpm_positionrelation", relations);
        }
        // 再按岗位生成合作关系
        saveCooperationRelation(positions);
    }

    /**
     * 删除岗位的关系
     *
     * @param positionIdList 岗位id列表
     */
    @Override
    public void deleteRelationByPosition(Set<Long> positionIdList) {
        // Deletes every relation the domain service returns for these positions, whatever its
        // dates.
        List<DynamicObject> relationListFromDB = IPositionRelationService.getInstance().queryRelationByPosition(positionIdList);
        List<Long> ids = relationListFromDB.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        TimelineService.deleteTimeLine("hbpm_positionrelation", ids);
    }

    @Override
    public void deleteRelation(DynamicObject[] positions) {
        // Only future reporting relations of the given positions are deleted, and relations that
        // are already in effect stay.
        List<Long> posBoids = Arrays.stream(positions).map(dynamicObject -> dynamicObject.getLong("boid")).collect(Collectors.toList());
        // 查询岗位所有未来的汇报关系
        DynamicObject[] reportingRelations = ReportingrelationQueryRepository.getInstance().queryAllFutureReportRelation(posBoids);
        List<Long> ids = Arrays.stream(reportingRelations).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
        TimelineService.deleteTimeLine("hbpm_positionrelation", ids);
    }
}
