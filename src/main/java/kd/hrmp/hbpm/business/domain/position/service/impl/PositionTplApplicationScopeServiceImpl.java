/*
 * Works out which position templates apply to an administrative organization by comparing its long
 * structure number with the organizations configured in two scope tables.
 * getMatchScopePositionTplIdList reads every row of a scope table and resolves each row's
 * organization to its current long number through the haos service, in batches. It keeps the row
 * id when the numbers are equal, or, for rows that include subordinates, when the caller's number
 * contains the configured one. queryApplicationScope runs this for the applicable table and the
 * exception table and subtracts the second result from the first. contansApplicationScope is a
 * membership test on that list.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.db.DBRoute;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.position.service.IPositionTplApplicationScopeService;

/**
 * 岗位模板使用范围相关的处理逻辑
 *
 */
public class PositionTplApplicationScopeServiceImpl implements IPositionTplApplicationScopeService {
    /**
     * 通过业务组织查询有权限的岗位模板Id
     *
     * @param adminorgId       业务组织
     * @param longStructNumber 业务组织所在的架构层级编码
     * @return 岗位模板Id
     */
    @Override
    public List<Long> queryApplicationScope(Long adminorgId, String longStructNumber) {
        //适用范围
        String queryAdminScopeSql = "select fid,fadminorgid,fcontainssubordinate from t_hbpm_applicationscope";
        List<Long> matchScopePositionTplIdList = getMatchScopePositionTplIdList("fadminorgid", "fcontainssubordinate", queryAdminScopeSql, "t_hbpm_applicationscope", longStructNumber);
        //例外范围
        String queryExceptionAdminScopeSql = "select fid,fexceptionadminorgid,fexcontainssubordinate from t_hbpm_exceptionscope";
        List<Long> matchExScopePositionTplIdList = getMatchScopePositionTplIdList("fexceptionadminorgid", "fexcontainssubordinate", queryExceptionAdminScopeSql, "t_hbpm_exceptionscope", longStructNumber);
        // removeAll drops every occurrence; for example, applicable [10, 20, 20] minus exception
        // [20] leaves [10].
        matchScopePositionTplIdList.removeAll(matchExScopePositionTplIdList);
        return matchScopePositionTplIdList;
    }

    /**
     * 获取业务组织下的所有的业务组织id（包含自身）
     *
     * @param orgId 业务组织id
     * @return 业务组织id列表
     */
    @Override
    public List<Long> getSubOrgId(Long orgId) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("21");
        param.setId(orgId);
        List<Map<String, Object>> childOrgInfos = OrgUnitServiceHelper.getTreeChildrenMap(param);
        // Children come from the org tree service under a fixed view number; an entry without an
        // id becomes 0L.
        List<Long> orgIds = childOrgInfos.stream().map(temp -> (Long) temp.getOrDefault("id", 0L)).collect(Collectors.toList());
        // orgId itself is appended last, after all its children.
        orgIds.add(orgId);
        return orgIds;
    }

    /**
     * 判断岗位模板是否在卡片操作组织的使用范围内
     *
     * @param positionTplId    岗位模板id
     * @param adminorgId       卡片行政组织id
     * @param longStructNumber 卡片操作行政组织长编码
     * @return true - 在使用范围内，false - 不在使用范围内
     */
    @Override
    public boolean contansApplicationScope(Long positionTplId, Long adminorgId, String longStructNumber) {
        // The full scope list is rebuilt on every call, so each check reads both scope tables and
        // calls the haos service again.
        List<Long> positionTplIds = queryApplicationScope(adminorgId, longStructNumber);

        if (positionTplIds.contains(positionTplId)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 筛选出适用范围或例外范围判定时，返回有效的岗位模板id
     *
     * @param scopeAdminField 适用范围时，此处传"fadminorgid"，例外范围时，传"fexceptionadminorgid"
     * @param containssubordinateField 是否包含下级标识字段，适用范围时，此处传"fcontainssubordinate"，例外范围时，传"fexcontainssubordinate"
     * @param sql                      查询语句
     * @param tableName                表名
     * @param longStructNumber         卡片操作行政组织长编码
     * @return 岗位模板列表
     */
    private List<Long> getMatchScopePositionTplIdList(final String scopeAdminField, final String containssubordinateField, final String sql, final String tableName, final String longStructNumber) {
        List<Map<String, Object>> result = new ArrayList<>();

        Set<Long> adminorgIdList = new HashSet<>();

        // Every row of the table is read without filtering. The try-with-resources closes the
        // DataSet once the rows are copied into maps.
        try (final DataSet rs = HRDBUtil.queryDataSet(tableName, new DBRoute("hr"), sql, new Object[0])) {
            rs.forEach(data -> {
                Map<String, Object> dataMap = new HashMap<>(8);
                dataMap.put("id", data.getLong("fid"));
                dataMap.put("adminorg", data.getLong(scopeAdminField));
                dataMap.put("containssubordinate", data.getBoolean(containssubordinateField));
                // The set keeps each organization id once, so an organization repeated across rows
                // is resolved only once.
                adminorgIdList.add(data.getLong(scopeAdminField));
                result.add(dataMap);
            });
        }

        //查询岗位模板范围设置中管理组织的长编码
        Map<String, Map<String, Object>> structResultAll = new HashMap<>();
        // Ids go out in batches of at most 2000; for example, 4500 distinct ids make calls of
        // 2000, 2000 and 500.
        List<List<Long>> adminListList = Lists.partition(new ArrayList<>(adminorgIdList), 2000);
        for (List<Long> adminIdList : adminListList) {
            // Structures are resolved as of today with the time truncated, and the results are
            // merged into one map keyed by organization id as a string.
            Map<String, Map<String, Object>> structResult = (Map<String, Map<String, Object>>) HRMServiceHelper.invokeHRMPService("haos", "IHAOSBatchAdminOrgInfoQueryService", "queryOrgStructToMap", new Object[]{adminIdList, HRDateTimeUtils.truncateDate(new Date()), true});
            structResultAll.putAll(structResult);
        }
        Map<String, String> adminorgIdToLongnumberMap = new HashMap<>();
        structResultAll.forEach((key, value) -> {
            // An organization without a longnumber gets an empty string, which the matching step
            // below never accepts.
            String longnumber = (String) value.getOrDefault("longnumber", "");
            adminorgIdToLongnumberMap.put(key, longnumber);
        });

        List<Long> matchTplIds = new ArrayList<>(16);
        result.forEach(temp -> {
            long id = (long) temp.get("id");
            // The Long id is turned into a string to look it up in the string-keyed long-number
            // map.
            String adminorgId = String.valueOf(temp.get("adminorg"));
            boolean isContainssubordinate = (boolean) temp.get("containssubordinate");
            String longnumber = adminorgIdToLongnumberMap.getOrDefault(adminorgId, "");
            if (isContainssubordinate) {
                // Including subordinates is a prefix test. For example, a caller number
                // "01.02.03" begins with a configured "01.02", so that row matches; without the flag
                // the two numbers must be equal.
                if (HRStringUtils.isNotEmpty(longnumber) && longStructNumber.startsWith(longnumber)) {
                    matchTplIds.add(id);
                }
            } else {
                if (HRStringUtils.isNotEmpty(longnumber) && longStructNumber.equals(longnumber)) {
                    matchTplIds.add(id);
                }
            }
        });
        return matchTplIds;
    }
}
