/*
 * Wraps remote calls to the haos organisation app. These cover sub-organisation and
 * organisation-detail lookups, assigning position managers, and reading the message batch size
 * from haos configuration. Each method forwards its arguments through
 * HRMServiceHelper.invokeHRMPService and casts the result to the type it declares.
 */
package kd.hrmp.hbpm.business.infrastructure.client.org;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HaosMServiceHelper {

	private static final String HAOSCONFIG_PARAM_EVENTMSGSIZE = "eventMsgSize";

	/**
	 * 查询下级行政组织
	 */
	public static List<Map<String, Long>> queryAllSubOrg(List<Long> adminOrg, Date versionDate) {
		// The version date is truncated to the day before the call, and null is passed as the
		// third argument.
		return (List<Map<String, Long>>) HRMServiceHelper.invokeHRMPService("haos",
				"IHAOSBatchAdminOrgInfoQueryService", "querySubOrgToList",
				new Object[] { adminOrg, HRDateTimeUtils.truncateDate(versionDate), null });
	}

	/**
	 * @Description haos获取行政组织信息
	 * @Param orgIdList组织id，date查询日期
	 * @Return 组织id到组织信息的映射
	 */
	public static Map<Long, DynamicObject> adminOrgInfoQuery(List<Long> orgIdList, Date date) {
		return (Map<Long, DynamicObject>) HRMServiceHelper.invokeHRMPService("haos",
				"IHAOSBatchAdminOrgInfoQueryService", "queryAdminOrgDetailInfoByBoidToMap",
				new Object[] { orgIdList, HRDateTimeUtils.truncateDate(date), null });
	}

	/**
	 * @Description 调haos接口，给指定岗位赋值岗位主管
	 */
	public static void setChargePersonByPosition(List<Map<String, Object>> paramList) {
		// Sends the whole parameter list in a single call and returns nothing.
		HRMServiceHelper.invokeHRMPService("haos", "IHAOSChargePersonService",
				"setChargePersonByPosition", new Object[] { paramList });
	}

    /**
     * 查询配置值：单次发送消息大小
     */
    public static int queryEventMsgSizeConfig() {
        String size = (String) HRMServiceHelper.invokeHRMPService("haos", "IHAOSOdcConfigParamService",
                "queryParamValueOfOdcConfigParam", new Object[] { HAOSCONFIG_PARAM_EVENTMSGSIZE });

        // A blank value or "0" falls back to the default. Any other value must be a plain integer,
        // because parseInt throws NumberFormatException otherwise.
        if (!HRStringUtils.isEmpty(size) && !HRStringUtils.equals(size, "0")) {
            return Integer.parseInt(size);
        }
        // 默认1000
        return 1000;
    }

    
}
