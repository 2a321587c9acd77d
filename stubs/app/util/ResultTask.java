// Stand-in for lottie's LottieTask: holds a load's result once set and notifies its listeners on
// the main thread (app.util.TaskRunner kind 0): the composition to the success listeners, the
// failure to the failure listeners.
package app.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ResultTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    final Set<ResultListener<Composition>> successListeners = new LinkedHashSet<>();
    final Set<ResultListener<Throwable>> failureListeners = new LinkedHashSet<>();
    private volatile LoadResult result;

    public void setResult(LoadResult result) {
        if (this.result != null) {
            throw new IllegalStateException("A task may only be set once.");
        }
        this.result = result;
        handler.post(new TaskRunner(this, 0));
    }

    public synchronized void notifyListeners() {
        LoadResult current = result;
        if (current == null) return;
        if (current.composition != null) {
            for (ResultListener<Composition> listener : new ArrayList<>(successListeners)) {
                listener.onResult(current.composition);
            }
        } else {
            for (ResultListener<Throwable> listener : new ArrayList<>(failureListeners)) {
                listener.onResult(current.exception);
            }
        }
    }
}
