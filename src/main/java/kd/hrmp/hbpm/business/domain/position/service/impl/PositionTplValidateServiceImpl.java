/*
 * Builds a predicate that decides, for one admin org, whether the position template flow applies.
 * When evaluated, it queries the admin org as of today, loads the system parameters of that org's
 * org, and copies them into the map passed in as a side effect. It answers false when the
 * parameter openpositiontpl is off. When radiogroupfield is "1" it answers true for every admin
 * org. When it is "2", it answers true only when the admin org falls inside the orgrange set minus
 * the exceptionrange set.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbpm.business.infrastructure.client.org.HaosMServiceHelper;
import kd.hrmp.hbpm.business.utils.SystemParamHelper;

public class PositionTplValidateServiceImpl {

  private static final Log LOGGER = LogFactory.getLog(PositionTplValidateServiceImpl.class);

  /**
   * The lookups run each time the predicate is tested, not when it is built, and always use the
   * current date.
   */
  public Predicate<Map<String, Object>> openDialogOrPositionBill(Long adminorgId) {
    return (parametercache) -> {
      boolean openDialogOrBillPage = false;
      Map<Long, DynamicObject> result = HaosMServiceHelper.adminOrgInfoQuery(Collections.singletonList(adminorgId),
          HRDateTimeUtils.truncateDate(new Date()));
      if (result == null || result.size() == 0) {
        LOGGER.info("openDialogOrPositionBill invoke adminOrgInfoQuery error result is null orgId:{}", adminorgId);
        return false;
      }
      DynamicObject adminorg = result.get(adminorgId);
      long orgId = adminorg.getLong("org.id");
      Map<String, Map<String, Object>> batchParameter = SystemParamHelper.getBatchParameter(
          Collections.singletonList(orgId));
      Map<String, Object> parameter = batchParameter.getOrDefault(String.valueOf(orgId), Maps.newHashMap());
      // The caller's map is filled before the openpositiontpl check, so it receives the parameters
      // even when the predicate returns false.
      parametercache.putAll(parameter);
      boolean openpositiontpl = (boolean)parameter.getOrDefault("openpositiontpl", false);
      if (!openpositiontpl) {
        return false;
      }
      String radiogroupfield = (String)parameter.get("radiogroupfield");
      if ("1".equals(radiogroupfield)) {
        openDialogOrBillPage = true;
      } else if ("2".equals(radiogroupfield)) {
        String orgrange = (String)parameter.getOrDefault("orgrange", "");
        // Both ranges are JSON arrays of row objects. An empty exception range leaves the org set
        // unchanged.
        List<JSONObject> fieldRangeDataList = JSONObject.parseObject(orgrange, List.class);
        if (CollectionUtils.isEmpty(fieldRangeDataList)) {
          return false;
        }
        List<Long> orgSubId = getOrgSubId(fieldRangeDataList, "adminorg.id", "containssubordinate");
        String exceptionrange = (String)parameter.getOrDefault("exceptionrange", "");
        List<JSONObject> exceptionrangeDataList = JSONObject.parseObject(exceptionrange, List.class);
        if (!CollectionUtils.isEmpty(exceptionrangeDataList)) {
          List<Long> exceptionOrgIds = getOrgSubId(exceptionrangeDataList, "exceptionadminorg.id", "exceptionsubordinate");
          orgSubId.removeAll(exceptionOrgIds);
        }
        if (orgSubId.contains(adminorgId)) {
          openDialogOrBillPage = true;
        }
      }
      return openDialogOrBillPage;
    };
  }

  /**
   * Splits rows by their subordinate flag, merging ids that share a flag. Example: rows {10, true}
   * and {20, false} give "1" to [10] and "0" to [20]. If queryAllSubOrg([10]) yields orgIds 11 and
   * 12, the result is [11, 12, 20, 10]. A sub-org entry without orgId adds 0.
   */
  private List<Long> getOrgSubId(List<JSONObject> fieldRangeDataList, String orgFieldKey, String containssubordinateField) {
    Map<String, ArrayList<Long>> flagToOrgIds = fieldRangeDataList.stream().collect(Collectors.toMap((temp) -> {
      return temp.getBoolean(containssubordinateField) ? "1" : "0";
    }, (temp) -> {
      return Lists.newArrayList(new Long[]{temp.getLong(orgFieldKey)});
    }, (v1, v2) -> {
      v1.addAll(v2);
      return v1;
    }));
    List<Long> result = new ArrayList(16);
    ArrayList<Long> containssubordinateIdList = flagToOrgIds.getOrDefault("1", Lists.newArrayList());
    List<Map<String, Long>> maps = HaosMServiceHelper.queryAllSubOrg(containssubordinateIdList, HRDateTimeUtils.truncateDate(new Date()));
    List<Long> subOrgIds = maps.stream().map((temp) -> {
      return temp.getOrDefault("orgId", 0L);
    }).collect(Collectors.toList());
    result.addAll(subOrgIds);
    result.addAll(flagToOrgIds.getOrDefault("0", Lists.newArrayList()));
    // Orgs flagged to include subordinates are added themselves as well as their sub-orgs.
    result.addAll(containssubordinateIdList);
    return result;
  }
}
