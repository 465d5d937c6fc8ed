/*
 * Refreshes the admin org, parent position, job, job grade and job level references of positions
 * so that they show historical data as of a given date. batchPositionHisList handles a whole page
 * of rows: for each group it gathers the referenced ids, makes one query per reference kind, and
 * writes the matched records back into the rows. positionHisFieldFill does the same for the single
 * position held in a form's data model. Both methods share fillAdminOrgHis and accept the same
 * comma-separated field filter. Results are written into the passed objects in place, and nothing
 * is returned.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.repository.PositionQueryRepository;
import kd.hrmp.hbpm.business.infrastructure.client.job.HbjmMserviceHelper;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;

public class PositionHisQueryPageUtil {

    /**
     * Mutates pageData in place. A null or empty fields string refreshes every group; otherwise a
     * group runs only if its exact key ("adminorg", "parent" or "job") appears in the list. "job"
     * also covers the high and low job grade and job level references.
     */
    public static void batchPositionHisList(String fields, DynamicObjectCollection pageData, Date date) {
        // Returning here on a null or empty page means none of the remote lookups below are
        // called.
        if (Objects.isNull(pageData) || pageData.isEmpty()) {
            return;
        }
        List<String> fieldList = null;
        if (HRStringUtils.isNotEmpty(fields)) {
            // The split does not trim, so "adminorg, parent" yields " parent", which matches no
            // group key.
            fieldList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        }
        if (null == fieldList || fieldList.contains("adminorg")) {
            // The query takes the org's boid, the same key fillAdminOrgHis uses for the lookup.
            // Unlike the parent and job branches, zero ids are not filtered out, so rows without
            // an org still contribute an id to the query.
            List<Long> orgIds = pageData.stream().map(dy -> dy.getLong("adminorg.boid")).collect(Collectors.toList());
            Map<Long, DynamicObject> orgMaps = HaosMServiceHelper.adminOrgInfoQuery(orgIds, HRDateTimeUtils.truncateDate(date));
            if (!CollectionUtils.isEmpty(orgMaps)) {
                pageData.forEach(dy -> {
                    DynamicObject org = dy.getDynamicObject("adminorg");
                    // Rows with no loaded adminorg are skipped; the others are matched against the
                    // query result by the org's own boid.
                    if(!HRObjectUtils.isEmpty(org)) {
                        fillAdminOrgHis(orgMaps, org);
                    }
                });
            }
        }
        if (null == fieldList || fieldList.contains("parent")) {
            // An id of 0 means the reference is unset, so those rows are left out of the query.
            List<Long> parentIds = pageData.stream().map(dy -> dy.getLong("parent.id")).filter(id -> id != 0).collect(Collectors.toList());
            DynamicObject[] dys = PositionQueryRepository.getInstance().queryPositionHisInfo(parentIds, HRDateTimeUtils.truncateDate(date));
            if (!PositionUtils.isArrayEmpty(dys)) {
                // The map is keyed by boid. The merge function keeps the later record on a
                // duplicate key, so toMap does not throw IllegalStateException.
                Map<Long, DynamicObject> positions = Arrays.stream(dys).collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy, (v1, v2) -> v2));
                pageData.forEach(dy -> {
                    DynamicObject pageParent = dy.getDynamicObject("parent");
                    if (pageParent != null) {
                        // Only name and number are overwritten, so the parent keeps the id it
                        // already had.
                        DynamicObject po = positions.get(dy.getLong("parent.id"));
                        if (Objects.nonNull(po)) {
                            pageParent.set("name", po.getString("name"));
                            pageParent.set("number", po.getString("number"));
                        }
                    }
                });
            }
        }
        if (null == fieldList || fieldList.contains("job")) {
            List<Long> jobIds = pageData.stream().map(dy -> dy.getLong("job.id")).filter(id -> id != 0).collect(Collectors.toList());
            // High and low ids go into one grade list and one level list, so each kind needs only
            // a single query.
            List<Long> jobGradeIds = pageData.stream().map(dy -> dy.getLong("highjobgrade.id")).filter(id -> id != 0).collect(Collectors.toList());
            List<Long> jobLevelIds = pageData.stream().map(dy -> dy.getLong("highjoblevel.id")).filter(id -> id != 0).collect(Collectors.toList());
            jobGradeIds.addAll(pageData.stream().map(dy -> dy.getLong("lowjobgrade.id")).filter(id -> id != 0).collect(Collectors.toList()));
            jobLevelIds.addAll(pageData.stream().map(dy -> dy.getLong("lowjoblevel.id")).filter(id -> id != 0).collect(Collectors.toList()));
            // All three queries are sent before any result is checked. Each response is applied on
            // its own, so a failed job query does not block the grade or level updates, and a
            // failed response leaves those fields as they were.
            HrApiResponse response = HbjmMserviceHelper.getInstance().queryJobHisInfoByBoIdToMap(jobIds, HRDateTimeUtils.truncateDate(date));
            HrApiResponse jobGradeResponse =  HbjmMserviceHelper.getInstance().queryJobGradeHisinfo(jobGradeIds,HRDateTimeUtils.truncateDate(date));
            HrApiResponse jobLevelResponse = HbjmMserviceHelper.getInstance().queryJobLevelHisinfo(jobLevelIds,HRDateTimeUtils.truncateDate(date));
            if (response.isSuccess()) {
                List<Map<String, Object>> jobDatas = (List<Map<String, Object>>) response.getData();
                // Keys are stringified with + "", e.g. boid 1001L becomes "1001", so they match
                // String.valueOf of the job's long id.
                Map<String, Map<String, Object>> jobMap = jobDatas.stream().collect(Collectors.toMap(key -> key.get("boid") + "", value -> value, (v1, v2) -> v2));
                pageData.forEach(dy -> {
                    DynamicObject job = dy.getDynamicObject("job");
                    if (Objects.nonNull(job)) {
                        Map<String, Object> po = jobMap.get(String.valueOf(job.getLong("id")));
                        if (Objects.nonNull(po)) {
                            job.set("name", po.get("name"));
                            job.set("number", po.get("number"));
                        }
                    }
                });
            }
            if(jobGradeResponse.isSuccess()){
                List<Map<String,Object>> jobGradeDatas = (List<Map<String,Object>>) jobGradeResponse.getData();
                Map<String, Map<String, Object>> jobGradeMap = jobGradeDatas.stream().collect(Collectors.toMap(key-> key.get("boid") + "", value -> value, (v1,v2) -> v2));
                pageData.forEach(dy -> {
                    DynamicObject highJobGrade = dy.getDynamicObject("highjobgrade");
                    DynamicObject lowJobGrade = dy.getDynamicObject("lowjobgrade");
                    // The row's grade id is read as a String so it can be used directly as a key
                    // into the stringified map.
                    Map<String,Object> highPo = jobGradeMap.get(dy.getString("highjobgrade.id"));
                    Map<String,Object> lowPo = jobGradeMap.get(dy.getString("lowjobgrade.id"));
                    // The update is all or nothing per row: high and low references and both
                    // lookup results must all be present. A row with only a high grade, or whose
                    // low grade had no match, is left unchanged.
                    if(Objects.nonNull(highJobGrade) && Objects.nonNull(lowJobGrade) && Objects.nonNull(highPo) && Objects.nonNull(lowPo)){
                        // Unlike the job branch, id is replaced as well, so the reference then
                        // carries the historical record's id.
                        highJobGrade.set("id",highPo.get("id"));
                        highJobGrade.set("name",highPo.get("name"));
                        highJobGrade.set("number",highPo.get("number"));
                        lowJobGrade.set("id",lowPo.get("id"));
                        lowJobGrade.set("name",lowPo.get("name"));
                        lowJobGrade.set("number",lowPo.get("number"));
                    }
                });
            }
            if(jobLevelResponse.isSuccess()){
                List<Map<String,Object>> jobLevelDatas = (List<Map<String,Object>>) jobLevelResponse.getData();
                Map<String, Map<String, Object>> jobLevelMap = jobLevelDatas.stream().collect(Collectors.toMap(key-> key.get("boid") + "", value -> value, (v1,v2) -> v2));
                pageData.forEach(dy -> {
                    DynamicObject highJobLevel = dy.getDynamicObject("highjoblevel");
                    DynamicObject lowJobLevel = dy.getDynamicObject("lowjoblevel");
                    Map<String,Object> highPo = jobLevelMap.get(dy.getString("highjoblevel.id"));
                    Map<String,Object> lowPo = jobLevelMap.get(dy.getString("lowjoblevel.id"));
                    if(Objects.nonNull(highJobLevel) && Objects.nonNull(lowJobLevel) && Objects.nonNull(highPo) && Objects.nonNull(lowPo)){
                        highJobLevel.set("id",highPo.get("id"));
                        highJobLevel.set("name",highPo.get("name"));
                        highJobLevel.set("number",highPo.get("number"));
                        lowJobLevel.set("id",lowPo.get("id"));
                        lowJobLevel.set("name",lowPo.get("name"));
                        lowJobLevel.set("number",lowPo.get("number"));
                    }
                });
            }
        }
    }

    /**
     * Looks up the org by its boid and copies id, name and number from the historical record. If
     * no record matches, the org is left untouched.
     */
    private static void fillAdminOrgHis(Map<Long, DynamicObject> orgMaps, DynamicObject org) {
        long orgId = org.getLong("boid");
        DynamicObject adminorg = orgMaps.get(orgId);
        if (adminorg != null) {
            org.set("id", adminorg.get("id"));
            org.set("name", adminorg.get("name"));
            org.set("number", adminorg.get("number"));
        }
    }

    /**
     * Single-record counterpart of batchPositionHisList. It works on model.getDataEntity() in
     * place and uses the same field filter.
     */
    public static void positionHisFieldFill(String fields, IDataModel model, Date date) {
        List<String> fieldList = null;
        if (HRStringUtils.isNotEmpty(fields)) {
            fieldList = Arrays.stream(fields.split(",")).collect(Collectors.toList());
        }
        // A null date defaults to today, truncated to the day, so callers may omit it here, unlike
        // in the batch method.
        if (Objects.isNull(date)) {
            date = HRDateTimeUtils.truncateDate(new Date());
        }
        DynamicObject position = model.getDataEntity();
        if(null == fieldList || fieldList.contains("adminorg")) {
            DynamicObject org = position.getDynamicObject("adminorg");
            if (Objects.nonNull(org)) {
                // Queries by the org's boid, the same key fillAdminOrgHis later uses for the
                // lookup.
                Map<Long, DynamicObject> orgMaps = HaosMServiceHelper.adminOrgInfoQuery(Collections.singletonList(org.getLong("boid")), HRDateTimeUtils.truncateDate(date));
                if (!CollectionUtils.isEmpty(orgMaps)) {
                    fillAdminOrgHis(orgMaps, org);
                }
            }
        }
        if(null == fieldList || fieldList.contains("parent")) {
            DynamicObject parentDy = position.getDynamicObject("parent");
            if (Objects.nonNull(parentDy)) {
                DynamicObject[] parent = PositionQueryRepository.getInstance().queryPositionHisInfo(Collections.singletonList(parentDy.getLong("id")), HRDateTimeUtils.truncateDate(date));
                if (!PositionUtils.isArrayEmpty(parent)) {
                    // Only the first returned record is used. Its id replaces the parent's id
                    // along with name and number.
                    parentDy.set("id", parent[0].getLong("id"));
                    parentDy.set("name", parent[0].getString("name"));
                    parentDy.set("number", parent[0].getString("number"));
                }
            }
        }
        if(null == fieldList || fieldList.contains("job")) {
            DynamicObject jobDy = position.getDynamicObject("job");
            DynamicObject highJobGrade = position.getDynamicObject("highjobgrade");
            DynamicObject lowJobGrade = position.getDynamicObject("lowjobgrade");
            DynamicObject highJobLevel = position.getDynamicObject("highjoblevel");
            DynamicObject lowJobLevel = position.getDynamicObject("lowjoblevel");
            if (Objects.nonNull(jobDy)) {
                HrApiResponse response = HbjmMserviceHelper.getInstance().queryJobHisInfoByBoIdToMap(Collections.singletonList(jobDy.getLong("id")), HRDateTimeUtils.truncateDate(date));
                if (response.isSuccess()) {
                    List<Map<String, Object>> jobDatas = (List<Map<String, Object>>) response.getData();
                    // The data is checked for null and emptiness before get(0), so an empty result
                    // leaves the job unchanged.
                    if (jobDatas != null && jobDatas.size() != 0) {
                        jobDy.set("id", jobDatas.get(0).get("id"));
                        jobDy.set("name", jobDatas.get(0).get("name"));
                        jobDy.set("number", jobDatas.get(0).get("number"));
                    }
                }
            }
            // Both ids are added even when they are 0, so the query may receive unset references.
            // Matching below still needs both high and low records.
            List<Long> jobGradeIds = new ArrayList<>(10);
            List<Long> jobLevelIds = new ArrayList<>(10);
            jobGradeIds.add(position.getLong("lowjobgrade.id"));
            jobGradeIds.add(position.getLong("highjobgrade.id"));
            jobLevelIds.add(position.getLong("highjoblevel.id"));
            jobLevelIds.add(position.getLong("lowjoblevel.id"));
            HrApiResponse jobGradeResponse =  HbjmMserviceHelper.getInstance().queryJobGradeHisinfo(jobGradeIds,HRDateTimeUtils.truncateDate(date));
            HrApiResponse jobLevelResponse = HbjmMserviceHelper.getInstance().queryJobLevelHisinfo(jobLevelIds,HRDateTimeUtils.truncateDate(date));
            if(jobGradeResponse.isSuccess()){
                List<Map<String,Object>> jobGradeDatas = (List<Map<String,Object>>) jobGradeResponse.getData();
                if(jobGradeDatas != null && jobGradeDatas.size() != 0) {
                    // The map is keyed by the same stringified boid as in the batch method, then
                    // probed with the position's grade ids read as Strings.
                    Map<String, Map<String, Object>> jobGradeMap = jobGradeDatas.stream().collect(Collectors.toMap(key-> key.get("boid") + "", value -> value, (v1,v2) -> v2));
                    Map<String,Object> highPo = jobGradeMap.get(position.getString("highjobgrade.id"));
                    Map<String,Object> lowPo = jobGradeMap.get(position.getString("lowjobgrade.id"));
                    // As in the batch method, all four values must be non-null; otherwise neither
                    // grade is updated.
                    if(Objects.nonNull(highJobGrade) && Objects.nonNull(lowJobGrade) && Objects.nonNull(highPo) && Objects.nonNull(lowPo)){
                        highJobGrade.set("id",highPo.get("id"));
                        highJobGrade.set("name",highPo.get("name"));
                        highJobGrade.set("number",highPo.get("number"));
                        lowJobGrade.set("id",lowPo.get("id"));
                        lowJobGrade.set("name",lowPo.get("name"));
                        lowJobGrade.set("number",lowPo.get("number"));
                    }
                }
            }
            if(jobLevelResponse.isSuccess()){
                List<Map<String,Object>> jobLevelDatas = (List<Map<String,Object>>) jobLevelResponse.getData();
                if(jobLevelDatas != null && jobLevelDatas.size() != 0) {
                    Map<String, Map<String, Object>> jobLevelMap = jobLevelDatas.stream().collect(Collectors.toMap(key-> key.get("boid") + "", value -> value, (v1,v2) -> v2));
                    Map<String,Object> highPo = jobLevelMap.get(position.getString("highjoblevel.id"));
                    Map<String,Object> lowPo = jobLevelMap.get(position.getString("lowjoblevel.id"));
                    if(Objects.nonNull(highJobLevel) && Objects.nonNull(lowJobLevel) && Objects.nonNull(highPo) && Objects.nonNull(lowPo)){
                        highJobLevel.set("id",highPo.get("id"));
                        highJobLevel.set("name",highPo.get("name"));
                        highJobLevel.set("number",highPo.get("number"));
                        lowJobLevel.set("id",lowPo.get("id"));
                        lowJobLevel.set("name",lowPo.get("name"));
                        lowJobLevel.set("number",lowPo.get("number"));
                    }
                }
            }
        }
    }
}
