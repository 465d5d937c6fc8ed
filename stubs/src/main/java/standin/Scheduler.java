// Part of the host stand-in: the scheduler behind ServiceFactory.getService(ScheduleManager.class).
// It keeps the job and schedule ids disabled so far (oldest first) and prints each one.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;

public class Scheduler implements ScheduleManager {
    private static final Log LOG = LogFactory.getLog(Scheduler.class);
    private static final List<String> DISABLED_JOBS = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> DISABLED_SCHEDULES = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void disableJob(String jobId) {
        DISABLED_JOBS.add(jobId);
        LOG.info("[scheduler] job {} disabled", jobId);
    }

    @Override
    public void disableSchedule(String scheduleId) {
        DISABLED_SCHEDULES.add(scheduleId);
        LOG.info("[scheduler] schedule {} disabled", scheduleId);
    }

    public static List<String> disabledJobs() {
        return DISABLED_JOBS;
    }

    public static List<String> disabledSchedules() {
        return DISABLED_SCHEDULES;
    }
}
