// Stand-in for an object holding the activity it finishes (made-up name screen.ActivityHolder).
package screen;

import android.app.Activity;

public class ActivityHolder {
    public final Activity activity;

    public ActivityHolder(Activity activity) {
        this.activity = activity;
    }
}
