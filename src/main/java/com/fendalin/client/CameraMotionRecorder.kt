/*
 * Owns a native recorder handle that is created on construction. `observe` feeds it frames,
 * `result` parses its JSON string, and `close` frees the handle.
 */
package com.fendalin.client

import java.io.Closeable
import org.json.JSONObject

internal class CameraMotionRecorder(intervalSeconds: Int) : Closeable {
    private var handle = nativeCreate(intervalSeconds)

    /**
     * Seconds become whole microseconds, so 1.5 becomes 1_500_000 and sub-microsecond fractions
     * are truncated.
     */
    fun observe(frameIndex: Long, mediaTimeSeconds: Double) =
        nativeObserve(handle, frameIndex, (mediaTimeSeconds * 1_000_000.0).toLong())

    fun result(): JSONObject = JSONObject(nativeResult(handle))

    override fun close() {
        // Zeroing the handle makes a second close a no-op instead of a second native destroy.
        if (handle != 0L) nativeDestroy(handle)
        handle = 0L
    }

    private external fun nativeCreate(intervalSeconds: Int): Long
    private external fun nativeObserve(handle: Long, frameIndex: Long, mediaClockUs: Long)
    private external fun nativeResult(handle: Long): String
    private external fun nativeDestroy(handle: Long)

    companion object {
        init {
            System.loadLibrary("yujian_tracknet")
        }
    }
}
