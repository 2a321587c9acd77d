// Stand-in for material's side sheet StateSettlingTracker: posts one settle step at a time
// (app.util.TaskRunner kind 11) until the sheet reaches targetState.
package sheets;

import android.os.Handler;
import android.os.Looper;

import app.util.TaskRunner;

public class StateSettler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    public final Object behavior;
    public int targetState;
    public boolean pending;

    public StateSettler(Object behavior) {
        this.behavior = behavior;
    }

    public void settle(int state) {
        targetState = state;
        if (!pending) {
            pending = true;
            handler.post(new TaskRunner(this, 11));
        }
    }
}
