/*
 * Serves position queries over a list of ids, numbers or org ids, and nearly every public method
 * follows the same order: validate with one of the overloaded checkParams methods, build QFilter
 * conditions, query through the PositionHrDomainService singleton or a relation repository, then
 * wrap the result with PositionUtils.buildHrApiResponse. A failed check returns a "201" response
 * with a message, and success returns "200". Org matching compares the "!"-separated
 * structlongnumber paths of orgs with the applicable orgs of standard positions. Reporting
 * hierarchies are walked breadth-first over a relation list loaded once per call, with a fresh
 * visited set for each starting position. No state is shared between calls apart from the static
 * logger.
 */
package kd.hrmp.hbpm.business.application.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.service.IPositionMServiceApplication;
import kd.hrmp.hbpm.business.domain.position.models.ReportHisLoopCheckEntity;
import kd.hrmp.hbpm.business.domain.position.service.impl.PositionHrDomainService;
import kd.hrmp.hbpm.business.domain.position.service.repository.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.infrastructure.client.job.HbjmMserviceHelper;
import kd.hrmp.hbpm.business.utils.MapUtils;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;

/**
 * Holds no instance fields, so each public method is independent and gets its domain service and
 * repositories fresh on every call.
 */
public class PositionMServiceApplicationImpl implements IPositionMServiceApplication {

    private static final Log logger = LogFactory.getLog(PositionMServiceApplicationImpl.class);

