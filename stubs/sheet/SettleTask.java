// Stand-in for material's bottom sheet StateSettlingTracker: posts one settle step at a time
// (app.usb.BackgroundTask kind 2) until the sheet reaches targetState.
package sheet;

import android.os.Handler;
import android.os.Looper;

import app.usb.BackgroundTask;

public class SettleTask {
    private final Handler handler = new Handler(Looper.getMainLooper());
    public final Object behavior;
    public int targetState;
    public boolean posted;

    public SettleTask(Object behavior) {
        this.behavior = behavior;
    }

    public void continueSettling(int state) {
        targetState = state;
        if (!posted) {
            posted = true;
            handler.post(new BackgroundTask(this, 2));
        }
    }
}
