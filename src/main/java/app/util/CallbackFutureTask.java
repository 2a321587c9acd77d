/*
 * Runs a callable that yields a load result and, when finished, hands the attached callback task
 * either that result or a new result wrapping the thrown exception.
 */
package app.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class CallbackFutureTask extends FutureTask {
    public ResultTask callback;

    public CallbackFutureTask(Callable callable) {
        super(callable);
    }

    @Override
    public final void done() {
        try {
            if (isCancelled()) {
                return;
            }
            try {
                callback.setResult((LoadResult) get());
            } catch (InterruptedException | ExecutionException e) {
                callback.setResult(new LoadResult(e));
            }
        } finally {
            // Clearing the field in finally drops the reference on every path; unless the task is
            // cancelled, a callback must be attached before it completes.
            callback = null;
        }
    }
}
