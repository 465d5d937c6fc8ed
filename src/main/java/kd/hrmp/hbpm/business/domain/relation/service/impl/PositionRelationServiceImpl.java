/*
 * Turns position records into new hbpm_positionrelation objects and reads such relations back; the
 * assemble methods build the objects but do not save them. assembleSysRelation builds one relation
 * per position from the position's own parent. assembleCooperationRelation builds one relation per
 * row of the position's entryentity. Both put the position's boid in role and copy its effective
 * dates and audit fields. The two query methods filter on that same role value through
 * TimelineService, and queryCooperationRelationByPosition leaves out the reportingtype 1010 rows
 * that assembleSysRelation writes.
 */
package kd.hrmp.hbpm.business.domain.relation.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.relation.service.IPositionRelationService;
import kd.hrmp.hbpm.business.infrastructure.client.timeline.TimelineService;
import kd.hrmp.hbpm.common.util.AdaptHisUtil;

public class PositionRelationServiceImpl implements IPositionRelationService {
    @Override
    public List<DynamicObject> assembleSysRelation(List<DynamicObject> positions) {
        // Null or empty input yields a new, empty, mutable list rather than null.
        if(CollectionUtils.isEmpty(positions)){
            return new ArrayList<>();
        }
        List<DynamicObject> relationList = new ArrayList<>(positions.size());
        // Output matches input one to one: three positions give three relations in the same order,
        // each pointing at its position's parent, with sourcetype and reportingtype both fixed at
        // 1010.
        positions.forEach(position -> {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("hbpm_positionrelation");
            relation.set("sourcetype",1010L);
            relation.set("reportingtype",1010L);
            relation.set("role",position.getLong("boid"));
            relation.set("parent",position.getDynamicObject("parent"));
            relation.set("initdatasource", position.getString("initdatasource"));
            relation.set("startdate", position.getDate("bsed"));
            relation.set("enddate", position.getDate("bsled"));
            relation.set("createtime", position.get("createtime"));
            relation.set("creator", position.get("creator"));
            relation.set("modifier", position.get("modifier"));
            relation.set("modifytime", position.get("modifytime"));
            relationList.add(relation);
        });
        return relationList;
    }

    @Override
    public List<DynamicObject> assembleCooperationRelation(List<DynamicObject> positions) {
        if(CollectionUtils.isEmpty(positions)){
            return new ArrayList<>();
        }
        List<DynamicObject> relationList = new ArrayList<>();
        // Fetched once before the loop and reused for every row whose position is TO_BE_EFFECT.
        Date date2999 = AdaptHisUtil.getDate2999(null);
        positions.forEach(position -> {
            DynamicObjectCollection relEntity = position.getDynamicObjectCollection("entryentity");
            // Positions without entry rows add nothing, so two positions with three rows and zero
            // rows yield three relations.
            if(relEntity!= null && relEntity.size()>0){
                for (DynamicObject rel : relEntity) {
                    DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("hbpm_positionrelation");
                    relation.set("sourcetype",1010L);
                    relation.set("role",position.getLong("boid"));
                    relation.set("reportingtype",rel.getDynamicObject("reporttype"));
                    relation.set("parent",rel.getDynamicObject("targetpos"));
                    relation.set("initdatasource", position.getString("initdatasource"));
                    relation.set("startdate", position.getDate("bsed"));
                    relation.set("enddate", position.getDate("bsled"));
                    // For a position whose datastatus is TO_BE_EFFECT, the getDate2999 value
                    // replaces the bsled end date set just above.
                    if(HRStringUtils.equals(position.getString("datastatus"), HisModelDataStatusEnum.TO_BE_EFFECT.getStatus())){
                        relation.set("enddate", date2999);
                    }
                    relation.set("createtime", position.get("createtime"));
                    relation.set("creator", position.get("creator"));
                    relation.set("modifier", position.get("modifier"));
                    relation.set("modifytime", position.get("modifytime"));
                    relationList.add(relation);
                }
            }
        });
        return relationList;
    }

    @Override
    public List<DynamicObject> queryCooperationRelationByPosition(List<DynamicObject> positions) {
        // Duplicate boids collapse in the set, so each role value is queried only once.
        Set<Long> positionBoIdSet = positions.stream().map(dyn -> {
            return dyn.getLong("boid");
        }).collect(Collectors.toSet());
        QFilter filter = new QFilter("role","in",positionBoIdSet);
        // Drops relations written with reportingtype 1010, leaving those whose type came from an
        // entry row's reporttype.
        filter.and(new QFilter("reportingtype","!=", 1010L));
        return TimelineService.queryTimespanByQFilter("hbpm_positionrelation",filter);
    }

    @Override
    public List<DynamicObject> queryRelationByPosition(Set<Long> positionIdList) {
        // Matches on role, which the assemble methods fill with position boids, so the set must
        // hold boids for stored relations to be found.
        QFilter filter = new QFilter("role","in",positionIdList);
        return TimelineService.queryTimespanByQFilter("hbpm_positionrelation",filter);
    }
}
