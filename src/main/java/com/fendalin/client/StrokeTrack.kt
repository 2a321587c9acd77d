/*
 * Bundles ball points with per-stroke arrays, and maps a time to a frame by searching the sampled
 * times, or by multiplying time by rate when there are none.
 */
package com.fendalin.client

data class StrokeTrack(
    val points: List<BallPoint>,
    val strokeIndex: IntArray,
    val strokeHit: BooleanArray,
    val strokeFramesByRally: List<List<Int>>,
    val sampleTimes: DoubleArray = DoubleArray(0),
    val sampleFrames: IntArray = IntArray(0),
) {
    fun frameAt(time: Double, rate: Double): Int {
        if (sampleTimes.isEmpty()) return (time * rate).toInt().coerceIn(0, points.size - 1)
        // Count of samples at or before the requested time.
        var low = 0
        var high = sampleTimes.size
        while (low < high) {
            val mid = (low + high) ushr 1
            // The 1e-6 slack counts a sample as reached despite float rounding.
            if (sampleTimes[mid] <= time + 1.0e-6) low = mid + 1 else high = mid
        }
        return if (low == 0) 0 else sampleFrames[low - 1]
    }
}
