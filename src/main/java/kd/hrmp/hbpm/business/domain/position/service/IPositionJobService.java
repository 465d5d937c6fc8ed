/*
 * Declares the queries of job, job-grade and job-level history that positions refer to.
 */
package kd.hrmp.hbpm.business.domain.position.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Most lookups take business object ids with an effective date, but queryJobHisAndRefHis takes job
 * ids only and returns DynamicObjects rather than maps.
 */
public interface IPositionJobService {
    List<Map<String, Object>> queryJobHis(List<Long> jobBoIds, Date effectDate);

    DynamicObject[] queryJobHisAndRefHis(List<Long> jobIds);

    /**
     * Deprecated; the overload that adds a serviceName argument takes the same ids and date.
     */
    @Deprecated
    List<Map<String, Object>> queryGradeHisInfo(List<Long> gradeBoIds, Date effectDate);

    @Deprecated
    List<Map<String, Object>> queryLevelHisInfo(List<Long> levelBoIds, Date effectDate);

    List<Map<String, Object>> queryGradeHisInfo(List<Long> gradeBoIds, Date effectDate, String serviceName);

    List<Map<String, Object>> queryLevelHisInfo(List<Long> levelBoIds, Date effectDate, String serviceName);
}
