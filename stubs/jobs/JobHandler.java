// Stand-in for kotlinx.coroutines.sync.SemaphoreImpl: a count of free permits, of at most
// permits; release() hands one back.
package jobs;

import java.util.concurrent.atomic.AtomicInteger;

public class JobHandler {
    private final int permits;
    private final AtomicInteger available;

    public JobHandler(int permits, int acquiredPermits) {
        this.permits = permits;
        this.available = new AtomicInteger(permits - acquiredPermits);
    }

    public void release() {
        if (available.incrementAndGet() > permits) {
            available.decrementAndGet();
            throw new IllegalStateException("The number of released permits cannot be greater than " + permits);
        }
    }
}
