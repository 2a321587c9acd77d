/*
 * Runs one of many unrelated jobs on a stored target, chosen by the kind code given at
 * construction, so one Runnable type can be posted to executors, handlers or the choreographer.
 * Most kinds are a single call on the target, such as notifying listeners, refreshing auth config,
 * succeeding a void result or starting a worker. The larger branches pump raw frames into bounded
 * queues until stopped, step active spring animations for one frame, load an emoji font and report
 * the outcome, count down a gate, advance a looping sequence of loaders, fail a stalled muxer,
 * settle a side sheet, message an event channel and recreate an activity. Each branch casts the
 * target to the type its kind expects.
 */
package app.util;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Trace;
import android.view.Choreographer;

import activity.ActivityRecreator;
import activity.RecreationCallbacks;

import base.Callbacks;

import camera.CameraTask;
import camera.EventApi;
import camera.EventApiCodec;
import camera.ReplyHandler;
import camera.VoidResult;

import capture.RawDataPump;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.common.collect.ImmutableList;
import com.jiangdg.ausbc.encode.bean.RawData;

import common.Token;

import compat.TypefaceHelper;

import config.AuthConfig;

import drag.DragHelper;

import emoji.FontLoader;

import events.EventKind;

import export.ExportException;
import export.FailureHandler;
import export.HandlerHolder;
import export.LoaderFactory;
import export.LoaderSwitcher;
import export.MuxerController;
import export.SequenceItem;
import export.SequenceLoader;
import export.SequenceStep;

import fonts.FontInfo;


import io.Buffers;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Lazy;

import listeners.BeginListener;

import maps.TimedMap;

import metadata.MetadataReader;

import physics.MotionState;

import players.StreamView;

import refs.Holder;

import sheets.StateSettler;

import source.RawSource;

import springs.DurationScaleListener;
import springs.FrameCallbackAdapter;
import springs.FrameScheduler;
import springs.SpringForce;
import springs.SpringMotion;

import sync.CountdownGate;

import tasks.PairRunnable;

import tracing.Tracing;

import transitions.SeekController;
import transitions.SeekEndListener;
import transitions.TransitionEvents;
import transitions.TransitionGroup;
import transitions.TransitionNode;

import typefaces.TypefaceFactory;

import work.Job;

public final class TaskRunner implements Runnable {
    /**
     * Selects the branch taken in run(); target must be of the type that branch casts it to.
     */
    public final int kind;
    public final Object target;