    /**
     * 批量验证多个岗位和组织的匹配关系
     *
     * @param adminorgPositionIdMapList 包含组织ID和岗位ID的请求列表，每个请求包含orgId和positionId键
     * @return 验证结果列表，包含每个请求的验证状态和错误信息
     */
    @Override
    public HrApiResponse<List<Map<String, Object>>> validPositionAndOrg(List<Map<String, Long>> adminorgPositionIdMapList) {
        // The four-argument check with validDate false only rejects an empty list or one longer
        // than 3000 entries, and the raw response type lets it be returned unchanged.
        HrApiResponse hrApiResponse = this.checkParams(adminorgPositionIdMapList, null, null, Boolean.FALSE);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        List<Map<String, Object>> data = new ArrayList<>(10);
        // Ids are gathered from every request, including duplicates, so that positions and orgs
        // are each loaded in one batch query instead of once per request.
        List<Long> orgIds = new ArrayList<>(adminorgPositionIdMapList.size());
        List<Long> positionIds = new ArrayList<>(adminorgPositionIdMapList.size());
        for (Map<String, Long> request : adminorgPositionIdMapList) {
            orgIds.add(request.get("orgId"));
            positionIds.add(request.get("positionId"));
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // These fields are exactly what isValidForOrg reads: isstandardpos picks the branch,
        // adminorg.id serves non-standard positions, and the applicableorgentity fields serve
        // standard ones.
        DynamicObject[] positions = positionHrDomainService
                .queryPositions("id,adminorg.id,isstandardpos,applicableorgentity.applicableorg,applicableorgentity.applicableorg.id,applicableorgentity.applicableorg.structlongnumber,applicableorgentity.iscontainsu",
                        new QFilter[]{new QFilter("id", "in", positionIds)});
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // Only id and structlongnumber are loaded, because the org match needs nothing else.
        DynamicObject[] orgArrays = serviceHelper.query("id,structlongnumber", new QFilter[]{new QFilter("id",
                "in", orgIds)});
        // 将组织和岗位数据转换为Map便于快速查找
        Map<Long, DynamicObject> orgMap = Arrays.stream(orgArrays).collect(Collectors.toMap(dyn -> dyn.getLong("id"),
                dyn -> dyn, (k1, k2) -> k2));

        Map<Long, DynamicObject> positionMap = Arrays.stream(positions).collect(Collectors.toMap(dyn -> dyn.getLong(
                "id"), dyn -> dyn, (k1, k2) -> k2));

        // One result is produced per request in request order, so duplicate requests give
        // duplicate results and callers can pair results with requests by position.
        for (Map<String, Long> map : adminorgPositionIdMapList) {
            data.add(validateSingleRequest(map, orgMap, positionMap));
        }
        return PositionUtils.buildHrApiResponse("200", "", data);
    }

    /**
     * 根据组织ID列表查询标准岗位
     *
     * @param orgIdList     组织ID列表
     * @param selectFields  查询字段
     * @param containsHis   是否包含历史版本
     * @return 包含每个组织的标准岗位信息的响应结果
     */
    @Override
    public HrApiResponse<List<Map<String, Object>>> queryStandardPositionByOrg(List<Long> orgIdList,
                                                                               String selectFields, boolean containsHis) {
        HrApiResponse hrApiResponse = this.checkParams(orgIdList, null, null, Boolean.FALSE);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorgdetail");
        // structnumber feeds applyFilter as the org's own code, and structlongnumber supplies both
        // the ancestor segments and the prefix used for matching below.
        DynamicObject[] orgArrays = serviceHelper.query("id,structlongnumber,structnumber", new QFilter[]{new QFilter("id",
                "in", orgIdList)});
        // 按组织结构编码分组，便于层级匹配
        Map<String, Long> orgMap = Arrays.stream(orgArrays).collect(Collectors.toMap(dyn -> dyn.getString("structlongnumber"), dyn -> dyn.getLong("id"), (k1, k2) -> k2));
        // 构建查询条件
        List<QFilter> qFilters = new ArrayList<>(10);
        // The always-false condition seeds the OR chain, so each org adds its own alternative and
        // an empty org list matches no position at all.
        QFilter all = new QFilter("1", "!=", 1);
        // 构建组织层级过滤条件
        for (DynamicObject adminOrg : orgArrays) {
            // Splitting the long number on "!" yields the path segments. applyFilter accepts
            // positions whose applicable org is the org itself, or any segment on its path that is
            // flagged to include subordinates. For example, "A!B!C" with structnumber "C" yields
            // C, or A with iscontainsu, or B with iscontainsu.
            all.or(applyFilter(adminOrg.getString("structnumber"), Arrays.asList(adminOrg.getString("structlongnumber").split("!"))));
        }
        qFilters.add(all);
        // 非历史版本
        if(!containsHis){
            // Without history, only the versions selected by PositionUtils.commentCurrentFilter
            // are returned.
            qFilters.add(PositionUtils.commentCurrentFilter());
        }
        // 自动补充必要字段以确保查询结果的完整性
        if (!HRStringUtils.isEmpty(selectFields)) {
            // The appended applicable-org fields are the ones the matching loop reads. They are
            // added only when selectFields is non-empty, and an empty value is passed on
            // unchanged.
            selectFields += ",applicableorgentity,applicableorgentity.applicableorg,applicableorgentity.applicableorg.id,applicableorgentity.iscontainsu,applicableorgentity.applicableorg.structlongnumber,applicableorgentity.applicableorg.structnumber";
        }
        DynamicObject[] positions = positionHrDomainService.queryPositions(selectFields,
                qFilters.toArray(new QFilter[]{}));
        // 按组织结构编码长度降序排序，确保最具体的组织优先匹配
        List<Map.Entry<String, Long>> sortedOrgEntries = new ArrayList<>(orgMap.entrySet());
        // The entries are sorted longest long number first. The loop below does not stop at the
        // first match, so every requested org whose key begins with an applicable org's long
        // number receives that position.
        sortedOrgEntries.sort((e1, e2) -> Integer.compare(e2.getKey().length(), e1.getKey().length()));
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        // 以adminorgId为键，岗位DynamicObject列表为值的Map
        Map<Long, Set<DynamicObject>> orgPositionMap = new HashMap<>(16);
        for (DynamicObject position : positions) {
            DynamicObjectCollection applicableOrgs = position.getDynamicObjectCollection("applicableorgentity");
            for (DynamicObject entity : applicableOrgs) {
                String structLongNumber = entity.getString("applicableorg.structlongnumber");
                // Rows without a long number cannot be prefix-matched and are skipped.
                if (structLongNumber == null || structLongNumber.isEmpty()) {
                    continue;
                }
                // 遍历排序后的组织Map键，查找匹配的应用组织
                for (Map.Entry<String, Long> orgEntry : sortedOrgEntries) {
                    String orgKey = orgEntry.getKey(); // 组织Map的键（已按长度降序排序）
                    Long orgId = orgEntry.getValue();  // 组织ID
                    // 检查组织Map的键是否以应用组织的structlongnumber开头
                    if (orgKey.startsWith(structLongNumber)) {
                        orgPositionMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(position);
                    }
                }
            }
        }
        // 为每个请求的组织ID构建最终响应数据
        orgIdList.forEach(orgId -> {
            Map<String, Object> resultMap = new HashMap<>(16);
            Set<DynamicObject> positionsForOrg = orgPositionMap.getOrDefault(orgId, Collections.emptySet());
            resultMap.put("orgId", orgId);
            resultMap.put("exist", !positionsForOrg.isEmpty());
            resultMap.put("standardPositions", new ArrayList<>(positionsForOrg));
            dataList.add(resultMap);
        });
        return PositionUtils.buildHrApiResponse("200", "", dataList);
    }

    /**
     * 查询岗位按BOID和时间范围的历史版本
     *
     * @param positionIdList   岗位ID列表
     * @param startDate        查询开始日期
     * @param endDate          查询结束日期
     * @param selectFields     查询字段
     * @return 按岗位ID分组的历史版本数据
     */
    @Override
    public HrApiResponse<Map<Long, List<DynamicObject>>> queryPositionHisVersion(List<Long> positionIdList,
                                                                                 Date startDate, Date endDate, String selectFields) {
        // With validDate true, both dates must be present and the start day must not fall after
        // the end day.
        HrApiResponse<Map<Long, List<DynamicObject>>> hrApiResponse = checkParams(positionIdList, startDate, endDate, Boolean.TRUE);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        logger.info(String.format(Locale.ROOT, "queryPositionHisVersion() params startDate: %s, endDate: %s," +
                " boIdList: %s, ", startDate, endDate, positionIdList));
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // The filter is on boid, not id, so every version of each requested business object is
        // eligible.
        QFilter idFilter = new QFilter("boid", "in", positionIdList);
        // commonHisFilter keeps versions overlapping the range. For the range March 1–31, a
        // version effective February 1 to March 10 qualifies because it starts before the end and
        // ends after the start.
        QFilter[] filters = {idFilter, commonHisFilter(startDate, endDate)};
        if (HRStringUtils.isNotEmpty(selectFields)) {
            // boid is appended because the grouping below reads it. An empty selectFields is
            // passed on without it.
            selectFields += ",boid";
        }
        DynamicObject[] positions = positionHrDomainService.queryPositions(selectFields, filters);
        // Requested ids with no matching version get no key in the map, not an empty list.
        Map<Long, List<DynamicObject>> result = Arrays.stream(positions).collect(Collectors.groupingBy(position -> position.getLong("boid")));
        return PositionUtils.buildHrApiResponse("200", "", result);
    }

    /**
     * 根据编码批量查询岗位历史版本（包含 FirstBsed 字段）
     *
     * @param numberList  岗位编码列表
     * @param date        参考时间点（用于判断数据有效性）
     * @param selectFields 查询字段（可空）
     * @return 响应结果，包含岗位有效版本详情
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryPositionHisByNumber(List<String> numberList, Date date, String selectFields) {
        // The two-argument check also rejects a date later than today.
        HrApiResponse<List<DynamicObject>> hrApiResponse = checkParams(numberList, date);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }

        // 查询岗位有效历史版本
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // The same number filter is reused for both queries below, so the historic versions and
        // the current versions cover the same positions.
        QFilter numberFilter = new QFilter("number", "in", numberList);
        if(HRStringUtils.isNotEmpty(selectFields)) {
            selectFields += ",boid,firstbsed"; // 补充FirstBsed字段
        }
        // Passing the same date as start and end selects versions whose effective span contains
        // that date.
        DynamicObject[] dynamicObjects = positionHrDomainService.queryPositions(selectFields,
                new QFilter[]{numberFilter, commonHisFilter(date, date)});

        // firstbsed is taken from the current version of each position, not from the historic row.
        DynamicObject[] dyFirstBsedArray = positionHrDomainService.queryPositions("id,boid,firstbsed",
                new QFilter[]{numberFilter, PositionUtils.commentCurrentFilter()});
        Map<Long, Date> idToFirstBsedMap = new HashMap<>(16);
        if (dyFirstBsedArray != null) {
            // The collector has no merge function, so two current rows with the same boid would
            // make it throw IllegalStateException.
            idToFirstBsedMap = Arrays.asList(dyFirstBsedArray).stream()
                    .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("firstbsed")));
        }

        // 数据有效性校验（空则返回提示）
        if (PositionUtils.isArrayEmpty(dynamicObjects)) {
            return PositionUtils.buildHrApiResponse("201", "No data found.", null);
        }

        for (DynamicObject dy : dynamicObjects) {
            // Every returned version gets its business object's firstbsed overwritten from the
            // current-version map, and this sets null when no current row was found for its boid.
            dy.set("firstbsed", idToFirstBsedMap.get(dy.getLong("boid")));
        }
        return PositionUtils.buildHrApiResponse("200", "", Arrays.stream(dynamicObjects).collect(Collectors.toList()));
    }

    /**
     * 根据岗位ID批量查询岗位历史版本
     *
     * @param positionIdList 岗位ID列表
     * @param date           参考时间点（用于判断数据有效性）
     * @param selectFields   查询字段（可空）
     * @return 响应结果，包含岗位有效版本详情
     */
    @Override
    public HrApiResponse<Map<String, Object>> queryPositionHis(List<Long> positionIdList, Date date, String selectFields) {
        date = HRDateTimeUtils.truncateDate(date);
        // These checks repeat the two-argument checkParams but omit the future-date rule, so this
        // method accepts dates after today.
        if (CollectionUtils.isEmpty(positionIdList)) {
            return PositionUtils.buildHrApiResponse("201", "idList is empty", null);
        }
        if(positionIdList.size()>3000){
            return PositionUtils.buildHrApiResponse("201", "Query of more than 3000 pieces of data is not supported." , null);
        }
        if (date == null) {
            return PositionUtils.buildHrApiResponse("201", "date is empty", null);
        }

        // 查询不存在的ID
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // Ids the domain service reports as missing are returned to the caller and excluded from
        // the history lookup.
        List<Long> notExistIds = positionHrDomainService.notExistIds(positionIdList);

        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put("notexistIds", notExistIds);
        // hisdata is always present as a key and stays null when every requested id is missing.
        data.put("hisdata", null);

        // The input is copied so that removeAll does not modify the caller's list.
        List<Long> positionIds = new ArrayList<>(positionIdList);
        positionIds.removeAll(notExistIds);
        if(positionIds.size() > 0){
            // 查询岗位有效历史版本
            data.put("hisdata", positionHrDomainService.getPositionHis(positionIds, date, selectFields));
        }
        return PositionUtils.buildHrApiResponse("200", "", data);
    }

    /**
     * 根据岗位ID批量查询岗位历史版本
     *
     * @param positionBoidDateMap 岗位ID和时间点
     * @param selectFields   查询字段（可空）
     * @return 响应结果，包含岗位有效版本详情
     */
    @Override
    public HrApiResponse<Map<String, Object>> queryPositionHis(Map<Long, Set<Date>> positionBoidDateMap, String selectFields) {
        if (CollectionUtils.isEmpty(positionBoidDateMap)) {
            return PositionUtils.buildHrApiResponse("201", "param map is empty", null);
        }
        // The limit of 1000 counts positions, the map keys, not the total number of dates across
        // them.
        if(positionBoidDateMap.size()>1000){
            return PositionUtils.buildHrApiResponse("201", "Query data exceeds the maximum limit of 1000.", null);
        }

        // 查询不存在的ID
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // Every requested boid starts in the set, which is handed to getPositionHis as a mutable
        // collection. Whatever it holds after that call is returned as notexistIds.
        Set<Long> notExistIds = new HashSet<>(positionBoidDateMap.keySet());

        // 查询岗位有效历史版本
        Map<Long, Map<String, DynamicObject>> poshisdata = positionHrDomainService.getPositionHis(positionBoidDateMap, selectFields, notExistIds);
        Map<String, Object> data = Maps.newHashMapWithExpectedSize(2);
        data.put("notexistIds", notExistIds);
        data.put("hisdata", poshisdata);
        return PositionUtils.buildHrApiResponse("200", "", data);
    }

    /**
     * 根据组织ID列表查询岗位
     *
     * @param adminorgIdList 组织ID列表
     * @param selectFields   查询字段
     * @return 岗位列表
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryPositionByOrgIds(List<Long> adminorgIdList, String selectFields) {
        // The one-argument check adds an element-type check on top of the empty and size limits.
        HrApiResponse hrApiResponse = this.checkParams(adminorgIdList);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        QFilter orgIdFilter = new QFilter("adminorg", "in", adminorgIdList);
        QFilter isCurrentFilter = PositionUtils.commentCurrentFilterNotFuture();
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // isstandardpos "0" limits the result to non-standard positions, which carry an adminorg
        // directly, together with current non-future versions and the enabled flag.
        QFilter notStdPositionFilter = new QFilter("isstandardpos", "=", "0");
        DynamicObject[] positionDyns = positionHrDomainService.queryPositions(selectFields, new QFilter[]{orgIdFilter, isCurrentFilter, enableFilter, notStdPositionFilter});
        return PositionUtils.buildHrApiResponse("200", "", Arrays.stream(positionDyns).collect(Collectors.toList()));
    }

    /**
     * 根据岗位ID列表查询岗位数据
     *
     * @param positionIdList 岗位ID列表
     * @param selectFields   查询字段（可空）
     * @return 岗位详情列表
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryPosition(List<Long> positionIdList, String selectFields) {
        HrApiResponse hrApiResponse = this.checkParams(positionIdList);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // This differs from queryPositionByIds only in the domain-service method it calls, which
        // decides how ids are matched and which fields come back.
        DynamicObject[] positionDyns = positionHrDomainService.queryPosition(positionIdList, selectFields);
        return PositionUtils.buildHrApiResponse("200", "", Arrays.stream(positionDyns).collect(Collectors.toList()));
    }

    /**
     * 根据岗位ID列表查询岗位数据
     *
     * @param positionIdList 岗位ID列表
     * @param selectFields   查询字段（可空）
     * @return 岗位详情列表
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryPositionByIds(List<Long> positionIdList, String selectFields) {
        HrApiResponse hrApiResponse = this.checkParams(positionIdList);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        DynamicObject[] positionDyns = positionHrDomainService.queryPositionByIds(positionIdList, selectFields);
        return PositionUtils.buildHrApiResponse("200", "", Arrays.stream(positionDyns).collect(Collectors.toList()));
    }

    /**
     * 根据组织ID列表查询主官岗位（当前有效版本）
     *
     * @param adminOrgIdList 组织ID列表
     * @param selectFields   查询字段（可空）
     * @return 主官岗位列表
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryOrgLeaderPosition(List<Long> adminOrgIdList, String selectFields) {
        HrApiResponse hrApiResponse = this.checkParams(adminOrgIdList);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        // 过滤条件：组织、启用、当前有效版本
        QFilter orgFilter = new QFilter("adminorg", "in", adminOrgIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter leaderFilter = new QFilter("isleader", "=", "1");
        // The filters restrict by org, enabled flag, leader flag and current non-future version.
        QFilter isCurrentFilter = PositionUtils.commentCurrentFilterNotFuture();

        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        DynamicObject[] positionDyns = positionHrDomainService.queryPositions(selectFields, new QFilter[]{orgFilter, enableFilter, leaderFilter, isCurrentFilter});
        return PositionUtils.buildHrApiResponse("200", "", Arrays.stream(positionDyns).collect(Collectors.toList()));
    }

    /**
     * 根据组织ID列表查询指定日期的主官岗位历史版本
     *
     * @param adminOrgIdList 组织ID列表
     * @param queryDate      查询日期（可空，默认当前时间）
     * @param selectFields   查询字段（可空）
     * @return 主官岗位历史版本列表
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryOrgLeaderPositionHis(List<Long> adminOrgIdList, Date queryDate, String selectFields) {
        // 参数校验
        HrApiResponse hrApiResponse = this.checkParams(adminOrgIdList);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        if (queryDate == null) {
            // The default is the current moment, not truncated, and is handed directly to
            // PositionUtils.getHisFilter.
            queryDate = new Date(); // 默认查询当前日期
        }
        // 过滤条件：组织、启用、指定日期的历史版本
        QFilter orgFilter = new QFilter("adminorg", "in", adminOrgIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter leaderFilter = new QFilter("isleader", "=", "1");
        QFilter hisFilter = PositionUtils.getHisFilter(queryDate);

        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        DynamicObject[] positionDyns = positionHrDomainService.queryPositions(selectFields, new QFilter[]{orgFilter, enableFilter, leaderFilter, hisFilter});
        return PositionUtils.buildHrApiResponse("200", "", Arrays.stream(positionDyns).collect(Collectors.toList()));
    }

    /**
     * 根据岗位版本和生效日期查询职级范围和序列信息
     *
     * @param boidList 岗位BOID列表
     * @param date     查询日期（用于确定有效版本）
     * @return 包含职级范围和序列信息的响应结果
     */
    @Override
    public HrApiResponse<Map<String, Object>> queryJobLevelGradeRangeAndScmOfPositionVersion(List<Long> boidList, Date date) {
        logger.info("start queryJobLevelGradeRangeAndScmByPositionVersion:{}, {}", boidList, date);
        // 参数校验：boIdList不能为空，date不能为空且不能大于当前系统时间
        HrApiResponse hrApiResponse = checkParams(boidList, date);
        if(hrApiResponse!=null){
            return hrApiResponse;
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // One effective version per business object is expected at the given date, and its scheme
        // ids drive the lookups below.
        List<DynamicObject> effectivePositionList = positionHrDomainService.getEffectVersionByPositionBoIdAndBsed(boidList, date);
        List<Long> gradeScmIdList = effectivePositionList.stream().map(d->d.getLong("jobgradescm.id")).collect(Collectors.toList());
        List<Long> levelScmIdList = effectivePositionList.stream().map(d->d.getLong("joblevelscm.id")).collect(Collectors.toList());
        // Both scheme maps are fetched in one batch each, before the loop, so the loop only does
        // in-memory lookups per position.
        Map<Long, Map<Long, DynamicObject>> gradeScmIdToGradeMap =  HbjmMserviceHelper.getGradeScmIdToGradeMap(gradeScmIdList);
        Map<Long, Map<Long, DynamicObject>> levelScmIdToLevelMap =  HbjmMserviceHelper.getLevelScmIdToLevelMap(levelScmIdList);
        Map<String, Object> result = new HashMap<>(16);
        for (DynamicObject pos : effectivePositionList) {
            long jobgradescmId = pos.getLong("jobgradescm.id");
            // The scheme map for a position may be absent; getRange receives whatever the lookup
            // returns.
            Map<Long, DynamicObject> gradesMap = gradeScmIdToGradeMap.get(jobgradescmId);
            Map<Long, DynamicObject> gradeRange = HbjmMserviceHelper.getRange(pos, gradesMap, JobLevelGradeTextEnum.GRADE);
            long joblevelscmId = pos.getLong("joblevelscm.id");
            Map<Long, DynamicObject> levelsMap = levelScmIdToLevelMap.get(joblevelscmId);
            Map<Long, DynamicObject> levelRange = HbjmMserviceHelper.getRange(pos, levelsMap, JobLevelGradeTextEnum.LEVEL);
            Map<String, Object> data = new HashMap<>();
            // The range maps are copied into lists, so callers get the grade and level objects
            // without the map keys.
            data.put("jobLevelData", new ArrayList<>(levelRange.values()));
            data.put("jobGradeData", new ArrayList<>(gradeRange.values()));
            data.put("job", pos.getLong("job.id"));
            data.put("joblevelscm", joblevelscmId);
            data.put("jobgradescm", jobgradescmId);
            data.put("joblevelscmnumber", pos.getString("joblevelscm.number"));
            data.put("jobgradescmnumber", pos.getString("jobgradescm.number"));
            // The result is keyed by boid as a string, so a second version with the same boid
            // would replace the first.
            result.put(pos.getString("boid"), data);
        }
        return PositionUtils.buildHrApiResponse("200", "", result);
    }

    /**
     * 根据岗位ID查询职级范围和序列信息
     *
     * @param positionIdList 岗位ID列表
     * @return 包含职级范围和序列信息的响应结果
     */
    @Override
    public HrApiResponse<Map<String, Object>> queryJobLevelGradeRangeAndScmByPositionIds(List<Long> positionIdList) {
        logger.info("start queryJobLevelGradeRangeAndScmByPositionVersion:{}, {}", positionIdList);
        // 参数校验：ID列表不能为空且元素类型正确
        HrApiResponse hrApiResponse = checkParams(positionIdList);
        if(hrApiResponse!=null){
            return hrApiResponse;
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // An empty field string is passed, so the fields come from what queryPositionByIds selects
        // by default.
        DynamicObject[] effectivePositions = positionHrDomainService.queryPositionByIds(positionIdList, "");
        List<Long> gradeScmIdList = Arrays.stream(effectivePositions).map(d->d.getLong("jobgradescm.id")).collect(Collectors.toList());
        List<Long> levelScmIdList = Arrays.stream(effectivePositions).map(d->d.getLong("joblevelscm.id")).collect(Collectors.toList());
        Map<Long, Map<Long, DynamicObject>> gradeScmIdToGradeMap =  HbjmMserviceHelper.getGradeScmIdToGradeMap(gradeScmIdList);
        Map<Long, Map<Long, DynamicObject>> levelScmIdToLevelMap =  HbjmMserviceHelper.getLevelScmIdToLevelMap(levelScmIdList);
        Map<String, Object> result = new HashMap<>(16);
        for (DynamicObject pos : effectivePositions) {
            long jobgradescmId = pos.getLong("jobgradescm.id");
            Map<Long, DynamicObject> gradesMap = gradeScmIdToGradeMap.get(jobgradescmId);
            Map<Long, DynamicObject> gradeRange = HbjmMserviceHelper.getRange(pos, gradesMap, JobLevelGradeTextEnum.GRADE);
            long joblevelscmId = pos.getLong("joblevelscm.id");
            Map<Long, DynamicObject> levelsMap = levelScmIdToLevelMap.get(joblevelscmId);
            Map<Long, DynamicObject> levelRange = HbjmMserviceHelper.getRange(pos, levelsMap, JobLevelGradeTextEnum.LEVEL);
            Map<String, Object> data = new HashMap<>();
            data.put("jobLevelData", new ArrayList<>(levelRange.values()));
            data.put("jobGradeData", new ArrayList<>(gradeRange.values()));
            data.put("job", pos.getLong("job.id"));
            data.put("joblevelscm", joblevelscmId);
            data.put("jobgradescm", jobgradescmId);
            data.put("joblevelscmnumber", pos.getString("joblevelscm.number"));
            data.put("jobgradescmnumber", pos.getString("jobgradescm.number"));
            // Unlike the version-based method, the result here is keyed by the position id string.
            result.put(pos.getString("id"), data);
        }
        return PositionUtils.buildHrApiResponse("200", "", result);
    }

    /**
     * 根据岗位ID批量查询所有下级岗位
     *
     * @param positionIdList 岗位ID列表
     * @param date           参考日期（可空，默认当前时间）
     * @param selectFields   查询字段（可空）
     * @return 下级岗位信息列表
     */
    @Override
    public HrApiResponse<Map<Long, List<DynamicObject>>> queryAllChildPositionHis(List<Long> positionIdList, Date date, String selectFields) {
        Date now = HRDateTimeUtils.getNowDate();
        if (date == null) {
            // The date defaults to now and is truncated before the check, so the check's
            // future-date rule never rejects the default.
            date = now;
        }
        date = HRDateTimeUtils.truncateDate(date);
        // 参数校验：boIdList不能为空，date不能为空且不能大于当前系统时间
        HrApiResponse hrApiResponse = checkParams(positionIdList, date);
        if (hrApiResponse != null) {
            return hrApiResponse;
        }
        PositionHrDomainService positionHrDomainService = PositionHrDomainService.getInstance();
        // 先查岗位
        DynamicObject[] positions = positionHrDomainService.queryPosition(positionIdList, selectFields);
        // Relations are loaded once for the whole call, from the date onward with no end date, for
        // the single role type code given. They are then flattened into one list that findChild
        // scans.
        Map<Long, List<ReportHisLoopCheckEntity>> relationMap = ReportingrelationQueryRepository.getInstance().
                queryPosHisEnableAdminRelByTimeRange(date, null, Collections.singletonList("1010"));
        List<ReportHisLoopCheckEntity> relationList = new ArrayList<>(10);
        relationMap.forEach((key, value) -> relationList.addAll(value));

        Map<Long, List<Long>> posToChildRoleListMap = new HashMap<>(positions.length);
        List<Long> allChildRoleList = new ArrayList<>(relationMap.size());
        for (DynamicObject pos : positions) {
            long boId = pos.getLong("boid");
            List<Long> childRoleIdList = new ArrayList<>(10);
            // A fresh visited set per start lets the same descendant appear under several
            // requested positions.
            Set<Long> checkSet = new HashSet<>(16);
            // The search starts from the boid, and relation roles are treated as boids of child
            // positions.
            findChild(boId, relationList, childRoleIdList, checkSet);
            posToChildRoleListMap.put(boId, childRoleIdList);
            allChildRoleList.addAll(childRoleIdList);
        }
        String field =selectFields ;
        if(HRStringUtils.isNotEmpty(selectFields)){
            // The identifying fields are appended because roleToPosMap is keyed by boid. An empty
            // selectFields is passed on unchanged.
            field += ",id, boid, number,name, parent";
        }
        // All descendants of all requested positions are fetched in one query.
        DynamicObject[] childPosArr = positionHrDomainService.queryPosition(allChildRoleList, field);
        // 按 roleId分组岗位
        Map<Long, DynamicObject> roleToPosMap = Arrays.stream(childPosArr).collect(Collectors.toMap(dyn -> dyn.getLong("boid"), dyn -> dyn));

        Map<Long, List<DynamicObject>> data = new HashMap<>();
        for (long posId : positionIdList) {
            // The lookup uses the requested id against a map keyed by boid. A miss yields an empty
            // list for that id rather than an absent key.
            List<Long> childPositionList = posToChildRoleListMap.get(posId);
            List<DynamicObject> childDataList = new ArrayList<>();
            if(childPositionList == null){
                data.put(posId, childDataList);
                continue;
            }
            for (long childPosId : childPositionList) {
                DynamicObject childPosDyn = roleToPosMap.get(childPosId);
                // Descendants whose position row was not returned are silently dropped from the
                // list.
                if (childPosDyn != null) {
                    childDataList.add(childPosDyn);
                }
            }
            data.put(posId, childDataList);
        }

        return PositionUtils.buildHrApiResponse("200", "", data);
    }

    /**
     * 获取指定岗位的所有上级关系
     *
     * @param date         参考日期
     * @param positionIds  岗位ID列表
     * @param roletypeId   角色类型ID
     * @return 上级关系列表
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryAllParentRelations(Date date, List<Long> positionIds, Long roletypeId) {
        List<DynamicObject> relationList = ReportingrelationQueryRepository.getInstance().
                queryPositionRelationhis(Collections.singletonList(roletypeId), date);
        // One result list is shared by all starting positions, so a relation reachable from two
        // starts appears twice.
        List<DynamicObject> allParentRelationList = new ArrayList<>(relationList.size());
        for (Long pos : positionIds) {
            Set<Long> checkSet = new HashSet<>(16);
            // Each start gets its own visited set, which stops cycles within one walk but not
            // repeats across starts.
            findParentRelations(relationList, checkSet, allParentRelationList, pos);
        }
        return PositionUtils.buildHrApiResponse("200", "", allParentRelationList);
    }

    /**
     * 获取指定岗位的所有下级关系
     *
     * @param date         参考日期
     * @param positionIds  岗位ID列表
     * @param roletypeId   角色类型ID
     * @return 下级关系列表
     */
    @Override
    public HrApiResponse<List<DynamicObject>> queryAllChildRelations(Date date, List<Long> positionIds, Long roletypeId) {
        List<DynamicObject> relationList = ReportingrelationQueryRepository.getInstance().
                queryPositionRelationhis(Collections.singletonList(roletypeId), date);
        List<DynamicObject> allChildRelationList = new ArrayList<>(relationList.size());
        for (Long pos : positionIds) {
            Set<Long> checkSet = new HashSet<>(16);
            findChildRelations(relationList, checkSet, allChildRelationList, pos);
        }
        return PositionUtils.buildHrApiResponse("200", "", allChildRelationList);
    }

    /**
     * 查找所有下级关系
     */
    private void findChildRelations(List<DynamicObject> relationList, Set<Long> checkSet, List<DynamicObject> allChildRelationList, Long startPos) {
        // Null collections are rejected up front because the walk writes into checkSet and
        // allChildRelationList.
        if (relationList == null || checkSet == null || allChildRelationList == null) {
            throw new IllegalArgumentException("Relation list, check set, and all child relation list cannot be null.");
        }

        Queue<Long> queue = new LinkedList<>();
        queue.add(startPos);

        while (!queue.isEmpty()) {
            long currentRoleId = queue.poll();
            // A role can be queued more than once before it is expanded. This check at poll time
            // makes sure each role is expanded only once per walk.
            if (checkSet.contains(currentRoleId)) {
                continue;
            }
            // Each expansion scans the whole relation list, so the cost grows with visited roles
            // times relations.
            List<DynamicObject> childEntities = getChildEntities(relationList, currentRoleId);
            for (DynamicObject entity : childEntities) {
                long roleId = entity.getLong("role.id");
                // A relation is recorded when its parent is expanded. Since each parent is
                // expanded once per walk, each relation is recorded at most once per walk, even if
                // its child was already visited.
                allChildRelationList.add(entity);
                queue.add(roleId);
            }
            // The role is marked after expansion, and the poll-time check keeps a cycle such as A
            // to B to A from looping.
            checkSet.add(currentRoleId);
        }
    }

    /**
     * Collects relations whose parent.id equals the given role, meaning the direct subordinates of
     * that role.
     */
    private List<DynamicObject> getChildEntities(List<DynamicObject> relationList, long currentRoleId) {
        List<DynamicObject> childEntities = new ArrayList<>();
        for (DynamicObject entity : relationList) {
            try {
                long parentId = entity.getLong("parent.id");
                if (parentId == currentRoleId) {
                    childEntities.add(entity);
                }
            } catch (Exception e) {
                // Any read failure is logged and rethrown as KDException carrying the method name
                // as the error code, which aborts the whole walk.
                logger.error("Error processing entity: " + e.getMessage());
                throw new KDException(new ErrorCode("getChildEntities", e.getMessage()));
            }
        }
        return childEntities;
    }

    /**
     * 查找所有上级关系
     */
    private void findParentRelations(List<DynamicObject> relationList, Set<Long> checkSet, List<DynamicObject> allParentRelationList, Long startPos) {
        // This mirrors findChildRelations, but climbs from role.id to parent.id, so it collects
        // superior relations.
        if (relationList == null || checkSet == null || allParentRelationList == null) {
            throw new IllegalArgumentException("Relation list, check set, and all child relation list cannot be null.");
        }

        Queue<Long> queue = new LinkedList<>();
        queue.add(startPos);

        while (!queue.isEmpty()) {
            long currentRoleId = queue.poll();
            if (checkSet.contains(currentRoleId)) {
                continue;
            }
            List<DynamicObject> parentEntities = getParentEntities(relationList, currentRoleId);
            for (DynamicObject entity : parentEntities) {
                // The parent is queued here, so the walk moves upward one reporting level per
                // step.
                long parentId = entity.getLong("parent.id");
                allParentRelationList.add(entity);
                queue.add(parentId);
            }
            checkSet.add(currentRoleId);
        }
    }

    /**
     * Collects relations whose role.id equals the given role, meaning the links to that role's
     * direct superiors.
     */
    private List<DynamicObject> getParentEntities(List<DynamicObject> relationList, long currentRoleId) {
        List<DynamicObject> parentEntities = new ArrayList<>();
        for (DynamicObject entity : relationList) {
            try {
                long roleId = entity.getLong("role.id");
                if (roleId == currentRoleId) {
                    parentEntities.add(entity);
                }
            } catch (Exception e) {
                logger.error("Error processing entity: " + e.getMessage());
                throw new KDException(new ErrorCode("getParentEntities", e.getMessage()));
            }
        }
        return parentEntities;
    }

    /**
     * 检查列表元素类型是否一致
     *
     * @param list 待检查列表
     * @param elementType 期望元素类型
     * @return 类型是否一致
     */
    private boolean checkListType(List list, Class elementType) {
        // The list goes through fastjson serialization and back, so toJavaList tests whether each
        // element can be converted to elementType.
        String listjson = JSONArray.toJSONString(list);
        JSONArray jsonArray = JSONArray.parseArray(listjson);
        try {
            jsonArray.toJavaList(elementType);
            // The method either returns true or throws KDException, so a conversion failure
            // reaches the caller as an exception.
            return true;
        } catch (Exception e) {
            throw new KDException(new ErrorCode("checkListType", e.getMessage()));
        }
    }

    /**
     * 参数校验：ID列表、日期（不能为空且不能大于当前时间）
     *
     * @param idList 待校验ID列表
     * @param date   待校验日期
     * @return 校验失败时返回的Hr响应结果，校验通过返回null
     */
    private HrApiResponse checkParams(List idList, Date date) {
        // The checks run in order, empty list, size over 3000, null date, then future date, and
        // the first failure determines the message.
        if (CollectionUtils.isEmpty(idList)) {
            return PositionUtils.buildHrApiResponse("201", "idList is empty", null);
        }
        if(idList.size() > 3000 ){
            return PositionUtils.buildHrApiResponse("201", "Query of more than 3000 pieces of data is not supported." , null);
        }
        if (date == null) {
            return PositionUtils.buildHrApiResponse("201", "date is empty", null);
        }
        // HRDateTimeUtils.dayAfter compares the date against the current moment, which rejects
        // dates later than today.
        if (HRDateTimeUtils.dayAfter(date, new Date())) {
            return PositionUtils.buildHrApiResponse("201", "date cannot be greater than the current time", null);
        }
        return null;
    }

    /**
     * 参数校验：ID列表；需要时校验开始、结束日期（不能为空且开始日期不能晚于结束日期）
     *
     * @param idList 待校验ID列表
     * @return 校验失败时返回的Hr响应结果，校验通过返回null
     */
    private HrApiResponse checkParams(List idList, Date startDate, Date endDate, boolean validDate) {
        if (CollectionUtils.isEmpty(idList)) {
            return PositionUtils.buildHrApiResponse("201", "idList is empty", null);
        }
        // The 3000 limit caps the size of the id list used in the "in" filters.
        if(idList.size() > 3000 ){
            return PositionUtils.buildHrApiResponse("201", "Query of more than 3000 pieces of data is not supported." , null);
        }
        if (validDate) {
            // 开始日期,结束日期不能为空
            if (Objects.isNull(startDate) || Objects.isNull(endDate)) {
                // The message names queryPositionHisVersion because that is the only caller that
                // passes validDate true.
                String msg = String.format(Locale.ROOT, "queryPositionHisVersion() params must be not empty, startDate: %s, " +
                        "endDate: %s,  ", startDate, endDate);
                logger.info(msg);
                return PositionUtils.buildHrApiResponse("201", msg, null);
            }
            // 开始日期必须早于或等于结束日期
            if(HRDateTimeUtils.truncateDate(startDate).after(HRDateTimeUtils.truncateDate(endDate))){
                return PositionUtils.buildHrApiResponse("201", "startDate must bu less than endDate" , null);
            }
        }
        return null;
    }

    /**
     * 参数校验：岗位ID列表及其元素类型
     *
     * @param positionIdList 岗位ID列表
     * @return 校验失败时返回Hr响应结果，验证通过时返回null
     */
    private HrApiResponse checkParams(List<Long> positionIdList) {
        // With validDate false, the two null dates are never read.
        HrApiResponse hrApiResponse = checkParams(positionIdList, null, null, Boolean.FALSE);
        if(hrApiResponse!=null){
            return hrApiResponse;
        }
        if (!checkListType(positionIdList, Long.class)) {
            return PositionUtils.buildHrApiResponse("201", "wrong parameter type", null);
        }
        return null;
    }

    /**
     * 生成公共的时间过滤条件（非当前版本、生效/待生效状态）
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return 时间过滤条件
     */
    private QFilter commonHisFilter(Date startDate, Date endDate) {
        // The version must be non-current, effective or pending, and overlap the range. For start
        // and end both June 5, a version spanning June 1 to June 30 qualifies because June 1 <=
        // June 5 and June 30 >= June 5.
        return new QFilter("iscurrentversion", "=", "0")
                .and("bsed", "<=", HRDateTimeUtils.truncateDate(endDate))
                .and("bsled", ">=", HRDateTimeUtils.truncateDate(startDate))
                .and("datastatus", "in", new String[]{HisModelDataStatusEnum.EFFECTING.getStatus(),
                        HisModelDataStatusEnum.TO_BE_EFFECT.getStatus()});
    }

    /**
     * 广度优先查找所有下级岗位
     *
     * @param boid        当前岗位BOID
     * @param relationList 上报关系列表
     * @param children    存储子岗位的列表
     * @param checkedSet  已检查的岗位集合，避免重复检查
     */
    private void findChild(long boid, List<ReportHisLoopCheckEntity> relationList,
                           List<Long> children, Set<Long> checkedSet) {
        // The queue holds boids waiting to be expanded. checkedSet, supplied by the caller,
        // records boids already expanded.
        Queue<Long> queue = new LinkedList<>();
        queue.add(boid);

        while (!queue.isEmpty()) {
            long currentBoid = queue.poll();
            if (checkedSet.contains(currentBoid)) {
                continue;
            }
            // 查找当前岗位的直接下级
            for (ReportHisLoopCheckEntity entity : relationList) {
                long roleId = entity.getRole();
                if (entity.getParent() == currentBoid) {
                    // Children are appended per relation, so a role under two expanded parents is
                    // listed twice, and a cycle back to the start adds the start itself.
                    children.add(roleId);
                    queue.add(roleId);
                }
            }
            // Marking after expansion, together with the poll-time check, ends the walk on cyclic
            // relations.
            checkedSet.add(currentBoid);
        }
    }

    /**
     * 验证单个请求的组织和岗位匹配。
     *
     * @param request       包含组织ID和岗位ID的请求
     * @param orgMap        组织ID到DynamicObject的映射
     * @param positionMap   岗位ID到DynamicObject的映射
     * @return 验证结果
     */
    private Map<String, Object> validateSingleRequest(Map<String, Long> request,
                                                      Map<Long, DynamicObject> orgMap, Map<Long, DynamicObject> positionMap) {
        Long orgId = request.get("orgId");
        Long positionId = request.get("positionId");
        DynamicObject org = orgMap.get(orgId);
        DynamicObject position = positionMap.get(positionId);
        // 验证组织和岗位是否存在
        if (org == null) {
            // A missing org is checked first, so when both are missing the message reports the
            // org.
            return MapUtils.of("orgId", orgId, "positionId", positionId, "valid", false, "errorMsg", "org does not exist");
        }
        if (position == null) {
            return MapUtils.of("orgId", orgId, "positionId", positionId, "valid", false, "errorMsg", "positiondoes not exist");
        }
        // 验证岗位与组织的匹配
        boolean valid = isValidForOrg(org, position);
        // In this result positionId is its string form, while the two not-found results above
        // carry the Long value.
        return MapUtils.of("orgId", orgId, "positionId", positionId.toString(), "valid", valid, "errorMsg", valid ? ""
                : "position and org do not match");
    }

    /**
     * 验证岗位是否对给定的组织有效。
     *
     * @param org      组织信息
     * @param position 岗位信息
     * @return 如果岗位对给定组织有效则返回true，否则返回false
     */
    private boolean isValidForOrg(DynamicObject org, DynamicObject position) {
        boolean isStdPosition = position.getBoolean("isstandardpos");
        // Standard positions match through their applicable-org rows, while other positions must
        // belong to the org directly.
        if (isStdPosition) {
            DynamicObjectCollection entryEntities = position.getDynamicObjectCollection("applicableorgentity");
            String orgStructLongNumber = org.getString("structlongnumber");
            return entryEntities.stream().anyMatch(entry -> {
                boolean isContainSub = entry.getBoolean("iscontainsu");
                String adminOrgStruct = entry.getDynamicObject("applicableorg")
                        .getString("structlongnumber");

                // With subordinates included, the org's long number need only begin with the
                // applicable org's long number. For example, org "1!2!3" with entry "1!2" matches,
                // but without subordinates it needs "1!2!3" exactly.
                return isContainSub ? orgStructLongNumber.startsWith(adminOrgStruct) :
                        orgStructLongNumber.equals(adminOrgStruct);
            });
        } else {
            // This compares the position's adminorg id with the org's id.
            return position.getLong("adminorg.id") == org.getLong("id");
        }
    }

    /**
     * 构建用于查询岗位适用组织的QFilter。
     * 该方法根据提供的数字和长数字列表生成过滤器，
     * 确保包含组织及其子组织。
     *
     * @param number      用于查询的基本数字。
     * @param longNumbers 相关组织的长数字列表。
     * @return 用于查询岗位适用组织的QFilter。
     */
    private QFilter applyFilter(String number, List<String> longNumbers) {
        // The org's own structnumber matches without any flag, since a position applicable to the
        // org itself fits regardless of subordinates.
        QFilter qFilter = new QFilter("applicableorgentity.applicableorg.structnumber", "=", number);
        longNumbers.forEach(data -> {
            // Each other segment of the path is an ancestor code, which qualifies only when the
            // applicable-org row includes subordinates. The own code is skipped case-insensitively
            // so it is not added twice.
            if (!HRStringUtils.equalsIgnoreCase(data, number)) {
                QFilter ancestorFilter = new QFilter("applicableorgentity.applicableorg.structnumber", "=", data);
                ancestorFilter.and(new QFilter("applicableorgentity.iscontainsu", "=", "1"));
                // Each ancestor condition is ORed onto the filter, so any one matching segment is
                // enough.
                qFilter.or(ancestorFilter);
            }
        });
        return qFilter;
    }

}
