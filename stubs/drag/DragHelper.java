// Stand-in for androidx.customview's ViewDragHelper: its drag state (0 idle, 1 dragging,
// 2 settling) and the scroller a settle runs on.
package drag;

import android.content.Context;
import android.widget.OverScroller;

public class DragHelper {
    private final OverScroller scroller;
    public int state;

    public DragHelper(Context context) {
        this.scroller = new OverScroller(context);
    }

    public boolean isSettling() {
        return state == 2;
    }

    /** Advances a settle; true while it still runs. */
    public boolean continueSettling() {
        if (state == 2 && !scroller.computeScrollOffset()) {
            setState(0);
        }
        return state == 2;
    }

    public void setState(int state) {
        if (state == 0) scroller.abortAnimation();
        this.state = state;
    }
}