    public TaskRunner(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Read once into a local so every branch works on the same reference.
        Object obj = target;
        switch (kind) {
            case 0:
                ((ResultTask) obj).notifyListeners();
                return;
            case 1:
                // Blocks this thread in a read loop until the pump's running flag is cleared
                // elsewhere; the flag is set true only after the source has been initialized and
                // started.
                RawDataPump pump = (RawDataPump) obj;
                Lazy encodeHolder = pump.encodeQueueHolder;
                Lazy previewHolder = pump.previewQueueHolder;
                RawSource source = pump.source;
                ConcurrentLinkedQueue recordQueue = pump.recordQueue;
                source.initialize();
                source.start();
                Lazy running = pump.runningHolder;
                ((AtomicBoolean) running.getValue()).set(true);
                while (true) {
                    Lazy messageChannel = running;
                    // Once the flag reads false the source is stopped and released and all three
                    // queues are emptied, so no old frames remain for the next run.
                    if (!((AtomicBoolean) messageChannel.getValue()).get()) {
                        source.stop();
                        source.release();
                        ((AtomicBoolean) messageChannel.getValue()).set(false);
                        ((ConcurrentLinkedQueue) previewHolder.getValue()).clear();
                        ((ConcurrentLinkedQueue) encodeHolder.getValue()).clear();
                        recordQueue.clear();
                        return;
                    }
                    // A null read is skipped and the loop polls the source again at once, with no
                    // wait in between.
                    RawData read = source.read();
                    if (read == null) {
                    } else {
                        // Frames go into the record queue only while recording is flagged, but
                        // always into the preview and encode queues; the same RawData object is
                        // offered to each queue, not a copy.
                        if (pump.recordingFlag().get()) {
                            // Each queue is bounded at five: when it already holds five frames the
                            // oldest is polled before offering, so the newest frame always gets in
                            // and, for example, a sixth frame evicts the first.
                            if (recordQueue.size() >= 5) {
                                recordQueue.poll();
                            }
                            recordQueue.offer(read);
                        }
                        if (((ConcurrentLinkedQueue) previewHolder.getValue()).size() >= 5) {
                            ((ConcurrentLinkedQueue) previewHolder.getValue()).poll();
                        }
                        ((ConcurrentLinkedQueue) previewHolder.getValue()).offer(read);
                        if (((ConcurrentLinkedQueue) encodeHolder.getValue()).size() >= 5) {
                            ((ConcurrentLinkedQueue) encodeHolder.getValue()).poll();
                        }
                        ((ConcurrentLinkedQueue) encodeHolder.getValue()).offer(read);
                    }
                }
            case 2:
                ((AuthConfig) obj).refresh();
                return;
            case 3:
                // Advance every running spring by one frame and drop the ones that have settled.
                FrameScheduler scheduler = (FrameScheduler) ((FrameScheduler) obj).parent.scheduler;
                // The frame time is read once so every motion in this pass is stepped against the
                // same timestamp; now is read separately for the delayed-start check.
                long currentTime = SystemClock.uptimeMillis();
                ArrayList animations = scheduler.callbacks;
                long now = SystemClock.uptimeMillis();
                // Null slots are skipped here; removing them waits for the compaction after the
                // loop, which runs only when listDirty is set.
                for (int index = 0; index < animations.size(); index++) {
                    SpringMotion motion = (SpringMotion) animations.get(index);
                    if (motion != null) {
                        TimedMap delays = scheduler.delayedStarts;
                        Long startTime = (Long) delays.get(motion);
                        // A motion with a recorded start time waits until that time has passed; at
                        // start 1000 and now 1000 it still waits. Once due, the entry is removed
                        // so later frames skip the check.
                        if (startTime != null) {
                            if (startTime >= now) {
                                continue;
                            }
                            delays.remove(motion);
                        }
                        long lastFrame = motion.lastFrameTime;
                        // A last-frame time of zero marks the first frame after starting: it only
                        // records the time and publishes the current value, without stepping the
                        // spring.
                        if (lastFrame == 0L) {
                            motion.lastFrameTime = currentTime;
                            motion.applyValue(motion.value);
                        } else {
                            motion.lastFrameTime = currentTime;
                            float durationScale = SpringMotion.scheduler().durationScale;
                            // Elapsed time is divided by the animator duration scale, so 16 ms at
                            // scale 0.5 becomes a 32 ms step; a zero scale, where the division is
                            // undefined, uses 2147483647 instead.
                            long delta = durationScale == 0.0F ? 2147483647L : (long) ((currentTime - lastFrame) / durationScale);
                            boolean skipToEnd = motion.skipToEnd;
                            float pendingPosition = motion.pendingPosition;
                            boolean finished;
                            // A skip-to-end request applies any pending final position, snaps the
                            // value to the final position with zero velocity and finishes the
                            // motion in this frame.
                            if (skipToEnd) {
                                // Float.MAX_VALUE in pendingPosition means no new target is
                                // waiting.
                                if (pendingPosition != Float.MAX_VALUE) {
                                    motion.spring.finalPosition = pendingPosition;
                                    motion.pendingPosition = Float.MAX_VALUE;
                                }
                                motion.value = (float) motion.spring.finalPosition;
                                motion.velocity = 0.0F;
                                motion.skipToEnd = false;
                                finished = true;
                            } else {
                                SpringForce spring = motion.spring;
                                float value = motion.value;
                                float velocity = motion.velocity;
                                // With a pending target the frame is split: the first half steps
                                // toward the old final position, then the target is switched and
                                // the second half steps from that state. Integer halving drops a
                                // millisecond from odd deltas, so 17 ms gives two 8 ms steps.
                                if (pendingPosition != Float.MAX_VALUE) {
                                    long halfDelta = delta / 2L;
                                    MotionState state = spring.step(halfDelta, value, velocity);
                                    SpringForce nextSpring = motion.spring;
                                    nextSpring.finalPosition = motion.pendingPosition;
                                    motion.pendingPosition = Float.MAX_VALUE;
                                    MotionState nextState = nextSpring.step(halfDelta, state.value, state.velocity);
                                    motion.value = nextState.value;
                                    motion.velocity = nextState.velocity;
                                } else {
                                    MotionState state = spring.step(delta, value, velocity);
                                    motion.value = state.value;
                                    motion.velocity = state.velocity;
                                }
                                // The stepped value is clamped into the range from minValue to
                                // maxValue before the rest test, so the test sees the bounded
                                // value.
                                float clamped = motion.value = Math.min(motion.value = Math.max(motion.value, motion.minValue), motion.maxValue);
                                float currentVelocity = motion.velocity;
                                SpringForce settleSpring = motion.spring;
                                settleSpring.getClass();
                                // The motion counts as settled only when both its speed and its
                                // distance from the final position are below the spring's
                                // thresholds; it is then snapped exactly onto the final position
                                // with zero velocity.
                                if (!(Math.abs(currentVelocity) < settleSpring.velocityThreshold)
                                        || !(Math.abs(clamped - (float) settleSpring.finalPosition) < settleSpring.valueThreshold)) {
                                    finished = false;
                                } else {
                                    motion.value = (float) motion.spring.finalPosition;
                                    motion.velocity = 0.0F;
                                    finished = true;
                                }
                            }
                            // The value is clamped again before it is applied, so a snapped final
                            // position outside the bounds is pulled back into range.
                            motion.applyValue(motion.value = Math.max(motion.value = Math.min(motion.value, motion.maxValue), motion.minValue));
                            // Finishing marks the motion stopped, drops its delayed start, nulls
                            // its slot in the shared scheduler's list and flags that list for
                            // compaction, then resets the frame time and started flag so a restart
                            // takes the first-frame path.
                            if (finished) {
                                ArrayList listeners = motion.endListeners;
                                motion.running = false;
                                FrameScheduler shared = SpringMotion.scheduler();
                                shared.delayedStarts.remove(motion);
                                ArrayList sharedCallbacks = shared.callbacks;
                                int indexOf = sharedCallbacks.indexOf(motion);
                                if (indexOf >= 0) {
                                    sharedCallbacks.set(indexOf, null);
                                    shared.listDirty = true;
                                }
                                motion.lastFrameTime = 0L;
                                motion.started = false;
                                // Each non-null end listener is read as a seek end listener and
                                // ends its controller's transition.
                                for (int i = 0; i < listeners.size(); i++) {
                                    if (listeners.get(i) != null) {
                                        SeekEndListener listener = (SeekEndListener) listeners.get(i);
                                        float progress = motion.value;
                                        SeekController controller = listener.controller;
                                        EventKind endEvent = TransitionEvents.END;
                                        TransitionGroup transition = controller.transition;
                                        // Progress below 1 means the seek stopped short of the
                                        // end: the play time is driven to the total duration, the
                                        // reset callback runs if set, running animators are
                                        // cleared, and the first child's detached source node, if
                                        // any, gets the end event. Otherwise the transition itself
                                        // is notified of the end.
                                        if (progress < 1.0F) {
                                            long totalDuration = transition.totalDuration;
                                            TransitionNode child = transition.childAt(0);
                                            TransitionNode previous = child.sourceNode;
                                            // The source node is detached before the play-time
                                            // updates and notified only afterwards.
                                            child.sourceNode = null;
                                            transition.setPlayTime(-1L, controller.playTime);
                                            transition.setPlayTime(totalDuration, -1L);
                                            controller.playTime = totalDuration;
                                            androidx.fragment.app.o_2 resetCallback = controller.resetCallback;
                                            if (resetCallback != null) {
                                                resetCallback.run();
                                            }
                                            transition.runningAnimators.clear();
                                            if (previous != null) {
                                                previous.notifyListeners(previous, endEvent, true);
                                            }
                                        } else {
                                            transition.notifyListeners(transition, endEvent, false);
                                        }
                                    }
                                }
                                // Null listener entries are removed after notifying, back to
                                // front, so each removal shifts only indices already visited.
                                for (int j = listeners.size() - 1; j >= 0; j--) {
                                    if (listeners.get(j) == null) {
                                        listeners.remove(j);
                                    }
                                }
                            }
                        }
                    }
                }
                // Compaction runs once per pass, after every motion has been stepped, and also
                // walks backwards so removals do not skip entries.
                if (scheduler.listDirty) {
                    for (int j = animations.size() - 1; j >= 0; j--) {
                        if (animations.get(j) == null) {
                            animations.remove(j);
                        }
                    }
                    // On API 33 and above, the duration-scale listener is unregistered once no
                    // motions remain, and its holder is cleared.
                    if (animations.size() == 0 && Build.VERSION.SDK_INT >= 33) {
                        Holder scaleHolder = scheduler.scaleListenerHolder;
                        ValueAnimator.unregisterDurationScaleChangeListener((DurationScaleListener) scaleHolder.value);
                        scaleHolder.value = null;
                    }
                    scheduler.listDirty = false;
                }
                // While motions remain, the scheduler's frame runnable is posted for the next
                // choreographer frame, so stepping repeats every frame until the list is empty.
                if (animations.size() > 0) {
                    Holder choreographerHolder = scheduler.choreographerHolder;
                    TaskRunner frameRunnable = scheduler.frameRunnable;
                    ((Choreographer) choreographerHolder.value).postFrameCallback(new FrameCallbackAdapter(frameRunnable));
                }
                return;
            case 4:
                // Notifies the stream view's begin listener if one is set; otherwise nothing
                // happens.
                BeginListener beginListener = ((StreamView) obj).beginListener;
                if (beginListener != null) {
                    beginListener.onBegin();
                    return;
                }
                return;
            case 5:
                // Load the emoji font, build its metadata and report the outcome to the callback.
                FontLoader loader = (FontLoader) obj;
                // A null callback means no one is waiting for the result, so the load is skipped
                // entirely and cleanUp is not called.
                synchronized (loader.lock) {
                    if (loader.callback == null) {
                        return;
                    }
                }
                Throwable failure;
                // Every error path leaves this labeled block with failure set; only a successful
                // load returns early from inside it.
                loading: {
                    FontInfo font;
                    int resultCode;
                    try {
                        font = loader.fetchFont();
                        resultCode = font.resultCode;
                        if (resultCode == 2) {
                            synchronized (loader.lock) {
                            }
                        }
                    } catch (Throwable th) {
                        failure = th;
                        break loading;
                    }
                    // Only a result code of 0 goes on to build the typeface; any other code
                    // becomes a failure whose message carries that code.
                    if (resultCode == 0) {
                        try {
                            androidx.appcompat.view.g_2 metadata;
                            try {
                                int traceFlag = Tracing.flag;
                                // The trace sections are nested, and each beginSection is matched
                                // by an endSection on both the normal and the throwing path.
                                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                                Token fontProvider = loader.fontProvider;
                                Context context = loader.context;
                                fontProvider.getClass();
                                FontInfo[] fonts = {font};
                                TypefaceFactory factory = TypefaceHelper.factory;
                                Trace.beginSection(Callbacks.truncateLabel("TypefaceCompat.createFromFontInfo"));
                                Typeface typeface;
                                try {
                                    typeface = TypefaceHelper.factory.create(context, fonts, 0);
                                } finally {
                                    Trace.endSection();
                                }
                                // The font file is memory-mapped for the metadata reader; a null
                                // buffer or typeface becomes an "Unable to open file." failure.
                                MappedByteBuffer buffer = Buffers.mapFile(loader.context, font.uri);
                                if (buffer == null || typeface == null) {
                                    throw new RuntimeException("Unable to open file.");
                                }
                                try {
                                    Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                    metadata = new androidx.appcompat.view.g_2(typeface, MetadataReader.read(buffer));
                                } catch (Throwable th) {
                                    int flagOnFailure = Tracing.flag;
                                    Trace.endSection();
                                    throw th;
                                }
                                Trace.endSection();
                            } catch (Throwable th) {
                                int flagOnFailure = Tracing.flag;
                                Trace.endSection();
                                throw th;
                            }
                            Trace.endSection();
                            // The callback is checked again under the lock, since the lock is not
                            // held while loading, and the metadata goes only to a callback still
                            // present.
                            synchronized (loader.lock) {
                                Callbacks callback = loader.callback;
                                if (callback != null) {
                                    callback.onLoaded(metadata);
                                }
                            }
                            // cleanUp runs after the callback has been notified, on both the
                            // success and the failure path.
                            loader.cleanUp();
                            return;
                        } catch (Throwable th) {
                            failure = th;
                        }
                    } else {
                        failure = new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                    }
                }
                // All failures arrive here, including ones thrown while building metadata, and are
                // reported only if a callback is still set.
                synchronized (loader.lock) {
                    Callbacks callback = loader.callback;
                    if (callback != null) {
                        callback.onFailed(failure);
                    }
                }
                loader.cleanUp();
                return;
            case 6:
                // Counts the gate down by one under its lock. Above zero it returns, at exactly
                // zero it completes the gate, and below zero it records an IllegalStateException
                // as the gate's error. A released gate is left unchanged; for example, pending 2
                // completes on the second run.
                CountdownGate gate = (CountdownGate) obj;
                synchronized (gate.lock) {
                    if (!gate.released) {
                        long remaining = gate.pending - 1;
                        gate.pending = remaining;
                        if (remaining > 0) {
                            return;
                        }
                        if (remaining < 0) {
                            IllegalStateException illegalStateException = new IllegalStateException();
                            synchronized (gate.lock) {
                                gate.error = illegalStateException;
                            }
                        } else {
                            gate.complete();
                        }
                    }
                }
                return;
            case 7:
                // A single opaque black pixel.
                ((SequenceLoader) obj).queueBitmap(Bitmap.createBitmap(new int[]{-16777216}, 1, 1, Bitmap.Config.ARGB_8888));
                return;
            case 8:
                ((SequenceStep) obj).execute();
                return;
            case 9:
                // Moves the sequence to its next item unless it has been released: the current
                // item is finished, its duration added to the total, and its loader released
                // before a new one is created and started.
                LoaderSwitcher switcher = (LoaderSwitcher) obj;
                try {
                    if (!switcher.sequence.released) {
                        switcher.sequence.finishCurrent();
                        // The running total grows by the item's duration, so a total of 3000 ms
                        // plus a 2000 ms item gives 5000 ms.
                        switcher.totalDuration = switcher.sequence.currentDuration + switcher.totalDuration;
                        switcher.sequence.currentLoader.release();
                        switcher.sequence.started = false;
                        SequenceLoader sequence = switcher.sequence;
                        // Stepping past the last item wraps to index 0 and counts another loop;
                        // with three items, index 2 advances to 0 and loopCount rises by one.
                        int nextIndex = sequence.currentIndex + 1;
                        sequence.currentIndex = nextIndex;
                        ImmutableList items = sequence.items;
                        if (nextIndex == items.size()) {
                            sequence.currentIndex = 0;
                            sequence.loopCount++;
                        }
                        LoaderFactory loaderFactory = switcher.sequence.loaderFactory;
                        SequenceItem item = (SequenceItem) items.get(sequence.currentIndex);
                        // The new loader uses the current thread's looper, so this must run on a
                        // looper thread; with none, the getClass() call throws, and the catch
                        // below reports that.
                        Looper looper = Looper.myLooper();
                        looper.getClass();
                        switcher.sequence.currentLoader = loaderFactory.create(item, looper, switcher.sequence, switcher.sequence.loaderOptions);
                        switcher.sequence.currentLoader.start();
                    }
                    return;
                } catch (RuntimeException e3) {
                    switcher.sequence.onError(ExportException.wrap(e3, 1000));
                    return;
                }
            case 10:
                // Here the target is a CallbackAdapter, and its own target is the muxer
                // controller.
                MuxerController muxer = (MuxerController) ((CallbackAdapter) obj).target;
                long maxDelayMs = muxer.maxDelayMs;
                LinkedHashMap linkedHashMap = androidx.media3.effect.o_2.a;
                synchronized (androidx.media3.effect.o_2.class) {
                }

                Locale locale = Locale.US;
                // The abort message carries the configured delay, so a maxDelayMs of 10000 gives
                // "...in the last 10000 milliseconds..."; the resulting export exception goes to
                // the muxer's failure handler.
                StringBuilder sb = new StringBuilder("Abort: no output sample written in the last ");
                sb.append(maxDelayMs);
                sb.append(" milliseconds. DebugTrace: \"Tracing disabled\"");
                IllegalStateException illegalState = new IllegalStateException(sb.toString());
                ExportException error = new ExportException("Muxer error", illegalState, 7002, 0);
                FailureHandler failureHandler = muxer.failureHandler;
                failureHandler.getClass();
                failureHandler.fail(error);
                return;
            case 11:
                // Clears the settler's pending flag, then calls settle again with the same target
                // state while the drag helper reports it is still settling.
                StateSettler settler = (StateSettler) obj;
                settler.pending = false;
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) settler.behavior;
                DragHelper dragHelper = sideSheetBehavior.i;
                if (dragHelper != null && dragHelper.continueSettling()) {
                    settler.settle(settler.targetState);
                    return;
                } else if (sideSheetBehavior.h == 2) {
                    sideSheetBehavior.r(settler.targetState);
                    return;
                } else {
                    return;
                }
            // Kinds 12, 14, 15, 16 and 17 each report success on a void result; kind 13 starts the
            // camera task's worker.
            case 12:
                ((VoidResult) obj).success();
                return;
            case 13:
                ((CameraTask) obj).worker.start();
                return;
            case 14:
                ((VoidResult) obj).success();
                return;
            case 15:
                ((VoidResult) obj).success();
                return;
            case 16:
                ((VoidResult) obj).success();
                return;
            case 17:
                ((VoidResult) obj).success();
                return;
            case 18:
                // Builds the channel name from the fixed closed-event prefix plus the API's
                // channel suffix, then hands the channel object a null argument and a reply
                // handler built from a fresh token and that name.
                EventApi eventApi = (EventApi) ((HandlerHolder) obj).handler;
                Token token = new Token();
                StringBuilder sb2 = new StringBuilder("dev.flutter.pigeon.camera_android.CameraEventApi.closed");
                sb2.append(eventApi.channelSuffix);
                String channelName = sb2.toString();
                new androidx.appcompat.view.g_2(eventApi.messenger, channelName, EventApiCodec.INSTANCE, null, 16).A(null, new ReplyHandler(token, channelName, 1));
                return;
            case 19:
                // Recreate the activity, relaunching it through reflection below API 28.
                Activity activity = (Activity) obj;
                // An activity that is already finishing is left alone.
                if (!activity.isFinishing()) {
                    int sdkInt = Build.VERSION.SDK_INT;
                    Handler handler = ActivityRecreator.mainHandler;
                    Method method = ActivityRecreator.relaunchMethod;
                    // API 28 and above, API 26 or 27 without the relaunch method, and devices
                    // where neither stop method was found all use the plain recreate().
                    if (sdkInt >= 28) {
                        activity.recreate();
                        return;
                    } else if ((sdkInt == 26 || sdkInt == 27) && method == null) {
                        activity.recreate();
                        return;
                    } else if (ActivityRecreator.stopMethod == null && ActivityRecreator.legacyStopMethod == null) {
                        activity.recreate();
                        return;
                    } else {
                        // Otherwise the activity's token and thread are read by reflection; with a
                        // thread present, recreation callbacks are registered and a runnable
                        // carrying the token is posted before relaunching.
                        try {
                            Object activityToken = ActivityRecreator.tokenField.get(activity);
                            // A null token skips the thread lookup; without a thread, control
                            // falls through to the plain recreate() below.
                            Object activityThread = activityToken == null ? null : ActivityRecreator.threadField.get(activity);
                            if (activityThread != null) {
                                Application application = activity.getApplication();
                                RecreationCallbacks callbacks = new RecreationCallbacks(activity);
                                application.registerActivityLifecycleCallbacks(callbacks);
                                handler.post(new PairRunnable(callbacks, activityToken, 12));
                                try {
                                    // Only API 26 and 27 call the relaunch method directly,
                                    // passing the token and a fixed argument list; other levels on
                                    // this path call recreate().
                                    if (sdkInt == 26 || sdkInt == 27) {
                                        method.invoke(activityThread, new Object[]{activityToken, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE});
                                    } else {
                                        activity.recreate();
                                    }
                                } catch (Throwable th4) {
                                    // The second runnable is posted on both the throwing and the
                                    // normal path; after a throw, the outer catch still ends in
                                    // recreate().
                                    handler.post(new PairRunnable(application, callbacks, 13));
                                    throw th4;
                                }
                                handler.post(new PairRunnable(application, callbacks, 13));
                                return;
                            }
                        } catch (Throwable th5) {
                            // Fall back to a plain recreate below.
                        }
                        activity.recreate();
                        return;
                    }
                }
                return;
            // Any kind not handled above, including negative values, treats the target as a job
            // and executes it.
            default:
                ((Job) obj).execute();
                return;
        }
    }
}
