// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.db.tx;

/** Closing a handle marked for rollback gives the store back as it was when the handle was made. */
public class TXHandle implements AutoCloseable {
    private final Runnable rollback;
    private boolean rollbackMarked;

    public TXHandle(Runnable rollback) {
        this.rollback = rollback;
    }

    public void markRollback() {
        rollbackMarked = true;
    }

    @Override
    public void close() {
        if (rollbackMarked) {
            rollback.run();
        }
    }
}
