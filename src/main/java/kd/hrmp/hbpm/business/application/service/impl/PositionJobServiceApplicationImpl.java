/*
 * Builds, for each position boid, a map of its job information as of an effective date. It first
 * reads the position history at that date and gathers the job, job-grade and job-level ids it
 * refers to. Each group is then queried in a batch and indexed by boid. Each position's entry is
 * assembled from these lookups, and any reference that cannot be found is stored as null.
 */
package kd.hrmp.hbpm.business.application.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbpm.business.application.service.IPositionJobServiceApplication;
import kd.hrmp.hbpm.business.domain.position.service.IPositionJobService;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionJobServiceImpl;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.utils.PositionUtils;

/**
 * @Description 岗位维度调用序列服务的实现类
 */
public class PositionJobServiceApplicationImpl implements IPositionJobServiceApplication {

    /**
     * Set once in the constructor from the singleton instance, and used for every job, grade and
     * level query.
     */
    private IPositionJobService positionJobService;

    public PositionJobServiceApplicationImpl() {
        this.positionJobService = PositionJobServiceImpl.getInstance();
    }

    /**
     * @param positionBoIds 岗位 BoId
     * @param effectDate    生效日期
     * @return 岗位-职务|序列|序列分类|职等下限|职等上限|职级下限|职级上限
     * @description 查询岗位相关的序列
     */
    @Override
    public Map<Long, Map<String, Object>> queryPositionRefJobHisInfo(List<Long> positionBoIds, Date effectDate) {
        Map<Long, Map<String, Object>> positionRefJobHisInfoMap = Maps.newHashMapWithExpectedSize(positionBoIds.size());
        // 岗位历史信息
        DynamicObject[] positionHisInfo = PositionQueryRepository.getInstance().queryPositionHisInfo(positionBoIds, effectDate);
        if (PositionUtils.isArrayEmpty(positionHisInfo)) {
            return positionRefJobHisInfoMap;
        }
        List<Long> jobBoIds = Lists.newArrayListWithExpectedSize(positionHisInfo.length);
        List<Long> jobGradeBoIds = Lists.newArrayListWithExpectedSize(positionHisInfo.length);
        List<Long> jobLevelBoIds = Lists.newArrayListWithExpectedSize(positionHisInfo.length);
        // Zero ids are left out. The grade and level lists can each get two ids per position, one
        // low and one high, and duplicates are not removed.
        getPositionJobInfo(positionHisInfo, jobBoIds, jobGradeBoIds, jobLevelBoIds);
        Map<Long, DynamicObject> jobHisAndRefHis = handleJobInfo(jobBoIds, effectDate);
        Map<Long, Map<String, Object>> jobGradeHisInfo = handleGradeOrLevelInfo(positionJobService.queryGradeHisInfo(jobGradeBoIds, effectDate, "IHBJMJobGradeService"));
        Map<Long, Map<String, Object>> jobLevelHisInfo = handleGradeOrLevelInfo(positionJobService.queryLevelHisInfo(jobLevelBoIds, effectDate, "IHBJMJobLevelService"));
        handlePositionRefJobHisInfo(positionRefJobHisInfoMap, positionHisInfo, jobHisAndRefHis, jobGradeHisInfo, jobLevelHisInfo);
        return positionRefJobHisInfoMap;
    }

    /**
     * Job data is read in two steps. The job ids from queryJobHis are passed to
     * queryJobHisAndRefHis. The result is keyed by job boid, which matches the position's job
     * field that is looked up later. If two rows share a boid, the later one is kept.
     */
    private Map<Long, DynamicObject> handleJobInfo(List<Long> jobBoIds, Date effectDate) {
        Map<Long, DynamicObject> jobInfo = Maps.newHashMapWithExpectedSize(jobBoIds.size());
        // 序列历史信息 ids
        List<Long> jobHisIds = jobHisIds(jobBoIds, effectDate);
        // 序列历史 + 序列信息 + 序列分类信息 + 序列族的信息
        DynamicObject[] jobHisAndRefHis = positionJobService.queryJobHisAndRefHis(jobHisIds);
        if (PositionUtils.isArrayEmpty(jobHisAndRefHis)) {
            return jobInfo;
        }
        for (DynamicObject jobHisAndRef : jobHisAndRefHis) {
            jobInfo.put(jobHisAndRef.getLong("boid"), jobHisAndRef);
        }
        return jobInfo;
    }

    private List<Long> jobHisIds(List<Long> jobBoIds, Date effectDate) {
        List<Long> jobHisIds = Lists.newArrayListWithExpectedSize(jobBoIds.size());
        List<Map<String, Object>> jobHisInfos = positionJobService.queryJobHis(jobBoIds, effectDate);
        if (CollectionUtils.isEmpty(jobHisInfos)) {
            return jobHisIds;
        }
        // The id is parsed from its string form, so any numeric type stored under "id" gives a
        // Long.
        jobHisInfos.stream().forEach(jobHisInfo -> jobHisIds.add(Long.parseLong(jobHisInfo.get("id").toString())));
        return jobHisIds;
    }

