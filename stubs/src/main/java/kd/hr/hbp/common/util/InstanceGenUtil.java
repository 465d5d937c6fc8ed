// Stand-in for the HR platform's singleton factory: one lazily created instance per class, made
// through its no-argument constructor.
package kd.hr.hbp.common.util;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstanceGenUtil {
    private static final Map<Class<?>, Object> INSTANCES = new ConcurrentHashMap<>();

    private InstanceGenUtil() {
    }

    public static Object getSingletonInstance(Class<?> type) {
        return INSTANCES.computeIfAbsent(type, InstanceGenUtil::create);
    }

    private static Object create(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }
}
