// Stand-in for the host platform's transaction handle (see TX): a scope's own handle restores the
// store snapshot on close() when a rollback was marked on it or on a handle that joined it.
package kd.bos.db.tx;

import standin.Store;

public class TXHandle implements AutoCloseable {
    private final String kind;
    private final Object snapshot;
    private final TXHandle owner;
    private boolean rollback;
    private boolean closed;

    TXHandle(String kind, Object snapshot) {
        this.kind = kind;
        this.snapshot = snapshot;
        this.owner = null;
    }

    TXHandle(TXHandle owner) {
        this.kind = owner.kind;
        this.snapshot = null;
        this.owner = owner;
    }

    public void markRollback() {
        if (owner != null) {
            owner.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed || owner != null) {
            closed = true;
            return;
        }
        closed = true;
        if (rollback) {
            Store.restore(snapshot);
        }
        TX.closed(this, rollback ? "rolled back" : "committed");
    }

    String kind() {
        return kind;
    }
}
