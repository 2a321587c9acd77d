/*
 * Runs one of many unrelated deferred actions, chosen by the kind code given at construction,
 * against a single target object that each branch casts to the type it expects. Instances are
 * posted to handlers, views or executors and run later on that thread. Some branches repost this
 * same instance to repeat: the USB device poll reschedules itself every two or five seconds, and
 * the auto-scroll step reposts itself on each animation frame. The default branch drains a task
 * scheduler's queue on the current thread, running ready tasks one after another until none is
 * left. Kind and target must agree, or the cast in the chosen branch throws ClassCastException.
 */
package app.usb;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.lifecycle.x_2;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alipay.sdk.app.PayResultActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.NavigationMenuView;

import action.DeferredCall;

import casts.Casts;

import core.SyncTask;

import dispatch.PostedTask;

import drag.DragHelper;

import drawable.ContainerDrawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import logs.AacLogger;

import recycler.BaseAnimator;
import recycler.ListItemAnimator;
import recycler.ScrollBarController;

import screen.ActivityHolder;

import scroll.AutoScroller;
import scroll.ScrollRamp;

import sheet.SettleTask;

import support.Utils;

import tasklog.TaskLog;

import tasks.ScheduledTask;
import tasks.Scheduler;
import tasks.TaskGroup;

import views.ViewRegistry;

public final class BackgroundTask implements Runnable {

    /**
     * Selects the branch in run(); values 0 to 14 have their own case, and any other value runs
     * the scheduler loop.
     */
    public final int kind;

    /**
     * Never null-checked here; it is cast on each run to the type that the kind's branch expects.
     */
    public final Object target;

    public BackgroundTask(Object element, int kind) {
        this.kind = kind;
        this.target = element;
    }

    /**
     * Takes whatever field f holds and puts x_2.k in its place while holding the lock on a, so no
     * other writer can slip a value in between the read and the reset; the taken value is then
     * passed to d after the lock is released, so d runs without holding it.
     */
    private void drainPending() {
        java.lang.Object pending;
        synchronized (((x_2) this.target).a) {
            pending = ((x_2) this.target).f;
            ((x_2) this.target).f = x_2.k;
        }
        ((x_2) this.target).d(pending);
    }

