// Stand-in for okhttp's TaskRunner: the tasks due to run, taken one at a time by the worker loop
// (app.usb.BackgroundTask default kind); a task that asks to run again is queued after its delay.
package tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class Scheduler {
    public final Logger logger = Logger.getLogger(Scheduler.class.getName());
    private final List<ScheduledTask> queued = new ArrayList<>();
    public int runCount;

    public synchronized void schedule(ScheduledTask task, long delayNanos) {
        task.nextRunNanos = System.nanoTime() + delayNanos;
        queued.add(task);
    }

    /** The earliest task that is due, taken off the queue; null when none is due. */
    public synchronized ScheduledTask nextTask() {
        long now = System.nanoTime();
        ScheduledTask next = null;
        for (ScheduledTask task : queued) {
            if (task.nextRunNanos - now <= 0 && (next == null || task.nextRunNanos - next.nextRunNanos < 0)) {
                next = task;
            }
        }
        if (next != null) queued.remove(next);
        return next;
    }

    public static void afterRun(Scheduler scheduler, ScheduledTask task, long delayNanos, boolean completedNormally) {
        if (completedNormally && delayNanos != -1L) {
            scheduler.schedule(task, delayNanos);
        }
    }
}
