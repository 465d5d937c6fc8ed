// Stand-in for the host platform's request context: the current user and trace id. There is one
// current context per thread, created on first use with user id 0 and a new trace id.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getTraceId() {
        return traceId;
    }
}
