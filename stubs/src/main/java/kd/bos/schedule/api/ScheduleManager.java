// Stand-in for the host platform's scheduler service (implemented by standin.Scheduler).
package kd.bos.schedule.api;

public interface ScheduleManager {
    void disableJob(String jobId);

    void disableSchedule(String scheduleId);
}
