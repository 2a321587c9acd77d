package com.fendalin.client

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.fendalin.client.SelectedRallyTrackingKt.selectedTrackingRanges
import java.io.File
import java.security.MessageDigest
import java.util.TreeMap
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Mat

/**
 * 精选回合追球：只在所选回合上运行 TrackNet，返回 TrackTrajectory 读取的轨迹 JSON。
 *
 * The result holds points (frame, timeSec, visible, x, y in TrackNet pixels), the frame times and
 * frame count of the whole video, and the TrackNet frame size as width and height.
 */
class SelectedRallyTracking(
    private val context: Context,
    private val isCancelled: () -> Boolean,
    private val onProgress: (Int, Int) -> Unit,
    private val onMetrics: (Map<String, Any>) -> Unit = { ignoreMap(it) },
) {
    /** One tracked piece: frames first..last are fed to TrackNet, points of keepFirst..keepLast are kept. */
    private class Span(val rally: Int, val first: Int, val last: Int, val keepFirst: Int, val keepLast: Int) {
        var session: CombinedTrackNetSession? = null
    }

    fun run(result: JSONObject, order: List<Int>, selected: List<MontageSegment>): JSONObject? {
        val videoPath = result.getString("videoPath")
        val video = File(videoPath)
        val timeline = VideoTimeline.read(videoPath)
        val durationSec = result.optDouble("durationSec", timeline.durationSec)
        // Rally starts and ends split each selected span, so a piece and its background window
        // never cross from a rally into a pause.
        val rallies = result.getJSONArray("rallies")
        val edges = (0 until rallies.length()).flatMap {
            listOf(rallies.getJSONObject(it).getDouble("startSec"), rallies.getJSONObject(it).getDouble("endSec"))
        }
        val ranges = selected.map { selectedTrackingRanges(it.start, it.end, edges, durationSec) }
        // A result for the same video file, model and pieces is reused.
        val model = MessageDigest.getInstance("SHA-256")
            .digest(LocalModelManager(context).file("tracknet", "tracknet.bin").readBytes())
            .joinToString("") { formatHexByteAlt(it) }
        val key = "selected-tracking-v1|${video.path}|${video.length()}|${video.lastModified()}|$model|$ranges"
        val cacheFile = File(
            File(context.filesDir, "selected_tracking").apply { mkdirs() },
            MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { formatHexByte(it) } + ".json",
        )
        runCatching { JSONObject(cacheFile.readText()) }.getOrNull()?.let {
            Log.i("SelectedRallyTracking", "CACHE_HIT rallies=$order")
            onProgress(selected.size, selected.size)
            return it
        }
        // The tracker sees each piece together with its background window, so its background and
        // temporal context come from the same camera span; points are kept for the piece only.
        val spans = ranges.flatMapIndexed { rally, values ->
            values.chunked(4).map { (start, stop, windowStart, windowEnd) ->
                Span(
                    rally,
                    timeline.nearest(min(start, windowStart)),
                    timeline.nearest(max(stop, windowEnd)),
                    timeline.nearest(start),
                    timeline.nearest(stop),
                )
            }
        }
        val remaining = IntArray(selected.size)
        spans.forEach { remaining[it.rally]++ }
        val totalWork = spans.sumOf { it.last - it.first + 1 }.coerceAtLeast(1)
        val points = TreeMap<Int, JSONObject>()
        var width = 512
        var height = 288
        var pushed = 0
        var done = 0
        val startedNs = SystemClock.elapsedRealtimeNanos()
        fun finish(span: Span) {
            val output = span.session!!.finish() ?: JSONObject()
            span.session!!.close()
            span.session = null
            width = output.optInt("width", width)
            height = output.optInt("height", height)
            val tracked = output.optJSONArray("points") ?: JSONArray()
            for (index in 0 until tracked.length()) {
                val point = tracked.getJSONObject(index)
                val frame = point.optInt("frame", -1)
                if (frame in span.keepFirst..span.keepLast) {
                    points[frame] = point.put("frame", frame).put("timeSec", timeline.seconds(frame))
                }
            }
            if (--remaining[span.rally] == 0) onProgress(++done, selected.size)
        }
        onProgress(0, selected.size)
        val lastFrame = spans.maxOf { it.last }
        val mat = Mat()
        try {
            PtsVideoReader(videoPath).use { reader ->
                for (frame in 0..lastFrame) {
                    if (isCancelled()) {
                        spans.forEach { it.session?.cancel() }
                        return null
                    }
                    // Frames come in presentation order, so the count is the timeline index.
                    if (reader.read(mat) < 0L) break
                    for (span in spans) {
                        if (frame !in span.first..span.last) continue
                        val session = span.session ?: CombinedTrackNetSession(
                            context, videoPath, timeline.size.toLong(), mat.cols(), mat.rows(),
                        ).also { span.session = it }
                        session.pushBgr(mat, frame.toLong())
                        pushed++
                        if (frame == span.last) finish(span)
                    }
                    val elapsedSec = (SystemClock.elapsedRealtimeNanos() - startedNs) / 1_000_000_000.0
                    onMetrics(
                        mapOf(
                            "stage" to "1/2 精彩回合追球 ${min(done + 1, selected.size)}/${selected.size}",
                            "percent" to pushed * 100 / totalWork,
                            // Seconds of video tracked per second of work.
                            "speed" to if (elapsedSec > 0.0) pushed / timeline.averageFps / elapsedSec else 0.0,
                        ),
                    )
                }
            }
            // A video shorter than its timeline ends the pieces still open.
            spans.filter { it.session != null }.forEach(::finish)
        } finally {
            mat.release()
            spans.forEach { it.session?.close() }
        }
        val trajectory = JSONObject()
            .put("points", JSONArray(points.values))
            .put("frameTimesUs", JSONArray(timeline.ptsUs.toList()))
            .put("totalFrames", timeline.size)
            .put("width", width)
            .put("height", height)
        runCatching { cacheFile.writeText(trajectory.toString()) }
            .onFailure { Log.w("SelectedRallyTracking", "CACHE_WRITE_FAILED", it) }
        Log.i("SelectedRallyTracking", "TRACK_DONE rallies=$order points=${points.size} frames=$pushed")
        return trajectory
    }

    companion object {
        init {
            System.loadLibrary("opencv_java4")
        }

        /** The default metrics callback: ignores the metrics. */
        @JvmStatic
        fun ignoreMap(metrics: Map<String, Any>): Any = Unit

        @JvmStatic
        fun formatHexByte(value: Byte): String = "%02x".format(value)

        @JvmStatic
        fun formatHexByteAlt(value: Byte): String = "%02x".format(value)
    }
}
