/*
 * Reads HR position data and rebuilds historical views of it. Most queries go to hbpm_positionhr
 * through queryPositions, which always loads a fixed field list and puts any caller fields in
 * front of it. History lookups pick the versions whose bsed to bsled range covers a date. They
 * then swap parent, administrative organization and reporting-relation entries for the versions
 * valid on that same date, so the returned objects form one consistent snapshot. A lazily created
 * singleton is exposed through getInstance.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.IPositionHrDomainService;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;

public class PositionHrDomainService implements IPositionHrDomainService {

    /**
     * INSTANCE is created only when getInstance first touches this holder class, and class
     * initialisation guarantees it is built once.
     */
    private static class PositionHrDomainServiceInstance {
        private static PositionHrDomainService INSTANCE = new PositionHrDomainService();
    }

    public static PositionHrDomainService getInstance() {
        return PositionHrDomainServiceInstance.INSTANCE;
    }


    @Override
    public DynamicObject[] queryPositionExist(List<Long> positionIdList) {
        // Existence is checked against hbpm_stposition rather than hbpm_positionhr, by boid plus
        // the current-version filter, and only id and boid are read.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_stposition");

        // 岗位id
        QFilter idFilter = new QFilter("boid", "in", positionIdList);
        // 是否当前版本
        QFilter iscurrentVersionFilter = PositionUtils.commentCurrentFilter();


        String field = "id, boid";

        return serviceHelper.queryOriginalArray(field, new QFilter[]{idFilter, iscurrentVersionFilter});
    }

    @Override
    public List<DynamicObject> getPositionHis(List<Long> positionIds, Date date, String selectFields) {
        QFilter[] hisVersionQFilter = positionHisVersionQFilter(positionIds, null, date);
        if (HRStringUtils.isNotEmpty(selectFields)) {
            // The remapping below needs these fields. When selectFields is empty nothing is
            // appended, and queryPositions loads only its fixed list.
            selectFields = selectFields + ",boid,parent.id,adminorg.id,entryentity,job";
        }
        DynamicObject[] positionhis = queryPositions(selectFields, hisVersionQFilter);

        List<Long> parentids = Lists.newArrayListWithExpectedSize(positionIds.size());
        List<Long> roleids = Lists.newArrayListWithExpectedSize(positionIds.size());
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(positionIds.size());

        // Ids are gathered in one pass so that parents, organizations and reporting relations are
        // each fetched with one batch query for the same date.
        for (DynamicObject position : positionhis) {
            long parentid = position.getLong("parent.id");
            parentids.add(parentid);
            long boid = position.getLong("boid");
            roleids.add(boid);
            long adminorg = position.getLong("adminorg.id");
            orgIds.add(adminorg);
        }

        Map<Long, Long> orghisMap = handleOrgHis(orgIds, date);
        Map<Long, Long> parenthisMap = handleParentPositionHis(parentids, date);
        Map<String, List<DynamicObject>> relationhisMap = handleRelationHis(roleids, date);

        for (DynamicObject position : positionhis) {
            // Each reference is replaced by the id of the version valid on the date, looked up by
            // business-object id, and an id with no such version becomes null. entryentity is
            // rebuilt from that date's reporting relations.
            position.set("parent", parenthisMap.get(position.getLong("parent.id")));
            position.set("adminorg", orghisMap.get(position.getLong("adminorg.id")));
            position.set("entryentity", buildRelationEntry(relationhisMap, position.getString("boid")));
        }

        return Arrays.stream(positionhis).collect(Collectors.toList());
    }

    public Map<Long, Map<String, DynamicObject>> getPositionHis(Map<Long, Set<Date>> positionBoidDateMap, String selectFields, Set<Long> notExistIds) {

        // 岗位历史状态
        QFilter datastatusFilter = PositionUtils.commentHisFilter();
        // 岗位boid
        QFilter boidFilter = new QFilter("boid", "in", positionBoidDateMap.keySet());
        // 不是当前版本
        QFilter iscurrentversionFilter = new QFilter("iscurrentversion", "=", false);
        if (HRStringUtils.isNotEmpty(selectFields)) {
            selectFields = selectFields + ",boid,parent.id,adminorg.id,entryentity,job";
        }
        DynamicObject[] positionhisArray = queryPositions(selectFields, new QFilter[]{datastatusFilter, boidFilter, iscurrentversionFilter});

        // When there are no historical versions, an empty map is returned and notExistIds is left
        // as it was.
        if (positionhisArray == null || positionhisArray.length == 0) {
            return new HashMap<>(0);
        }

        Map<Long, List<DynamicObject>> positionBoidMap = Arrays.stream(positionhisArray).collect(Collectors.groupingBy(position -> position.getLong("boid")));
        Map<Long, Map<String, DynamicObject>> resultMap = new HashMap<>(positionBoidMap.size() * 2);
        for (Map.Entry<Long, List<DynamicObject>> entry : positionBoidMap.entrySet()) {
            Long boid = entry.getKey();
            // A boid with at least one historical version is removed from the caller's set even if
            // none of its dates match. The set therefore ends up holding only boids with no
            // history.
            notExistIds.remove(boid);
            List<DynamicObject> positionhisList = entry.getValue();
            Set<Date> queryDateSet = positionBoidDateMap.get(boid);

            // A boid with no dates in the map adds nothing to the result.
            if (CollectionUtils.isEmpty(queryDateSet)) {
                continue;
            }
            for (Date date : queryDateSet) {
                // The query date and both version bounds are truncated to the day and compared
                // inclusively. A version from day 1 through day 10 matches queries on day 1 and at
                // any time on day 10, but not on day 11. Versions with a null bound never match,
                // and the first matching version in query order wins.
                Date queryDate = HRDateTimeUtils.truncateDate(date);
                for (DynamicObject position : positionhisList) {
                    Date bsed = HRDateTimeUtils.truncateDate(position.getDate("bsed"));
                    Date bsled = HRDateTimeUtils.truncateDate(position.getDate("bsled"));
                    if (bsed != null && bsled != null && bsed.compareTo(queryDate) <= 0 && queryDate.compareTo(bsled) <= 0) {
                        Map<String, DynamicObject> returnDateMap = resultMap.getOrDefault(boid, new HashMap<>());
                        // Results are keyed by the yyyy-MM-dd form of the date, so two requested
                        // times on the same day collapse into one entry.
                        returnDateMap.put(HRDateTimeUtils.format(queryDate, "yyyy-MM-dd"), position);
                        resultMap.put(boid, returnDateMap);
                        break;
                    }
                }
            }
        }
        return resultMap;
    }

    @Override
    public DynamicObject[] queryPosition(List<Long> positionIdList, String selectFields) {
        // 岗位id
        QFilter idFilter = new QFilter("id", "in", positionIdList);
        // 是否当前版本
        QFilter currentVersionFilter = PositionUtils.commentCurrentFilter();
        if (HRStringUtils.isNotEmpty(selectFields)) {
            selectFields = selectFields + ",boid,parent.id,adminorg.id,entryentity";

        }
        DynamicObject[] positionDyns = queryPositions(selectFields, new QFilter[]{idFilter, currentVersionFilter});

        // A non-empty selectFields always gets entryentity appended, so relations are rebuilt
        // exactly when selectFields is non-empty.
        if (HRStringUtils.isNotEmpty(selectFields) && selectFields.contains("entryentity")) {
            Map<Long, Long> relatedMap = Maps.newHashMapWithExpectedSize(positionDyns.length);
            // Keying the map by boid removes duplicate boids before the reporting-relation query.
            Arrays.stream(positionDyns).forEach(dyn -> relatedMap.put(dyn.getLong("boid"), dyn.getLong("boid")));
            Collection<Long> boIdList = relatedMap.values();
            List<DynamicObject> positionReportingDyns = ReportingrelationQueryRepository.getInstance().queryReportRelationPartialInfo(boIdList);

            // Relations are grouped by the string form of role.id, which matches the boid string
            // that buildRelationEntry looks up.
            Map<String,List<DynamicObject>> relationHisMap = positionReportingDyns.stream().collect(Collectors.groupingBy(data->data.getString("role.id")));


            for(DynamicObject position:positionDyns){
                position.set("entryentity", buildRelationEntry(relationHisMap, position.getString("boid")));
            }
        }
        return positionDyns;
    }

    /**
     * There is no current-version filter here, so any listed id is returned, whether that version
     * is historical or current.
     */
    public DynamicObject[] queryPositionByIds(List<Long> positionIdList, String selectFields){
        // 岗位id
        QFilter idFilter = new QFilter("id", "in", positionIdList);
        if (HRStringUtils.isNotEmpty(selectFields)) {
            selectFields = selectFields + ",boid,parent.id,adminorg.id";

        }
        return queryPositions(selectFields, new QFilter[]{idFilter});
    }


    //历史版本查询过滤条件
    private QFilter[] positionHisVersionQFilter(List<Long> positionIdList, List<String> numbers, Date date){
        // 岗位历史状态
        QFilter qFilter = PositionUtils.commentHisFilter();
        // Each condition is added only when its input is non-empty. A null list or a null date
        // widens the query instead of narrowing it to nothing.
        if (!CollectionUtils.isEmpty(positionIdList)) {
            // 岗位boid
            qFilter.and("boid", "in", positionIdList);
        }

        if (!CollectionUtils.isEmpty(numbers)) {
            // 岗位编码
            qFilter.and("number", "in", numbers);
        }


        if (date != null) {
            // Both bounds are inclusive on the truncated day, the filter form of the in-memory
            // check in the overload that takes a boid-to-date map.
            QFilter bsedFilter = new QFilter("bsed", "<=", HRDateTimeUtils.truncateDate(date));
            QFilter bsledFilter = new QFilter("bsled", ">=", HRDateTimeUtils.truncateDate(date));
            qFilter.and(bsedFilter).and(bsledFilter);
        }

        return new QFilter[]{qFilter};
    }

    /**
     * 汇报关系处理
     */
    private  DynamicObjectCollection buildRelationEntry(Map<String, List<DynamicObject>> relationhisMap, String boid) {
        // Builds fresh entry rows rather than reusing the relation objects, copying reportingtype
        // to reporttype and parent to targetpos. A boid without relations yields an empty
        // collection.
        DynamicObjectCollection coll = new DynamicObjectCollection();
        List<DynamicObject> list = relationhisMap.get(boid);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");
        if (!CollectionUtils.isEmpty(list)) {
            for (DynamicObject relation : list) {
                DynamicObject dy = serviceHelper.generateEmptyEntryDynamicObject("entryentity");
                dy.set("reporttype", relation.get("reportingtype"));
                dy.set("targetpos", relation.get("parent"));
                coll.add(dy);
            }
        }
        return coll;
    }



    /**
     * 组织历史处理
     */
    private Map<Long, Long> handleOrgHis(List<Long> orgIds, Date date) {
        // The keys of the returned map serve as organization ids and each value's id as the
        // replacement version id. A null reply yields an empty map.
        Map<Long, DynamicObject> orghis = HaosMServiceHelper.adminOrgInfoQuery(orgIds, date);

        Map<Long, Long> orghisMap = Maps.newHashMapWithExpectedSize(orgIds.size());
        if (orghis == null) {
            return orghisMap;
        }
        orghis.forEach((boid, dyn) -> {
            orghisMap.put(boid, dyn.getLong("id"));
        });
        return orghisMap;
    }



    private Map<Long, Long> handleParentPositionHis(List<Long> parentids, Date date) {
        DynamicObject[] parents = PositionQueryRepository.getInstance().queryPositionHisId(parentids, date);
        // toMap expects each parent boid to come back once. Parents not found are simply absent,
        // and the caller then sets null.
        return Arrays.stream(parents).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getLong("id")));
    }

    private Map<String, List<DynamicObject>> handleRelationHis(List<Long> roleIds, Date date) {
        DynamicObject[] relations = ReportingrelationQueryRepository.getInstance().queryRelationhis(roleIds, date);
        return Arrays.stream(relations).collect(Collectors.groupingBy(data -> data.getString("role.id")));
    }


    public DynamicObject[] queryPositions(String selectFields, QFilter[] qFilters) {
        // Every query loads the fixed field list below with the caller's fields in front, so a
        // field named in both is listed twice.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionhr");

        String field = "id, boid,sourcevid,datastatus,name, number, adminorg, org, parent, establishmentdate, positiontype, positiontype.ismanagetype," +
                "countryregion, city, workplace, isleader, description, posorientation, posduty, posstandard, diplomareq, agereq, knowledgereq, skillreq, abilityreq,"+
                " experiencereq, jobscm, job.jobseq, job, job.name,"+
                "job.jobfamily, job.jobclass, joblevelscm,jobgradescm,lowjoblevel, highjoblevel, lowjobgrade, highjobgrade, bsed, bsled, "+
                "highjoblevel.joblevelscm,highjobgrade.jobgradescm, firstbsed,isstandardpos,entryentity,"+
                "applicableorgentity,applicableorgentity.applicableorg,applicableorgentity.applicableorg.id,applicableorgentity.iscontainsu";
        if (!HRStringUtils.isEmpty(selectFields)) {
            field = selectFields + "," + field;
        }
        return serviceHelper.load(field, qFilters);
    }


    @Override
    public List<Long> notExistIds(List<Long> positionIdList) {
        List<Long> notExist = Lists.newArrayListWithExpectedSize(positionIdList.size());
        DynamicObject[] positionDyns = PositionHrDomainService.getInstance().queryPositionExist(positionIdList);
        List<Long> existBoids = Arrays.stream(positionDyns).map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        // Keeps input order and duplicates. Each id is tested with List.contains, so the cost
        // grows with the product of the two list sizes.
        for (Long id : positionIdList) {
            if (! existBoids.contains(id)  ) {
                notExist.add(id);
            }
        }
        return notExist;
    }


    @Override
    public List<DynamicObject> getEffectVersionByPositionBoIdAndBsed(List<Long> boidList, Date bsed) {
        // A missing or future date is clamped to today, so only versions effective by today are
        // considered.
        if (bsed == null || HRDateTimeUtils.dayAfter(HRDateTimeUtils.truncateDate(bsed), HRDateTimeUtils.getNowDate())){
            bsed = HRDateTimeUtils.getNowDate();
        }
        //最新版本是否为待生效状态，不是则在历史表中获取，否则在正式表中获取。
        List<DynamicObject> effectivePositionList = new ArrayList<>();
        List<Long> toQueryEffectVersionBoIdList = new ArrayList<>();
        DynamicObject[] positions = queryHisVersionJobLevelAndJobGrade(boidList, new ArrayList<>(), bsed);
        for (DynamicObject position : positions) {
            // A history row in to-be-effective status is replaced by the current version of its
            // boid, fetched in one batch below. All other rows are returned as loaded and come
            // ahead of the re-queried ones.
            if (HRStringUtils.equals(HisModelDataStatusEnum.TO_BE_EFFECT.getStatus(), position.getString("datastatus"))) {
                toQueryEffectVersionBoIdList.add(position.getLong("boid"));
                continue;
            }
            effectivePositionList.add(position);
        }

        DynamicObject[] reQueryPositions = PositionQueryRepository.getInstance().queryCurrentVersionJobLevelAndJobGrade(toQueryEffectVersionBoIdList);
        effectivePositionList.addAll(Arrays.asList(reQueryPositions));
        return effectivePositionList;
    }


    @Override
    public DynamicObject[] queryHisVersionJobLevelAndJobGrade(List<Long> positionIdList, List<String> numbers, Date date){
        QFilter[] hisVersionQFilter = positionHisVersionQFilter(positionIdList, numbers, date);
        // These fields are passed as selectFields, so they are loaded in addition to the fixed
        // list in queryPositions.
        String field = "id, datastatus, boid, lowjoblevel.id, highjoblevel.id, lowjobgrade.id, highjobgrade.id," +
                "joblevelscm,jobgradescm";
        return queryPositions(field, hisVersionQFilter);
    }

    @Override
    public DynamicObject[] queryPositionByBOID(Set<Long> boidSet) {
        String selectFields = "id, adminorg.id, name, number,parent.id,establishmentdate, bsed, firstbsed, boid" ;
        return PositionQueryRepository.getInstance().queryPositionByBOID(boidSet,selectFields);
    }
}
