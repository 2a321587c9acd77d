/*
 * Wraps a native model loaded from the "yujian_tracknet" library behind a pointer handle. All
 * access is synchronized, and close makes later calls fail.
 */
package com.fendalin.client

import java.io.Closeable
import java.nio.FloatBuffer

class RallyVulkanModel(spvPath: String) : Closeable {
    private external fun open(path: String): Long
    private external fun destroy(pointer: Long)
    private external fun predict(pointer: Long, frames: FloatBuffer, frameCount: Int): FloatArray
    private external fun deviceName(pointer: Long): String
    private var handle: Long = open(spvPath)

    /**
     * Reading this after close throws IllegalStateException.
     */
    val device: String @Synchronized get() = checkNotNull(if (handle != 0L) deviceName(handle) else null)

    @Synchronized
    fun run(frames: FloatBuffer, frameCount: Int): Pair<Array<FloatArray>, Array<FloatArray>> {
        check(handle != 0L) { "GPU model closed" }
        // The buffer must be direct, start at position 0 and hold exactly 4214784 floats per
        // frame, for 1 to 16 frames.
        require(frames.isDirect && frames.position() == 0)
        require(frameCount in 1..16 &&
            frames.remaining() == 4214784 * frameCount)
        val flat = predict(handle, frames, frameCount)
        check(flat.size == frameCount * 7)
        // Each frame yields 7 floats: the first 5 and the last 2 are returned separately
        return Array(frameCount) { flat.copyOfRange(it * 7, it * 7 + 5) } to
            Array(frameCount) { flat.copyOfRange(it * 7 + 5, it * 7 + 7) }
    }

    /**
     * Repeated closes are no-ops because the handle is zeroed after destroy.
     */
    @Synchronized override fun close() { if (handle != 0L) { destroy(handle); handle = 0L } }
    companion object { init { System.loadLibrary("yujian_tracknet") } }
}
