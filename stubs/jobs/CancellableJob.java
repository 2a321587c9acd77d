// Stand-in for kotlinx.coroutines.sync.MutexImpl: a one-permit semaphore whose holder is kept in
// the owner slot (OWNER); unlock(owner) frees it.
package jobs;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class CancellableJob extends JobHandler {
    public static final AtomicReferenceFieldUpdater<CancellableJob, Object> OWNER =
            AtomicReferenceFieldUpdater.newUpdater(CancellableJob.class, Object.class, "owner");

    private volatile Object owner;

    public CancellableJob(boolean locked) {
        super(1, locked ? 1 : 0);
    }

    /** A null owner unlocks whoever holds the lock. */
    public void unlock(Object expected) {
        Object current = OWNER.get(this);
        if (expected != null && current != expected) {
            throw new IllegalStateException("This mutex is locked by " + current + ", but " + expected + " is expected");
        }
        OWNER.set(this, null);
        release();
    }
}
