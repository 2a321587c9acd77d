// Stand-in for androidx.core ActivityRecreator's posted steps: kind 12 hands the recreation token
// to the lifecycle callbacks, kind 13 unregisters the callbacks from the application.
package tasks;

import android.app.Application;

import activity.RecreationCallbacks;

public final class PairRunnable implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public PairRunnable(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 12) {
            ((RecreationCallbacks) first).currentToken = second;
        } else {
            ((Application) first).unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) second);
        }
    }
}
