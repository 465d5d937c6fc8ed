// Stand-in for the host platform's service registry; the one service the module asks for is the
// scheduler (standin.Scheduler).
package kd.bos.service;

import kd.bos.schedule.api.ScheduleManager;
import standin.Scheduler;

public class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        if (type == ScheduleManager.class) {
            return type.cast(new Scheduler());
        }
        throw new IllegalArgumentException("No stand-in service for " + type.getName());
    }
}
