/*
 * Reads reporting relations between positions from hbpm_positionrelation and builds a new
 * HRBaseServiceHelper for that entity on each call. Most methods match the role field against a
 * list of position ids and narrow the rows by current-data flag, by a date window on startdate and
 * enddate, or by reporting type id. Several exclude reporting type id 1010 and relations whose
 * parent id is 0. One method runs SQL on t_hbpm_positionrelation through HRDBUtil instead and
 * groups the rows into ReportHisLoopCheckEntity lists per position. Apart from the lazily created
 * instance, the only shared state is the date from AdaptHisUtil.getDate2999.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.domain.position.models.ReportHisLoopCheckEntity;
import kd.hrmp.hbpm.common.constants.PositionConstants;
import kd.hrmp.hbpm.common.util.AdaptHisUtil;

public class ReportingrelationQueryRepository {


    /**
     * Computed once at class initialization and used as the lower bound on enddate in
     * queryAllFutureReportRelation.
     */
    private static final Date date2999 = AdaptHisUtil.getDate2999(null);

    /**
     * The private constructor leaves getInstance as the only way to get an instance.
     */
    private ReportingrelationQueryRepository() {}

    private static class ReportingrelationQueryInstance {
        private static ReportingrelationQueryRepository INSTANCE = new ReportingrelationQueryRepository();
    }

    public static ReportingrelationQueryRepository getInstance() {
        return ReportingrelationQueryInstance.INSTANCE;
    }

    public List<DynamicObject> queryReportRelationByWorkRoleIds(List<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter idFilter = new QFilter("role", "in", workRoleIds);
        QFilter qFilter = new QFilter("reportingtype.id", "!=", 1010);
        QFilter parentFilter = new QFilter("parent.id", "!=", 0L);
        QFilter currentDataFilter = new QFilter("iscurrentdata", "=", "1");
        // All four filters must hold: role is in the list, reporting type id is not 1010,
        // iscurrentdata is "1" and parent id is not 0. Rows without a parent are therefore
        // dropped.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[] { idFilter, qFilter,
            currentDataFilter, parentFilter });
        // Arrays.asList gives a fixed-size list, so a caller that adds or removes elements gets
        // UnsupportedOperationException.
        return Arrays.asList(dynamicObjects);
    }

    // 查询
    public List<DynamicObject> queryFutureReportRelationByBsed(List<Long> workRoleIds, Date bsed) {
        // bsed is passed through HRDateTimeUtils.truncateDate first, so both date comparisons
        // below use the truncated value.
        bsed = HRDateTimeUtils.truncateDate(bsed);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter idFilter = new QFilter("role", "in", workRoleIds);
        idFilter.and(new QFilter("reportingtype.id", "!=", 1010));
        idFilter.and(new QFilter("parent.id", "!=", 0L));
        idFilter.and(new QFilter("startdate", "<=", bsed));
        // The window is startdate <= bsed and enddate > bsed. A relation whose enddate equals bsed
        // is excluded here, although queryRelationhis keeps it with enddate >= date.
        idFilter.and(new QFilter("enddate", ">", bsed));
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(idFilter.toArray());
        return Arrays.asList(dynamicObjects);
    }

    // 查询省去父岗位id不为0的条件
    public DynamicObject[] queryFutureReportRelation(Collection<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter qFilter = new QFilter("reportingtype.id", "!=", 1010);
        // The ids are matched against parent.id, not role, so the result is the relations that
        // report to the given positions. No date or current-data filter applies.
        QFilter parentFilter = new QFilter("parent.id", "in", workRoleIds);
        return serviceHelper.queryOriginalArray(
                "id,role.id,role.name, startdate, enddate,parent.id,parent.name, reportingtype.id",
                new QFilter[] { qFilter, parentFilter });
    }

    //查询符合条件的的
    public DynamicObject[] queryFutureReportRelationByTime(Collection<Long> workRoleIds) {
        // The reference date is today, truncated. The query returns relations in force today,
        // using the same exclusive enddate bound as queryFutureReportRelationByBsed.
        Date date = HRDateTimeUtils.truncateDate(new Date());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter qFilter = new QFilter("reportingtype.id", "!=", 1010);
        qFilter.and(new QFilter("role", "in", workRoleIds));
        qFilter.and(new QFilter("startdate", "<=", date));
        qFilter.and(new QFilter("enddate", ">", date));
        qFilter.and(new QFilter("parent.id", "!=", 0L));
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    //查询非当前数据且结束日期不早于2999年的
    public DynamicObject[] queryAllFutureReportRelation(Collection<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter qFilter =
                new QFilter("role", "in", workRoleIds);
        // Loads only rows marked not current (iscurrentdata "0") whose enddate is on or after
        // date2999.
        qFilter.and(new QFilter("iscurrentdata", "=", "0"));
        qFilter.and(new QFilter("enddate", ">=", date2999));
        return serviceHelper.loadDynamicObjectArray(qFilter.toArray());
    }

    public List<DynamicObject> queryReportRelationPartialInfo(Collection<Long> workRoleIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter idFilter = new QFilter("role", "in", workRoleIds); // in
        // Reads only current rows, and queryOriginalArray returns just the listed fields,
        // including the parent's admin org number and name.
        QFilter curVersionFilter = new QFilter("iscurrentdata", "=", "1");
        DynamicObject[] dynamicObjects = serviceHelper.queryOriginalArray(
            "id, role,role.id, reportingtype, parent,parent.id,parent.adminorg.number,parent.adminorg.name",
            new QFilter[] { idFilter, curVersionFilter });
        return Arrays.asList(dynamicObjects);
    }

    public DynamicObject[] queryRelationhis(List<Long> roles, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter boidFilter = new QFilter("role", "in", roles);
        QFilter bsedFilter = new QFilter("startdate", "<=", HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(date));
        String field = "id, role,role.id, parent, reportingtype";
        // Both bounds are inclusive, so a relation whose startdate and enddate both equal the
        // truncated date is returned. No reporting type or parent filter applies.
        return helper.query(field, new QFilter[] {boidFilter, bsedFilter, bsledFilter});
    }

    /**
     * @param roles 岗位id列表
     * @param date 查询日期
     * @return 汇报关系列表
     */
    public List<DynamicObject> queryChangeRelationhis(List<Long> roles, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter boidFilter = new QFilter("role", "in", roles);
        QFilter bsedFilter = new QFilter("startdate", "<=",
                HRDateTimeUtils.truncateDate(date));
        QFilter bsledFilter = new QFilter("enddate", ">=",
                HRDateTimeUtils.truncateDate(date));
        QFilter qFilter = new QFilter("reportingtype.id", "!=", 1010);
        // Uses the same inclusive window as queryRelationhis, but also excludes reporting type id
        // 1010 and loads whole objects instead of a field list.
        DynamicObject[] dynamicObjects = helper.loadDynamicObjectArray(new QFilter[] {qFilter, bsedFilter, bsledFilter,
            boidFilter});
        return Arrays.asList(dynamicObjects);
    }

    /**
     * 按指定生效范围查询汇报关系历史
     * @param effdt 生效范围, 查左日期
     * @param leffdt 生效范围, 查右日期
     * @param reportTypeIdList 汇报类型id列表
     * @return 岗位id及对应的岗位汇报关系历史列表
     */
    public Map<Long,List<ReportHisLoopCheckEntity>> queryPosHisEnableAdminRelByTimeRange(Date effdt, Date leffdt, List<String> reportTypeIdList) {
        // 直接过滤掉无效数据
        String sql = "select fpositionid,fparentid,fstartdate,fenddate,freportingtypeid from t_hbpm_positionrelation where " +
                " fparentid <> 0 and freportingtypeid in (" + String.join(",", Collections.nCopies(reportTypeIdList.size(), "?")) + ") ";
        // The IN clause gets one ? per reporting type id; three ids give "in (?,?,?)". The loop
        // below adds the values in the same order, which keeps placeholders and params aligned.
        // Rows with parent id 0 are filtered out in SQL.
        StringBuilder sb = new StringBuilder();
        sb.append(sql);
        List<Object> params = Lists.newArrayListWithExpectedSize(8);
        // 汇报类型id以参数方式传入
        for (String reportTypeId : reportTypeIdList) {
            // Each id is trimmed and parsed to Long. A non-numeric entry throws
            // NumberFormatException before any SQL runs.
            params.add(Long.valueOf(reportTypeId.trim()));
        }
        sb.append(" and fenddate >= ? ");
        params.add(HRDateTimeUtils.truncateDate(effdt));
        // The test is an overlap: a row is kept if it ends on or after effdt and, when leffdt is
        // given, starts on or before leffdt. With effdt 1 Mar and leffdt 31 Mar, a row from 15 Feb
        // to 5 Mar matches. With leffdt null there is no upper bound.
        if (leffdt != null) {
            sb.append(" and fstartdate <= ? ");
            params.add(HRDateTimeUtils.truncateDate(leffdt));
        }
        return HRDBUtil.query(PositionConstants.DB_ROUTE_HBPM, sb.toString(), params.toArray(),
                rs -> {
                    Map<Long, List<ReportHisLoopCheckEntity>> resultMap = new HashMap<>(16);
                    // Rows are grouped by fpositionid in read order, so two rows for position 5
                    // give {5: [first, second]}. Positions with no rows do not appear in the map.
                    while (rs.next()) {
                        long role = rs.getLong("fpositionid");
                        ReportHisLoopCheckEntity entity = new ReportHisLoopCheckEntity();
                        entity.setRole(role);
                        entity.setParent(rs.getLong("fparentid"));
                        entity.setBsed(rs.getDate("fstartdate"));
                        entity.setBsled(rs.getDate("fenddate"));
                        entity.setReportingtype(rs.getString("freportingtypeid"));
                        // A list is created on a position's first row. Putting it back on each row
                        // keeps the map pointing at the same list.
                        List<ReportHisLoopCheckEntity> list = resultMap.get(role);
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        list.add(entity);
                        resultMap.put(role, list);
                    }
                    return resultMap;
                });
    }

    /**
     * @param reportTypeIdList
     *  汇报类型id列表
     * @param date 查询日期
     * @return 汇报关系列表
     */
    public List<DynamicObject> queryPositionRelationhis(List<Long> reportTypeIdList, Date date) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_positionrelation");
        QFilter qFilter = new QFilter("reportingtype.id", "in", reportTypeIdList);
        qFilter.and(new QFilter("startdate", "<=", HRDateTimeUtils.truncateDate(date)));
        qFilter.and(new QFilter("enddate", ">=", HRDateTimeUtils.truncateDate(date)));
        // The type ids and the inclusive date window are joined into one filter with and. The
        // result holds every position's relations of those types that are in force on date.
        return Arrays.asList(helper.loadDynamicObjectArray(new QFilter[] {qFilter}));
    }
}
