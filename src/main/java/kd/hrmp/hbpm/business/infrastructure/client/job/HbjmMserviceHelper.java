/*
 * Reads job grades and levels belonging to the hbjm app, either directly from hbjm_jobgradehr and
 * hbjm_joblevelhr or through remote hbjm services. The two map builders group current-version
 * grade or level records under each requested scheme id. getRange then narrows one such group to
 * the entries whose sequence lies between a record's low and high references. The remaining
 * methods forward business ids and a version date to hbjm services and return their HrApiResponse
 * as received. Every member except getInstance is static.
 */
package kd.hrmp.hbpm.business.infrastructure.client.job;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

public class HbjmMserviceHelper {

    private HbjmMserviceHelper() {

    }

    /**
     * Holder class: INSTANCE is created only when getInstance first touches it.
     */
    private static class MserviceQueryInstance {
        private static HbjmMserviceHelper INSTANCE = new HbjmMserviceHelper();
    }

    public static HbjmMserviceHelper getInstance() {
        return MserviceQueryInstance.INSTANCE;
    }

    /**
     * The result is keyed by every requested scheme id, and each inner map goes from grade id to
     * grade record.
     */
    public static Map<Long, Map<Long, DynamicObject>> getGradeScmIdToGradeMap(List<Long> gradeScmIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbjm_jobgradehr");
        QFilter qFilter = new QFilter("jobgradescm.fbasedataid", "in", gradeScmIdList);
        QFilter isCurrentVersion = new QFilter("iscurrentversion", "=", "1");
        // Loads only current-version rows, and only their id, sequence and scheme fields.
        DynamicObject[] jobgrades = helper.load("id,jobgradeseq,jobgradescm", new QFilter[]{qFilter, isCurrentVersion});
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(gradeScmIdList.size());
        // Each requested id scans all loaded grades, so a grade linked to several schemes appears
        // under each of them. An id with no match still maps to an empty inner map.
        for (Long gradeScmId : gradeScmIdList) {
            Map<Long, DynamicObject> gradeMap = new HashMap<>();
            for (DynamicObject jobgrade : jobgrades) {
                DynamicObjectCollection jobgradescmCol = jobgrade.getDynamicObjectCollection("jobgradescm");
                List<Long> jobgradescmIdList = jobgradescmCol.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
                if (jobgradescmIdList.contains(gradeScmId)) {
                    gradeMap.put(jobgrade.getLong("id"), jobgrade);
                }
            }
            result.put(gradeScmId, gradeMap);
        }
        return result;
    }

    /**
     * Uses the same grouping as getGradeScmIdToGradeMap, applied to job levels and their
     * joblevelscm links.
     */
    public static Map<Long, Map<Long, DynamicObject>> getLevelScmIdToLevelMap(List<Long> levelScmIdList) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbjm_joblevelhr");
        QFilter qFilter = new QFilter("joblevelscm.fbasedataid", "in", levelScmIdList);
        QFilter isCurrentVersion = new QFilter("iscurrentversion", "=", "1");
        DynamicObject[] joblevels = helper.load("id,joblevelseq,joblevelscm", new QFilter[]{qFilter, isCurrentVersion});
        Map<Long, Map<Long, DynamicObject>> result = new HashMap<>(levelScmIdList.size());
        for (Long levelScmId : levelScmIdList) {
            Map<Long, DynamicObject> levelMap = new HashMap<>();
            for (DynamicObject joblevel : joblevels) {
                DynamicObjectCollection joblevelscmCol = joblevel.getDynamicObjectCollection("joblevelscm");
                List<Long> joblevelscmIdList = joblevelscmCol.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
                if (joblevelscmIdList.contains(levelScmId)) {
                    levelMap.put(joblevel.getLong("id"), joblevel);
                }
            }
            result.put(levelScmId, levelMap);
        }
        return result;
    }

    /**
     * @Description 按 dyn 的最低/最高序列截取范围
     * @Param dyn 带最低/最高值的数据，gradeLevelsMap 目标序列集合，textEnum 字段标识
     * @Return 落在范围内的各个目标序列
     */
    public static Map<Long, DynamicObject> getRange(DynamicObject dyn, Map<Long, DynamicObject> gradeLevelsMap, JobLevelGradeTextEnum textEnum) {
        Map<Long, DynamicObject> range = new HashMap<>();
        if (CollectionUtils.isEmpty(gradeLevelsMap)) {
            return range;
        }
        // Each bound id is resolved to a sequence through the map. An id not found in the map
        // leaves its sequence at -1, which the filter below treats as no bound.
        long lowFromDyn = dyn == null ? 0L : dyn.getLong(textEnum.getLowSign() + ".id");
        DynamicObject lowDynFromDyn = gradeLevelsMap.get(lowFromDyn);
        int lowSeq = lowDynFromDyn == null ? -1 : lowDynFromDyn.getInt(textEnum.getSeqSign());
        long highFromDyn = dyn == null ? 0L : dyn.getLong(textEnum.getHighSign() + ".id");
        DynamicObject highDynFromDyn = gradeLevelsMap.get(highFromDyn);
        int highSeq = highDynFromDyn == null ? -1 : highDynFromDyn.getInt(textEnum.getSeqSign());
        // When the low and high ids are equal and resolve to an entry, only that entry is returned
        // and the scan is skipped.
        if (lowDynFromDyn != null && lowFromDyn == highFromDyn) {
            range.put(lowFromDyn, lowDynFromDyn);
            return range;
        }
        // highSeq 小于 lowSeq 时设为 -1 即为不限定选取
        if (highSeq != -1 && highSeq < lowSeq) {
            highSeq = -1;
            lowSeq = -1;
        }
        // Example: low seq 3 and high seq 5 keep entries 3, 4 and 5. An unresolved low with high
        // seq 4 keeps every entry up to 4. Low seq 5 with high seq 3 was reset above, so every
        // entry is kept.
        for (DynamicObject gradeLevel : gradeLevelsMap.values()) {
            int seq = gradeLevel.getInt(textEnum.getSeqSign());
            if ((seq >= lowSeq || lowSeq == -1) && (seq <= highSeq || highSeq == -1)) {
                range.put(gradeLevel.getLong("id"), gradeLevel);
            }
        }
        return range;
    }

    /**
     * Remote call to IHBJMJobService in hbjm; the response is cast and passed back without
     * inspecting its result.
     */
    public static HrApiResponse queryJobHisInfoByBoIdToMap(List<Long> jobBoIds, Date versionDate) {
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobService", "queryJobHisInfoByBoIdToMap",
                new Object[]{jobBoIds, versionDate});
    }

    /**
     * Remote call to IHBJMJobGradeService with the grade business ids and version date, passed
     * through in that order.
     */
    public static HrApiResponse queryJobGradeHisinfo(List<Long> jobGradeBoIds, Date versionDate) {
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobGradeService", "queryJobGradeHisinfo",
                new Object[]{jobGradeBoIds, versionDate});
    }

    /**
     * Remote call to IHBJMJobLevelService with the level business ids and version date, passed
     * through in that order.
     */
    public static HrApiResponse queryJobLevelHisinfo(List<Long> jobLevelBoIds, Date versionDate) {
        return (HrApiResponse) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobLevelService", "queryJobLevelHisinfo",
                new Object[]{jobLevelBoIds, versionDate});
    }
}
