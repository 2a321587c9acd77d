/*
 * No-argument factory that, depending on the kind fixed at construction, runs a side effect or
 * builds a fresh object: main-thread handlers, lists, queues, thread pools, timestamp formatters,
 * Indexed holders, atomic flags, codec buffer info, an audio buffer size or a random integer. Each
 * case that calls new returns a distinct instance on every invoke, so sharing one is up to the
 * caller.
 */
package com.fendalin.client;

import android.media.AudioRecord;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.Looper;

import buffers.Buffer;

import com.jiangdg.ausbc.camera.bean.CameraRequest;
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;

import kotlin.jvm.functions.Function0;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;

import random.RandomHolder;

import state.Indexed;

public final class ObjectFactory implements Function0 {
    public final int kind;

    public ObjectFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Kind 0 runs VideoTimeline.ignoreSample only for its effect and returns Unit.
                VideoTimeline.ignoreSample();
                return kotlin.Unit.INSTANCE;
            case 1:
                return YuJianLiveFinalizer.unitValue();
            case 2:
                // Adds 65536 to nextInt(2147418112); if nextInt(n) yields 0 to n-1, the result
                // lies between 65536 and 2147483647, so the sum cannot overflow.
                return Integer.valueOf(RandomHolder.generator.current().nextInt(2147418112) + 65536);
            case 3:
                return DiffDevOAuthFactory.getDiffDevOAuth();
            case 4:
                // A handler on the main looper runs posted work on the UI thread; kinds 4, 6 and
                // 28 each build a separate one.
                return new Handler(Looper.getMainLooper());
            case 5:
                return new ArrayList();
            case 6:
                return new Handler(Looper.getMainLooper());
            case 7:
                // Capacity 5: once five items are queued, offer returns false and put blocks.
                return new LinkedBlockingDeque(5);
            case 8:
                // Kinds 8 and 19 create new pools of 10 and 3 threads, and each pool's threads
                // stay alive until it is shut down.
                return Executors.newFixedThreadPool(10);
            case 9:
                // Formats a 17-digit stamp, year through milliseconds, in the default locale; a
                // new formatter is built per call because SimpleDateFormat keeps mutable state.
                return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
            case 10:
                // Kinds 10, 11, 12, 14 and 15 construct Indexed with 0, 2, 1, 3 and 3.
                return new Indexed(0);
            case 11:
                return new Indexed(2);
            case 12:
                return new Indexed(1);
            case 13:
                return new ArrayList();
            case 14:
                return new Indexed(3);
            case 15:
                return new Indexed(3);
            case 16:
                return new CameraRequest(null);
            case 17:
                return new ConcurrentLinkedQueue();
            case 18:
                return new ConcurrentLinkedQueue();
            case 19:
                return Executors.newFixedThreadPool(3);
            case 20:
                // Kinds 20 to 23 and the default each return a new flag that starts false.
                return new AtomicBoolean(false);
            case 21:
                return new AtomicBoolean(false);
            case 22:
                return new AtomicBoolean(false);
            case 23:
                return new AtomicBoolean(false);
            case 24:
                return new MediaCodec.BufferInfo();
            case 25:
                // Minimum recording buffer size in bytes for 8000 Hz with the given channel and
                // encoding arguments; AudioRecord returns a negative error code if they are
                // unsupported, and it is boxed unchanged.
                return Integer.valueOf(AudioRecord.getMinBufferSize(8000, 16, 2));
            case 26:
                return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault());
            case 27:
                return new Buffer();
            case 28:
                return new Handler(Looper.getMainLooper());
            default:
                return new AtomicBoolean(false);
        }
    }
}
