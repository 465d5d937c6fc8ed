// Stand-in for the host platform's transaction scopes over the in-memory store. required() joins
// the scope open on this thread or opens one; requiresNew() always opens its own. Opening a scope
// takes a snapshot of the store; closing it after markRollback() puts the snapshot back. (A scope
// inside another that is rolled back later is undone with it; the host would keep its writes.)
// Each outcome is printed and kept in history().
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.Store;

public class TX {
    private static final Log LOG = LogFactory.getLog(TX.class);
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);
    private static final List<String> HISTORY = Collections.synchronizedList(new ArrayList<>());

    private TX() {
    }

    public static TXHandle required() {
        TXHandle outer = OPEN.get().peek();
        if (outer != null) {
            record("required: joined the open transaction");
            return new TXHandle(outer);
        }
        return open("required");
    }

    public static TXHandle requiresNew() {
        return open("requiresNew");
    }

    /** What the transactions did, oldest first: "required: opened", "requiresNew: rolled back", ... */
    public static List<String> history() {
        return HISTORY;
    }

    static void closed(TXHandle handle, String outcome) {
        OPEN.get().remove(handle);
        record(handle.kind() + ": " + outcome);
    }

    private static TXHandle open(String kind) {
        TXHandle handle = new TXHandle(kind, Store.snapshot());
        OPEN.get().push(handle);
        record(kind + ": opened");
        return handle;
    }

    private static void record(String event) {
        HISTORY.add(event);
        LOG.info("[transaction] {}", event);
    }
}
