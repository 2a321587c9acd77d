// Stand-in for androidx.dynamicanimation's duration scale listener (API 33+): keeps the animation
// handler's duration scale equal to the system animator duration scale.
package springs;

import android.animation.ValueAnimator;

public class DurationScaleListener implements ValueAnimator.DurationScaleChangeListener {
    private final FrameScheduler scheduler;

    public DurationScaleListener(FrameScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void onChanged(float scale) {
        scheduler.durationScale = scale;
    }
}
