// Stand-in for okhttp's TaskLogger: FINE log lines about task runs, durations right-aligned.
package tasklog;

import java.util.Locale;
import java.util.logging.Logger;

import tasks.ScheduledTask;
import tasks.TaskGroup;

public final class TaskLog {
    private TaskLog() {
    }

    /**
     * The message arrives prebuilt, whereas okhttp builds it only when FINE logging is enabled.
     */
    public static void log(Logger logger, ScheduledTask task, TaskGroup queue, String message) {
        logger.fine(queue.name + " " + String.format(Locale.US, "%-22s", message) + ": " + task.name);
    }

    public static String formatDuration(long ns) {
        String s;
        if (ns <= -999_500_000L) s = (ns - 500_000_000L) / 1_000_000_000L + " s ";
        else if (ns <= -999_500L) s = (ns - 500_000L) / 1_000_000L + " ms";
        else if (ns <= 0L) s = (ns - 500L) / 1_000L + " µs";
        else if (ns < 999_500L) s = (ns + 500L) / 1_000L + " µs";
        else if (ns < 999_500_000L) s = (ns + 500_000L) / 1_000_000L + " ms";
        else s = (ns + 500_000_000L) / 1_000_000_000L + " s ";
        return String.format(Locale.US, "%6s", s);
    }
}
