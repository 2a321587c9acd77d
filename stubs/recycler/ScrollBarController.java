// Stand-in for recyclerview's FastScroller: its show/hide animator and animation state
// (0 out, 1 fading in, 2 in, 3 fading out).
package recycler;

import android.animation.ValueAnimator;

public class ScrollBarController {
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    public int animationState;
}
