/*
 * Holds two mutable long values, packNanos and resizeNanos, each read and written through its own
 * getter and setter.
 */
package com.fendalin.client;

final class WindowTiming {
    private long packNanos;
    private long resizeNanos;

    public WindowTiming() {
    }

    public final long getPackNanos() {
        return packNanos;
    }

    public final void setPackNanos(long value) {
        packNanos = value;
    }

    public final long getResizeNanos() {
        return resizeNanos;
    }

    public final void setResizeNanos(long value) {
        resizeNanos = value;
    }
}
