// Stand-in for a countdown that completes when its pending count reaches 0 (made-up name; Guava's
// aggregate future countdown).
package sync;

public class CountdownGate {
    public final Object lock = new Object();
    public long pending;
    public boolean released;
    public Throwable error;

    public CountdownGate(long pending) {
        this.pending = pending;
    }

    public void complete() {
        synchronized (lock) {
            released = true;
            lock.notifyAll();
        }
    }
}
