// Stand-in for a synchronisation job run on a worker thread (made-up name core.SyncTask).
package core;

import java.util.concurrent.Callable;

public class SyncTask {
    private final Callable<?> work;

    public SyncTask(Callable<?> work) {
        this.work = work;
    }

    public static void execute(SyncTask task) throws Exception {
        task.work.call();
    }
}
