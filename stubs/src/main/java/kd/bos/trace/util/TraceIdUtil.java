// Stand-in for the host platform's trace id helper: the current request context's trace id.
package kd.bos.trace.util;

import kd.bos.context.RequestContext;

public class TraceIdUtil {
    private TraceIdUtil() {
    }

    public static String getCurrentTraceIdString() {
        return RequestContext.get().getTraceId();
    }
}
