/*
 * Declares the position micro-service API offered to other applications: position and
 * standard-position queries by id, number, organization and date, version history, job grade and
 * level ranges, leader positions and reporting relations, each answered as an HrApiResponse.
 */
package kd.hrmp.hbpm.business.application.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * Every method answers through an HrApiResponse wrapper, and the queries that take selectFields
 * let the caller name the properties carried by the returned DynamicObjects or maps.
 */
public interface IPositionMServiceApplication {
    /**
     * Each list element is one map of Long ids to be checked together, and the response carries a
     * list of result maps.
     */
    HrApiResponse<List<Map<String, Object>>> validPositionAndOrg(List<Map<String, Long>> adminorgPositionIdMapList);

    HrApiResponse<List<Map<String, Object>>> queryStandardPositionByOrg(List<Long> orgIdList, String selectFields,
                                                                        boolean containsHis);

    /**
     * Versions for the span from startDate to endDate come back grouped in a map keyed by a Long
     * per requested position.
     */
    HrApiResponse<Map<Long, List<DynamicObject>>> queryPositionHisVersion(List<Long> positionIdList, Date startDate,
                                                                          Date endDate, String selectFields);

    HrApiResponse<List<DynamicObject>> queryPositionHisByNumber(List<String> numberList, Date date, String selectFields);

    HrApiResponse<Map<String, Object>> queryPositionHis(List<Long> positionIdList, Date date, String selectFields);

    /**
     * Unlike the single-date overload above, each business object id carries its own set of dates,
     * so several versions of one position can be read in one call.
     */
    HrApiResponse<Map<String, Object>> queryPositionHis(Map<Long, Set<Date>> positionBoidDateMap, String selectFields);

    HrApiResponse<List<DynamicObject>> queryPositionByOrgIds(List<Long> adminorgIdList, String selectFields);

    HrApiResponse<List<DynamicObject>> queryPosition(List<Long> positionIdList, String selectFields);

    HrApiResponse<List<DynamicObject>> queryPositionByIds(List<Long> positionIdList, String selectFields);

    HrApiResponse<List<DynamicObject>> queryOrgLeaderPosition(List<Long> adminOrgIdList, String selectFields);

    HrApiResponse<List<DynamicObject>> queryOrgLeaderPositionHis(List<Long> adminOrgIdList, Date queryDate,
                                                                 String selectFields);

    /**
     * Takes business object ids and one date, while the method below takes position ids and no
     * date.
     */
    HrApiResponse<Map<String, Object>> queryJobLevelGradeRangeAndScmOfPositionVersion(List<Long> boidList, Date date);

    HrApiResponse<Map<String, Object>> queryJobLevelGradeRangeAndScmByPositionIds(List<Long> positionIdList);

    HrApiResponse<Map<Long, List<DynamicObject>>> queryAllChildPositionHis(List<Long> positionIdList, Date date,
                                                                           String selectFields);

    /**
     * Reads parent relations as of the given date for the listed positions, limited by roletypeId;
     * queryAllChildRelations below takes the same three arguments.
     */
    HrApiResponse<List<DynamicObject>> queryAllParentRelations(Date date, List<Long> positionIds, Long roletypeId);

    HrApiResponse<List<DynamicObject>> queryAllChildRelations(Date date, List<Long> positionIds, Long roletypeId);
}
