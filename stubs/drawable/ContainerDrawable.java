// Stand-in for a DrawableContainer whose animate step ends the running fade by jumping the current
// child drawable to its end state.
package drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;

public class ContainerDrawable extends DrawableContainer {
    public void animate(boolean schedule) {
        Drawable current = getCurrent();
        if (current != null) {
            current.jumpToCurrentState();
        }
    }
}
