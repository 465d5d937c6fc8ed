package kd.hrmp.hbpm.business.task;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.hrmp.hbpm.business.servicehelper.CtrlBaseDataUpgradeHelper;

/**
 * A scheduled task that upgrades four fixed hbpm base data tables to controlled base data and logs
 * how long the run took. The upgrade and the disabling of this task's job and schedule run in one
 * transaction. A failure therefore rolls back the data changes, leaves the task enabled to run
 * again, and surfaces as a KDBizException that carries the current trace id.
 */
public class CtrlBaseDataUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(CtrlBaseDataUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Only "t_hbpm_reportreltype" has an entity name that differs from the table name without
        // "t_", and the helper handles that case.
        List<String> needUpdateCtrlBaseDataTableList = Arrays.asList(
                "t_hbpm_changereason",
                "t_hbpm_positiontype",
                "t_hbpm_reportreltype",
                "t_hbpm_positiontpltype"
        );
        long startTime = System.currentTimeMillis();
        LOG.info("岗位受控基础资料数据升级任务 开始执行:");
        executeUpgrade(needUpdateCtrlBaseDataTableList);
        // The elapsed milliseconds are measured from startTime, which is set before the upgrade
        // begins.
        LOG.info("岗位受控基础资料数据升级任务: 执行完，共耗时 {} 毫秒", System.currentTimeMillis() - startTime);
    }

    private void executeUpgrade(List<String> needUpdateCtrlBaseDataTableList) {
        // TX.required runs the upgrade and disableTask in one transaction, so the task is only
        // disabled when every table has succeeded.
        try (TXHandle txHandle = TX.required()) {
            try {
                CtrlBaseDataUpgradeHelper.upgrade(needUpdateCtrlBaseDataTableList);
                //成功后关闭任务
                disableTask();
            } catch (Exception e) {
                // Marking rollback undoes tables that were already upgraded before the failing
                // one, so a later run starts from unchanged data.
                txHandle.markRollback();
                LOG.error("update error", e);
                // The localized message fills %1$s with the current trace id, so the error shown
                // to the user can be matched with the logged stack trace.
                String message = String.format(
                        ResManager.loadKDString(
                                "当前功能出现数据库事务异常，请稍后再试；异常traceId：%1$s。",
                                "CtrlBaseDataUpgradeTask_0",
                                "hrmp-hbpm-business",
                                new Object[0]
                        ),
                        TraceIdUtil.getCurrentTraceIdString());
                throw new KDBizException(new ErrorCode("hbpm.ctrlbasedata.upgrade.error", message));
            }
        }
    }

    /**
     * Disables both the job and the schedule by their fixed ids, so a successful upgrade is not
     * run again.
     */
    private void disableTask() {
        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
        scheduleManager.disableJob("5=7BI/0S7Y67");
        scheduleManager.disableSchedule("5=7H8HPJ/6OF");
    }

}
