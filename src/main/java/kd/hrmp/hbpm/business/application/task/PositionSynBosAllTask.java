/*
 * Runs a one-off full push of positions to the base platform. It queries every current-version,
 * effecting and enabled hbpm_positionhr record with its id, boid and parent, and hands them to
 * syncPlatFormPosition. It then disables the job and schedule with the fixed ids, so the task does
 * not fire again.
 */
package kd.hrmp.hbpm.business.application.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisModelDataStatusEnum;
import kd.hrmp.hbpm.business.application.service.IPositionHrServiceApplication;

/**
 * 岗位全量同步基础平台任务,只执行一次任务
 *
 */
public class PositionSynBosAllTask extends AbstractTask {

	private static final Log LOGGER = LogFactory.getLog(PositionSynBosAllTask.class);

	private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		LOGGER.info("PositionSynBosAllTask_execute_start");
		QFilter qFilter = new QFilter("iscurrentversion", "=", "1").and("datastatus", "=",
				HisModelDataStatusEnum.EFFECTING.getStatus()).and("enable", "=", "1");
		DynamicObject[] positions = POSITION_HELPER.queryOriginalArray("id,boid,parent.id", new QFilter[] { qFilter });
		LOGGER.info("positions size:{}", positions != null ? positions.length : 0);

		if (positions != null && positions.length > 0) {
			IPositionHrServiceApplication.getInstance().syncPlatFormPosition(positions, true);
		}

		ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
		// The job and schedule are disabled even when the query returned no positions.
		scheduleManager.disableJob("44V8D0PRYF65");
		scheduleManager.disableSchedule("44V8IA92BGB0");
		LOGGER.info("PositionSynBosAllTask_execute_end");
	}

}
