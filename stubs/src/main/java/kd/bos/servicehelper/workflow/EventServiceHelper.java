// Stand-in for the host platform's business-event bus (publishing side). Each published event is
// kept as (event number, payload) in triggered(), oldest first, and printed; nothing is delivered.
package kd.bos.servicehelper.workflow;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {
    private static final Log LOG = LogFactory.getLog(EventServiceHelper.class);
    private static final List<Map.Entry<String, String>> TRIGGERED = Collections.synchronizedList(new ArrayList<>());

    private EventServiceHelper() {
    }

    public static void triggerEventSubscribe(String eventNumber, String payload) {
        TRIGGERED.add(new AbstractMap.SimpleImmutableEntry<>(eventNumber, payload));
        LOG.info("[event bus] {} published: {}", eventNumber, payload);
    }

    /** The published events: key = event number, value = payload. */
    public static List<Map.Entry<String, String>> triggered() {
        return TRIGGERED;
    }
}
