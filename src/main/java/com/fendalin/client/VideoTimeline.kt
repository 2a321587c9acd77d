/*
 * Reads every sample timestamp of the first video track through MediaExtractor, sorts them, picks
 * a duration, and answers frame and time lookups. The constructor requires a non-empty,
 * non-negative, non-decreasing array, which the binary search in nearest relies on.
 */
package com.fendalin.client

import android.media.MediaExtractor
import android.media.MediaFormat
import kotlin.math.abs

class VideoTimeline(val ptsUs: LongArray, val durationSec: Double) {
    init {
        require(ptsUs.isNotEmpty() && ptsUs.first() >= 0)
        require(ptsUs.indices.all { it == 0 || ptsUs[it] >= ptsUs[it - 1] })
    }

    val size: Int get() = ptsUs.size
    fun seconds(frame: Int): Double = ptsUs[frame] / 1_000_000.0
    fun nearest(time: Double): Int {
        val target = time * 1_000_000.0
        // First index whose timestamp is not before the target.
        var insertion = 0
        var high = size
        while (insertion < high) {
            val mid = (insertion + high) ushr 1
            if (ptsUs[mid] < target) insertion = mid + 1 else high = mid
        }
        if (insertion == 0) return 0
        if (insertion == size) return size - 1
        val before = insertion - 1
        // Ties go to the earlier frame; e.g. with timestamps 0 and 40000 µs, time 0.02 s is
        // equally close to both, so index 0 is returned.
        return if (abs(ptsUs[before] - target) <= abs(ptsUs[insertion] - target)) {
            before
        } else {
            insertion
        }
    }
    /**
     * Frame count over duration; e.g. 300 frames over 10.0 s gives 30.0.
     */
    val averageFps: Double get() = size / durationSec

    companion object {
        /** The default sample callback: does nothing (returns Unit for Java callers). */
        @JvmStatic
        fun ignoreSample(): Any = Unit

        fun read(path: String, onSample: () -> Unit = { ignoreSample() }): VideoTimeline {
            val extractor = MediaExtractor()
            return try {
                extractor.setDataSource(path)
                val trackIndex = (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                        ?.startsWith("video/") == true
                } ?: error("视频轨道不存在")
                val format = extractor.getTrackFormat(trackIndex)
                extractor.selectTrack(trackIndex)
                val pts = mutableListOf<Long>()
                while (true) {
                    val sampleTime = extractor.sampleTime
                    if (sampleTime < 0L) {
                        break
                    }
                    // Runs once for each sample before it is stored. An exception thrown here ends
                    // reading, and the extractor is still released.
                    onSample()
                    pts.add(sampleTime)
                    if (!extractor.advance()) {
                        break
                    }
                }
                require(pts.isNotEmpty()) { "视频没有有效画面" }
                // Extractor samples come in decode order, which differs from presentation order
                // when frames are reordered.
                pts.sort()
                val result = pts.toLongArray()
                val trackDuration = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    format.getLong(MediaFormat.KEY_DURATION) / 1_000_000.0
                } else {
                    0.0
                }
                // The gap between the last two timestamps, floored at 1 µs, with a 30 fps guess
                // for a single frame.
                val frameDuration = when {
                    result.size > 1 ->
                        (result.last() - result[result.size - 2])
                            .coerceAtLeast(1L) / 1_000_000.0
                    else -> 1.0 / 30.0
                }
                val tailExtendsDuration = result.last() / 1_000_000.0 + frameDuration
                VideoTimeline(
                    result,
                    if (trackDuration > result.last() / 1_000_000.0) {
                        trackDuration
                    } else {
                        tailExtendsDuration
                    },
                )
            } finally {
                extractor.release()
            }
        }
    }
}