    @java.lang.Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Once the monitor is destroyed nothing is reposted, so the chain of delayed polls
                // ends here.
                if (!((UsbMonitor) this.target).destroyed) {
                    ArrayList<UsbDevice> devices = ((UsbMonitor) this.target).getDeviceList();
                    int count = devices.size();
                    boolean changed = false;
                    int before;
                    int after;
                    // The cache size is read before and after every device is re-checked, all
                    // under the cache lock, so any growth of the cache during this pass counts as
                    // a change worth reporting.
                    synchronized (((UsbMonitor) this.target).permissionCache) {
                        before = ((UsbMonitor) this.target).permissionCache.size();
                        // deviceCount holds the count from the last reported pass; for example, 1
                        // stored and 2 found now sets changed.
                        if (count != ((UsbMonitor) this.target).deviceCount) {
                            changed = true;
                            Log.i("USBMonitor", "Device count changed from " + ((UsbMonitor) this.target).deviceCount + " to " + count + ", checking permissions");
                        }
                        // On a count change the cache is emptied first, so every device is checked
                        // again against an empty cache; otherwise the same checks run over the
                        // existing entries.
                        if (changed) {
                            ((UsbMonitor) this.target).permissionCache.clear();
                            for (UsbDevice device : devices) {
                                ((UsbMonitor) this.target).hasPermission(device);
                            }
                        } else {
                            for (UsbDevice device : devices) {
                                ((UsbMonitor) this.target).hasPermission(device);
                            }
                        }
                        after = ((UsbMonitor) this.target).permissionCache.size();
                    }
                    // Nothing new is found when there are no more devices than last reported and
                    // the cache did not grow, so the task only reschedules. deviceCount is not
                    // updated in this branch, so if the count fell (say from 2 to 1), changed
                    // stays true on later polls and they keep the 2000 ms interval.
                    if ((count <= ((UsbMonitor) this.target).deviceCount) && (after <= before)) {
                        // Polls again after 2 seconds when the count moved and after 5 seconds
                        // otherwise; the other branch uses the same rule.
                        long delay = ((long) (changed ? 2000 : 5000));
                        ((UsbMonitor) this.target).handler.postDelayed(this, delay);
                    } else {
                        ((UsbMonitor) this.target).deviceCount = count;
                        if (((UsbMonitor) this.target).listener != null) {
                            // Posts one PostedTask for every device currently listed, not only the
                            // new ones, and only when a listener is set; each goes to the
                            // monitor's handler rather than running on this thread.
                            for (int index = 0; index < count; index++) {
                                UsbDevice device = devices.get(index);
                                ((UsbMonitor) this.target).handler.post(new PostedTask(2, this, device, false));
                            }
                        }
                        long delay = ((long) (changed ? 2000 : 5000));
                        ((UsbMonitor) this.target).handler.postDelayed(this, delay);
                    }
                }
                return;
            case 1:
                this.drainPending();
                return;
            case 2:
                SettleTask settle = (SettleTask) this.target;
                // Cleared first so that a new settle step can be posted while this one runs.
                settle.posted = false;
                BottomSheetBehavior behavior = (BottomSheetBehavior) settle.behavior;
                DragHelper dragHelper = behavior.O;
                // Without a drag helper, or once it has stopped settling, the settle is over and
                // no further step is posted.
                if ((dragHelper == null) || (!dragHelper.isSettling())) {
                    if (behavior.N == 2) {
                        behavior.E(settle.targetState);
                    }
                    return;
                }
                // Still settling, so this takes another step toward the same target state.
                settle.continueSettling(settle.targetState);
                return;
            case 3:
                ((DeferredCall) this.target).invoke();
                return;
            case 4:
                ((PayResultActivity) this.target).finish();
                return;
            case 5:
                ContainerDrawable d = (ContainerDrawable) this.target;
                // The animation is advanced and then the drawable is invalidated, so it is redrawn
                // with the new state.
                d.animate(true);
                d.invalidateSelf();
                return;
            case 6:
                AutoScroller helper = (AutoScroller) this.target;
                View targetView = helper.target;
                ScrollRamp ramp = helper.ramp;
                // Does nothing once animating is cleared, which also keeps the step from reposting
                // itself.
                if (helper.animating) {
                    // On the first step after a start, the ramp is reset to begin now: stopTime is
                    // -1 (no stop yet), deltaTime equals the start time so the zero check below
                    // passes, and stopValue is 0.5.
                    if (helper.needsReset) {
                        helper.needsReset = false;
                        long now = AnimationUtils.currentAnimationTimeMillis();
                        ramp.startTime = now;
                        ramp.stopTime = -1;
                        ramp.deltaTime = now;
                        ramp.stopValue = 0.5F;
                    }
                    // After a stop the ramp runs on for rampDownDuration ms and then animation
                    // ends; for example, with stopTime 1000 and rampDownDuration 500 it ends once
                    // the clock passes 1500.
                    if ((ramp.stopTime > 0) && (AnimationUtils.currentAnimationTimeMillis() > (ramp.stopTime + ramp.rampDownDuration))) {
                        helper.animating = false;
                    } else {
                        boolean shouldAnimate = helper.shouldAnimate();
                        if (shouldAnimate) {
                            // Once per start, a synthetic ACTION_CANCEL event (action 3) at the
                            // current uptime goes to the target view, so the view's own touch
                            // handling drops the gesture while scrolling takes over; the event is
                            // recycled after use.
                            if (helper.needsCancel) {
                                helper.needsCancel = false;
                                long time = SystemClock.uptimeMillis();
                                MotionEvent obtain = MotionEvent.obtain(time, time, 3, 0, 0, 0);
                                targetView.onTouchEvent(obtain);
                                obtain.recycle();
                            }
                            // A deltaTime of 0 means no start time was ever set, so no elapsed
                            // time can be measured.
                            if (!(ramp.deltaTime == 0)) {
                                long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                                float a = ramp.valueAt(currentAnimationTimeMillis);
                                // The weight 4a - 4a² is 0 at a = 0 and at a = 1 and peaks at 1
                                // when a = 0.5; for example, a = 0.25 gives 1 - 0.25 = 0.75.
                                float w = a * 4.0F + -4.0F * a * a;
                                // Elapsed ms since the last step; deltaTime is advanced so the
                                // next step measures only its own slice. For example, 16 ms at
                                // weight 0.75 and velocity 2 scrolls the list by (int) 24 = 24.
                                long l = currentAnimationTimeMillis - ramp.deltaTime;
                                ramp.deltaTime = currentAnimationTimeMillis;
                                helper.listView.scrollListBy((int) (l * w * ramp.velocity));
                                WeakHashMap registry = ViewRegistry.views;
                                // Reposts this same runnable for the next animation frame, looping
                                // until one of the stop conditions clears animating.
                                targetView.postOnAnimation(this);
                            } else {
                                AacLogger.error("Cannot compute scroll delta before calling start()");
                            }
                        } else {
                            // When shouldAnimate() is false the loop ends without reposting.
                            helper.animating = false;
                        }
                    }
                }
                return;
            case 7:
                ((ActivityHolder) this.target).activity.finish();
                return;
            case 8:
                ((View) this.target).setEnabled(true);
                return;
            case 9:
                ((DragHelper) this.target).setState(0);
                return;
            case 10:
                try {
                    // Exceptions from the sync run are logged and swallowed, so they never reach
                    // the thread that runs this task.
                    SyncTask.execute(((SyncTask) this.target));
                } catch (java.lang.Exception error) {
                    Utils.logError(error);
                }
                return;
            case 11:
                ((Activity) this.target).finish();
                return;
            case 12:
                ScrollBarController scroller = (ScrollBarController) this.target;
                ValueAnimator animator = scroller.animator;
                int state = scroller.animationState;
                // In state 1 the animator is still running and is cancelled first; state 2 goes
                // straight to the fade; any other state leaves the scrollbar alone.
                if (state != 1) {
                    if (state != 2) {
                        return;
                    }
                } else {
                    animator.cancel();
                }
                // Setting state 3 means a second post of this task during the fade returns at
                // once.
                scroller.animationState = 3;
                // Fades from the current animated value, not from a fixed start, down to 0 over
                // 500 ms; for example, cancelled at 0.6 it animates from 0.6 to 0. The animated
                // value must be a Float here.
                animator.setFloatValues(new float[]{((Float) animator.getAnimatedValue()).floatValue(), 0});
                animator.setDuration(500);
                animator.start();
                return;
            case 13:
                BaseAnimator itemAnimator = ((NavigationMenuView) this.target).T;
                // When the view's field T is null the task returns without work.
                if (itemAnimator != null) {
                    ListItemAnimator listAnimator = (ListItemAnimator) itemAnimator;
                    ArrayList removals = listAnimator.pendingRemovals;
                    ArrayList additionsList = listAnimator.additionsList;
                    ArrayList changesList = listAnimator.changesList;
                    ArrayList movesList = listAnimator.movesList;
                    boolean noRemovals = removals.isEmpty();
                    ArrayList moves = listAnimator.pendingMoves;
                    boolean noMoves = moves.isEmpty();
                    ArrayList changes = listAnimator.pendingChanges;
                    boolean noChanges = changes.isEmpty();
                    ArrayList additions = listAnimator.pendingAdditions;
                    boolean noAdditions = additions.isEmpty();
                    // Proceeds only if some pending list has entries. Each non-empty pending list
                    // is copied into a new batch, the batch is appended to its matching list of
                    // batches, and the pending list is cleared, so new entries can collect while
                    // the batch is processed.
                    if (!noRemovals || (!noMoves) || (!noAdditions) || (!noChanges)) {
                        Iterator removalIterator = removals.iterator();
                        if (removalIterator.hasNext()) {
                            throw Casts.castNext(removalIterator);
                        }
                        removals.clear();
                        if (!noMoves) {
                            ArrayList moveBatch = new ArrayList<>();
                            moveBatch.addAll(moves);
                            movesList.add(moveBatch);
                            moves.clear();
                            if (noRemovals) {
                                Iterator moveIterator = moveBatch.iterator();
                                if (moveIterator.hasNext()) {
                                    Casts.cast(moveIterator.next());
                                    throw null;
                                } else {
                                    moveBatch.clear();
                                    movesList.remove(moveBatch);
                                }
                            } else {
                                throw Casts.castAt(0, moveBatch);
                            }
                        }
                        if (!noChanges) {
                            ArrayList changeBatch = new ArrayList<>();
                            changeBatch.addAll(changes);
                            changesList.add(changeBatch);
                            changes.clear();
                            if (noRemovals) {
                                Iterator changeIterator = changeBatch.iterator();
                                if (changeIterator.hasNext()) {
                                    throw Casts.castNext(changeIterator);
                                } else {
                                    changeBatch.clear();
                                    changesList.remove(changeBatch);
                                }
                            } else {
                                throw Casts.castAt(0, changeBatch);
                            }
                        }
                        if (!noAdditions) {
                            ArrayList additionBatch = new ArrayList<>();
                            additionBatch.addAll(additions);
                            additionsList.add(additionBatch);
                            additions.clear();
                            if (!noRemovals || !noMoves || !noChanges) {
                                java.lang.Math.max(!noMoves ? listAnimator.moveDelay : 0L, !noChanges ? listAnimator.changeDelay : 0L);
                                throw Casts.castAt(0, additionBatch);
                            } else {
                                Iterator additionIterator = additionBatch.iterator();
                                if (additionIterator.hasNext()) {
                                    throw Casts.castNext(additionIterator);
                                } else {
                                    additionBatch.clear();
                                    additionsList.remove(additionBatch);
                                }
                            }
                        }
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 14:
                StaggeredGridLayoutManager u = (StaggeredGridLayoutManager) this.target;
                u.L();
                return;
            default: {
                ScheduledTask current;
                // In the scheduler loop, the scheduler's own monitor guards runCount and the task
                // queue, so both are touched only inside synchronized blocks.
                Scheduler scheduler = (Scheduler) this.target;
                synchronized (scheduler) {
                    // runCount is raised and the first task taken in one lock hold, so no other
                    // thread sees one update without the other.
                    scheduler.runCount++;
                    current = scheduler.nextTask();
                }
                // With no ready task the method returns at once and the thread name is left
                // untouched.
                if (current != null) {
                    Thread thread = Thread.currentThread();
                    String originalName = thread.getName();
                    while (true) {
                        ScheduledTask task = current;
                        try {
                            // The worker thread carries the task's name while the task runs; the
                            // original name is restored on every exit path below.
                            thread.setName(task.name);
                            Logger logger = ((Scheduler) this.target).logger;
                            TaskGroup queue = task.queue;
                            // The log level is checked once per task. Timing and the three log
                            // lines happen only at FINE; otherwise startNanos stays -1 and is
                            // never read.
                            boolean loggable = logger.isLoggable(Level.FINE);
                            long startNanos = -1;
                            if (loggable) {
                                startNanos = System.nanoTime();
                                TaskLog.log(logger, task, queue, "starting");
                            }
                            long delay;
                            try {
                                // runOnce returns the delay handed to afterRun; a throw here is
                                // logged with its elapsed time and rethrown to the outer handler.
                                delay = task.runOnce();
                            } catch (Throwable failure) {
                                if (loggable) {
                                    TaskLog.log(logger, task, queue, "failed a run in " + TaskLog.formatDuration(System.nanoTime() - startNanos));
                                }
                                throw failure;
                            }
                            if (loggable) {
                                TaskLog.log(logger, task, queue, "finished run in " + TaskLog.formatDuration(System.nanoTime() - startNanos));
                            }
                            Scheduler owner = (Scheduler) this.target;
                            // afterRun and the choice of the next task share one lock hold; the
                            // loop keeps running tasks on this thread until nextTask gives null.
                            synchronized (owner) {
                                Scheduler.afterRun(owner, task, delay, true);
                                current = owner.nextTask();
                            }
                            if (current == null) {
                                thread.setName(originalName);
                                return;
                            }
                        } catch (Throwable failure) {
                            // A failed run is reported to afterRun with delay -1 and false. An
                            // InterruptedException then ends the loop quietly after restoring the
                            // thread's interrupt flag; any other throwable is rethrown.
                            try {
                                Scheduler owner = (Scheduler) this.target;
                                synchronized (owner) {
                                    Scheduler.afterRun(owner, task, -1L, false);
                                }
                                if (!(failure instanceof InterruptedException)) {
                                    throw failure;
                                }
                                Thread.currentThread().interrupt();
                            } catch (Throwable rethrown) {
                                thread.setName(originalName);
                                throw sneakyThrow(rethrown);
                            }
                            thread.setName(originalName);
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so no check happens and the compiler treats the
        // throw as unchecked; the RuntimeException return type only lets callers write throw
        // sneakyThrow(x).
        throw (T) thrown;
    }
}
