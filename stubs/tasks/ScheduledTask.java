// Stand-in for okhttp's Task: a named unit of work; runOnce returns the delay in ns before it runs
// again, or -1 for never.
package tasks;

public abstract class ScheduledTask {
    public final String name;
    public final TaskGroup queue;
    public long nextRunNanos;

    protected ScheduledTask(String name, TaskGroup queue) {
        this.name = name;
        this.queue = queue;
    }

    public abstract long runOnce();
}
