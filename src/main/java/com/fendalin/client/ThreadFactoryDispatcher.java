/*
 * ThreadFactory whose kind decides how each thread is made: kind 0 uses
 * MainActivity.createAnalysisThread, kind 1 YuJianMontage.newTrackingThread, and any other kind
 * SimpleThreadPoolExecutor.a, each given the task to run.
 */
package com.fendalin.client;

import java.util.concurrent.ThreadFactory;

import org.apache.tika.concurrent.SimpleThreadPoolExecutor;

/** Thread factory that delegates by kind. */
public final class ThreadFactoryDispatcher implements ThreadFactory {

    public final int kind;

    public ThreadFactoryDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable run) {
        switch (kind) {
            case 0: return MainActivity.createAnalysisThread(run);
            case 1: return YuJianMontage.newTrackingThread(run);
            default: return SimpleThreadPoolExecutor.a(run);
        }
    }
}
