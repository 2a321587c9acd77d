// Stand-in for Tika's SimpleThreadPoolExecutor: a(run) is its thread factory.
package org.apache.tika.concurrent;

public final class SimpleThreadPoolExecutor {
    private SimpleThreadPoolExecutor() {
    }

    public static Thread a(Runnable run) {
        return new Thread(run, "Tika Executor Thread");
    }
}
