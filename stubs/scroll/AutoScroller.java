// Stand-in for androidx.core's ListViewAutoScrollHelper: scrolls its list while the ramp runs.
package scroll;

import android.view.View;
import android.widget.ListView;

public class AutoScroller {
    public final ListView listView;
    public final View target;
    public final ScrollRamp ramp = new ScrollRamp();
    public boolean animating;
    public boolean needsReset;
    public boolean needsCancel;

    public AutoScroller(ListView listView) {
        this.listView = listView;
        this.target = listView;
    }

    /** True while there is a direction to scroll in and the list can still scroll that way. */
    public boolean shouldAnimate() {
        int direction = (int) Math.signum(ramp.velocity);
        return direction != 0 && listView.canScrollList(direction);
    }
}