    private void getPositionJobInfo(DynamicObject[] positionHisInfos, List<Long> jobBoIds, List<Long> jobGradeBoIds, List<Long> jobLevelBoIds) {
        for (DynamicObject positionHisInfo : positionHisInfos) {
            long jobId = positionHisInfo.getLong("job");
            long lowJobLevelId = positionHisInfo.getLong("lowjoblevel");
            long highJobLevelId = positionHisInfo.getLong("highjoblevel");
            long lowJobGradeId = positionHisInfo.getLong("lowjobgrade");
            long highJobGradeId = positionHisInfo.getLong("highjobgrade");
            if (jobId != 0) {
                jobBoIds.add(jobId);
            }
            if (lowJobGradeId != 0) {
                jobGradeBoIds.add(lowJobGradeId);
            }
            if (highJobGradeId != 0) {
                jobGradeBoIds.add(highJobGradeId);
            }
            if (lowJobLevelId != 0) {
                jobLevelBoIds.add(lowJobLevelId);
            }
            if (highJobLevelId != 0) {
                jobLevelBoIds.add(highJobLevelId);
            }
        }
    }

    /**
     * Indexes grade or level rows by boid for lookup by the position's low and high fields. The
     * boid value must already be a Long, or the cast fails. An empty or null input returns an
     * empty map.
     */
    private Map<Long, Map<String, Object>> handleGradeOrLevelInfo(List<Map<String, Object>> jobGradeOrLevelHisInfo) {
        Map<Long, Map<String, Object>> gradeOrLevelInfo = Maps.newHashMapWithExpectedSize(16);
        if (CollectionUtils.isEmpty(jobGradeOrLevelHisInfo)) {
            return gradeOrLevelInfo;
        }
        for (Map<String, Object> jobGradeOrLevel : jobGradeOrLevelHisInfo) {
            gradeOrLevelInfo.put((Long) jobGradeOrLevel.get("boid"), jobGradeOrLevel);
        }
        return gradeOrLevelInfo;
    }

    private void handlePositionRefJobHisInfo(Map<Long, Map<String, Object>> positionRefJobHisInfoMap,
                                             DynamicObject[] positionHisInfo, Map<Long,
                                             DynamicObject> jobHisAndRefHis,
                                             Map<Long, Map<String, Object>> jobGradeHisInfo,
                                             Map<Long, Map<String, Object>> jobLevelHisInfo) {
        // Every position gets an entry even when its references are missing. For example, a
        // position whose job is not found gets null for jobinfo, jobseq, jobfamily and jobclass.
        for (DynamicObject dynamicObject : positionHisInfo) {
            Map<String, Object> positionJobHisInfo = Maps.newHashMapWithExpectedSize(positionHisInfo.length);
            positionRefJobHisInfoMap.put(dynamicObject.getLong("boid"), positionJobHisInfo);
            positionJobHisInfo.put("id", dynamicObject.getLong("id"));
            positionJobHisInfo.put("boid", dynamicObject.getLong("boid"));
            DynamicObject jobRefInfo = jobHisAndRefHis.get(dynamicObject.getLong("job"));
            // Only jobinfo includes id and boid. Sequence, family and class carry just the number
            // and the localized name.
            positionJobHisInfo.put("jobinfo", transferDynamicObjectToMap(jobRefInfo, true));
            positionJobHisInfo.put("jobseq", transferDynamicObjectToMap(jobRefInfo != null ? jobRefInfo.getDynamicObject("jobseq") : null, false));
            positionJobHisInfo.put("jobfamily", transferDynamicObjectToMap(jobRefInfo != null ? jobRefInfo.getDynamicObject("jobfamily") : null, false));
            positionJobHisInfo.put("jobclass", transferDynamicObjectToMap(jobRefInfo != null ? jobRefInfo.getDynamicObject("jobclass") : null, false));
            positionJobHisInfo.put("lowjobgrade", jobGradeHisInfo.get(dynamicObject.getLong("lowjobgrade")));
            positionJobHisInfo.put("highjobgrade", jobGradeHisInfo.get(dynamicObject.getLong("highjobgrade")));
            positionJobHisInfo.put("lowjoblevel", jobLevelHisInfo.get(dynamicObject.getLong("lowjoblevel")));
            positionJobHisInfo.put("highjoblevel", jobLevelHisInfo.get(dynamicObject.getLong("highjoblevel")));
        }
    }

    /**
     * Returns null when HRObjectUtils reports the object as empty, so callers store null rather
     * than an empty map.
     */
    private Map<String, Object> transferDynamicObjectToMap(DynamicObject dynamicObject, boolean isAllField) {
        if (HRObjectUtils.isEmpty(dynamicObject)) {
            return null;
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        if (isAllField) {
            result.put("id", dynamicObject.getLong("id"));
            result.put("boid", dynamicObject.getLong("boid"));
        }
        result.put("number", dynamicObject.getString("number"));
        result.put("name", dynamicObject.getLocaleString("name"));
        return result;
    }
}
