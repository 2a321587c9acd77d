// Stand-in for androidx.transition's TransitionSet while seeking: its children, total duration
// and running animators, which setPlayTime moves to a play time.
package transitions;

import android.animation.Animator;
import android.animation.ValueAnimator;

import java.util.ArrayList;

public class TransitionGroup extends TransitionNode {
    public final ArrayList<TransitionNode> children = new ArrayList<>();
    public final ArrayList<Animator> runningAnimators = new ArrayList<>();
    public long totalDuration;

    public TransitionNode childAt(int index) {
        return children.get(index);
    }

    /** A negative play time is before the start; the animators are moved only to real times. */
    public void setPlayTime(long playTime, long lastPlayTime) {
        if (playTime < 0) return;
        for (Animator animator : runningAnimators) {
            if (animator instanceof ValueAnimator) {
                ((ValueAnimator) animator).setCurrentPlayTime(playTime);
            }
        }
    }
}
