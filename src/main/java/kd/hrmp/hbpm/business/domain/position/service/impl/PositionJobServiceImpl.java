/*
 * Fetches job, job-grade and job-level history for positions by calling the hbjm service through
 * HRMServiceHelper.invokeHRMPService. The history queries share one private helper that passes a
 * list of business-object ids plus an effect date and returns an HrApiResponse. Callers unwrap its
 * data only when the response is non-null and successful; otherwise they get an empty list. A
 * single shared instance is exposed through getInstance, and the class holds no mutable state.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hrmp.hbpm.business.domain.position.service.IPositionJobService;

public class PositionJobServiceImpl implements IPositionJobService {
	private static PositionJobServiceImpl instance = new PositionJobServiceImpl();

	public static PositionJobServiceImpl getInstance() {
		return instance;
	}

	@Override
	public List<Map<String, Object>> queryJobHis(List<Long> jobBoIds, Date effectDate) {
		// The empty fallback is sized to the id count, so a null jobBoIds throws here before any
		// service call is made.
		List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(jobBoIds.size());
		HrApiResponse jobHisInfo = acquireJobInfoMicroService("queryJobHisInfoByBoIdToMap", jobBoIds, effectDate,
				"IHBJMJobService");
		if (jobHisInfo != null && jobHisInfo.isSuccess()) {
			return (List<Map<String, Object>>) jobHisInfo.getData();
		}
		return result;
	}

	@Override
	public DynamicObject[] queryJobHisAndRefHis(List<Long> jobIds) {

		// The service result is cast straight to DynamicObject[], so whatever the service returns,
		// including null, reaches the caller with no empty-array fallback.
		return (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbjm", "IHBJMJobService",
				"queryJobDynByIds", new Object[] { jobIds });
	}

	@Override
	@Deprecated
	public List<Map<String, Object>> queryGradeHisInfo(List<Long> gradeBoIds, Date effectDate) {
		return null;
	}

	@Override
	@Deprecated
	public List<Map<String, Object>> queryLevelHisInfo(List<Long> levelBoIds, Date effectDate) {
		return null;
	}

	@Override
	public List<Map<String, Object>> queryGradeHisInfo(List<Long> gradeBoIds, Date effectDate, String serviceName) {
		// Grade and level lookups differ only in the remote method name; serviceName picks the
		// hbjm service that receives the call.
		return queryGradeOrLevelHisInfo("queryJobGradeHisinfo", gradeBoIds, effectDate, serviceName);
	}

	@Override
	public List<Map<String, Object>> queryLevelHisInfo(List<Long> levelBoIds, Date effectDate, String serviceName) {
		return queryGradeOrLevelHisInfo("queryJobLevelHisinfo", levelBoIds, effectDate, serviceName);
	}

	private List<Map<String, Object>> queryGradeOrLevelHisInfo(String method, List<Long> gradeOrLevelBoIds,
			Date effectDate, String serviceName) {
		List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(gradeOrLevelBoIds.size());
		HrApiResponse gradeOrLevelHisInfo = acquireJobInfoMicroService(method, gradeOrLevelBoIds, effectDate,
				serviceName);
		// A null or unsuccessful response leaves the empty pre-sized list as the result, so this
		// path never returns null itself.
		if (!Objects.isNull(gradeOrLevelHisInfo) && gradeOrLevelHisInfo.isSuccess()) {
			return (List<Map<String, Object>>) gradeOrLevelHisInfo.getData();
		}
		return result;
	}

	private HrApiResponse acquireJobInfoMicroService(String method, List<Long> boIds, Date effectDate,
			String serviceName) {
		// The ids and the date are passed positionally, so the remote method must accept them as
		// (List, Date) in that order.
		return (HrApiResponse) HRMServiceHelper.invokeHRMPService("hbjm", serviceName, method,
				new Object[] { boIds, effectDate });
	}

	private Map<String, Object> acquireJobInfoMicroService(String method, List<Long> jobIds) {
		return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hbjm",
				"IHBJMHisVerService", method, new Object[] { jobIds });
	}
}
