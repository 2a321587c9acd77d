/*
 * Runs a native ball-tracking session on live frames, then finishes it against the recorded video
 * file. The constructor copies the config and weights into a per-session directory and creates a
 * native handle. submit feeds frames, status turns the native status JSON into a display string,
 * and pause writes live.json and registers the session in the shared pending map. take later hands
 * the session back, and complete reads frame count, fps and sample timestamps from the file,
 * passes the encoded timeline to native code, relays native progress callbacks and writes
 * completed.json. close removes it from pending, destroys the handle and deletes the copied model
 * files.
 */
package com.fendalin.client

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.util.Log
import androidx.annotation.Keep
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 原生 TrackNet 实时追球会话，负责准备模型文件、转发帧数据并落盘结果。
 */
class LiveTrackNet(context: Context, fps: Int, useGpu: Boolean) : Closeable {
    private val id = UUID.randomUUID().toString()
    /**
     * Each session gets its own directory named by its random id, so files of different sessions
     * never share a path.
     */
    private val directory = File(context.filesDir, "live_tracknet/$id").apply { mkdirs() }
    /**
     * Set only by complete; progress callbacks arriving before that are dropped.
     */
    private var progress: ((Map<String, Any>) -> Unit)? = null
    // 原生会话句柄，0 表示已销毁
    private var handle: Long
    init {
        // 同一时间只允许一个未收尾的追球会话
        check(pending.isEmpty()) { "上一段追球尚未完成收尾" }
        for (name in listOf("config.json", "tracknet.param", "tracknet.bin")) {
            // 配置来自 Flutter 资源，权重来自本地模型目录
            (if (name == "config.json")
                context.assets.open("flutter_assets/assets/tracknetv3_mobile/$name")
                else LocalModelManager(context).file("tracknet", name).inputStream()).use { input ->
                File(directory, name).outputStream().use { output -> input.copyTo(output) }
            }
        }
        handle = nativeCreate(
            directory.absolutePath,
            File(directory, "config.json").absolutePath,
            fps.toDouble(),
            useGpu,
        )
        // A zero handle means native creation failed, so the constructor throws
        // IllegalStateException.
        check(handle != 0L)
    }

    @Synchronized fun submit(timestampUs: Long, index: Long, mediaSec: Double) {
        // Calls after close are ignored; mediaSec goes before index to match nativeSubmit's order.
        if (handle != 0L) nativeSubmit(handle, timestampUs, mediaSec, index)
    }

    @Keep
    fun onProgress(processed: Long, total: Long) {
        progress?.invoke(mapOf(
            "stage" to "补充追球结果", "processed" to processed,
            "total" to total, "unit" to "帧", "canCancel" to true,
        ))
    }

    @Keep
    fun onBackgroundProgress(processed: Long, total: Long) {
        progress?.invoke(mapOf(
            "stage" to "分析分段背景", "processed" to processed,
            "total" to total, "unit" to "帧", "canCancel" to true,
        ))
    }
    /**
     * 暂停原生会话，把结果写入 live.json，并登记为待收尾会话。
     */
    @Synchronized fun pause(): JSONObject {
        // sessionId is added so the caller can later pass it to take or discard.
        val result = JSONObject(nativePause(handle)).put("sessionId", id)
        File(directory, "live.json").writeText(result.toString())
        pending[id] = this
        // The string round trip makes a separate copy, so removing the bulky points list for the
        // log leaves the returned result intact.
        val summary = JSONObject(result.toString())
        summary.remove("points")
        Log.i("LiveTrackNet", "PAUSED $summary")
        return result
    }
    /**
     * 读取视频的帧数、帧率与样本时间戳，连同编码时间轴交给原生层完成追球，并把结果写入 completed.json。
     */
    fun complete(videoPath: String, encodedFile: File?, progress: (Map<String, Any>) -> Unit): JSONObject {
        this.progress = progress
        val retriever = MediaMetadataRetriever()
        val frames: Long
        val fps: Double
        try {
            retriever.setDataSource(videoPath)
            frames = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                ?.toLongOrNull() ?: 0
            val durationMs = retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toDoubleOrNull() ?: 0.0
            // Example: 900 frames over 30000 ms gives 900 / 30.0 = 30.0 fps; if either value is
            // missing or zero, the capture frame rate is used, then 30.0.
            fps = if (frames <= 0 || durationMs <= 0) retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE)?.toDoubleOrNull() ?: 30.0
                else frames / (durationMs / 1000.0)
        } finally { retriever.release() }
        val decodePts = ArrayList<Long>()
        var decodedFrames = 0L
        MediaExtractor().run {
            try {
                setDataSource(videoPath)
                // Throws NoSuchElementException when the file has no video track; the finally
                // block still releases the extractor.
                val track = (0 until trackCount).first {
                    getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
                }
                selectTrack(track)
                // sampleTime is -1 once samples run out; this collects every video sample time in
                // microseconds, in extractor order.
                while (sampleTime >= 0) { decodePts.add(sampleTime); decodedFrames++; advance() }
            } finally { release() }
        }
        // With no samples read, the metadata frame count stands in.
        if (decodedFrames <= 0) decodedFrames = frames

        val stamps = ArrayList<Long>()
        val encoded = ArrayList<Long>()
        // Expects a JSON object whose samples array holds [source stamp, encoded stamp] pairs; a
        // copy is kept in the session directory, overwriting any earlier one.
        if (encodedFile?.isFile == true) try {
            encodedFile.copyTo(File(directory, "encoded_timeline.json"), true)
            val samples = JSONObject(encodedFile.readText()).getJSONArray("samples")
            for (index in 0 until samples.length()) {
                val sample = samples.getJSONArray(index)
                stamps.add(sample.getLong(0))
                encoded.add(sample.getLong(1))
            }
        } catch (error: Throwable) {
            // 时间轴无效时清空，交由原生层补推
            stamps.clear()
            encoded.clear()
            Log.w("LiveTrackNet", "无效编码时间轴，退回补推", error)
        }
        nativeTimeline(
            handle,
            videoPath,
            stamps.toLongArray(),
            encoded.toLongArray(),
            decodePts.toLongArray(),
        )
        // Example: last encoded 1000000 and last decoded 990000 give offset 10000, so a pair 33333
        // and 23333 contributes 0; this only feeds the log line.
        if (encoded.size == decodePts.size && decodePts.isNotEmpty()) {
            // 以末帧差值为基准偏移，记录各帧相对该偏移的最大偏差
            val offset = encoded.last() - decodePts.last()
            val maxDelta = encoded.indices.maxOf { Math.abs(encoded[it] - decodePts[it] - offset) }
            Log.i(
                "LiveTrackNet",
                "PTS_CHECK maxDeltaUs=$maxDelta sourceFirst=${stamps.firstOrNull()} encodedFirst=${encoded.take(8)} fileFirst=${decodePts.take(8)}",
            )
        }
        Log.i(
            "LiveTrackNet",
            "VIDEO_METADATA frames=$decodedFrames fps=$fps",
        )
        // Native completion gets the extractor count and the fps derived above.
        val result = JSONObject(
            nativeComplete(handle, videoPath, decodedFrames, fps),
        )
        File(directory, "completed.json").writeText(result.toString())
        return result
    }
    /**
     * Checks run in order: failure, camera motion, background sampling out of 32, then window
     * count and model fps formatted with Locale.US, e.g. 12 windows at 24.56 give "追球 12 次 · 24.6
     * M-FPS".
     */
    @Synchronized fun status(): String {
        if (handle == 0L) return "追球已结束"
        val value = JSONObject(nativeStatus(handle))
        return when {
            value.optBoolean("failed") -> "追球不可用，录像继续"
            value.optBoolean("motion") -> "等待机位稳定"
            !value.optBoolean("ready") && value.optInt("backgroundRebuilds") > 0 ->
                "更新追球背景 ${value.optInt("samples")}/32"
            !value.optBoolean("ready") ->
                "追球背景 ${value.optInt("samples")}/32"
            else -> "追球 ${value.optInt("windows")} 次 · %.1f M-FPS".format(
                Locale.US, value.optDouble("modelFps"))
        }
    }
    private external fun nativeCreate(
        directory: String,
        config: String,
        fps: Double,
        useGpu: Boolean,
    ): Long
    /**
     * Ignored once close has zeroed the handle.
     */
    @Synchronized fun cancel() {
        if (handle != 0L) nativeCancel(handle)
    }
    /**
     * Zeroing the handle makes a second close skip nativeDestroy; live.json, completed.json and
     * encoded_timeline.json stay in the directory.
     */
    @Synchronized override fun close() {
        pending.remove(id)
        if (handle != 0L) nativeDestroy(handle)
        handle = 0
        // 删除复制进会话目录的模型与配置文件
        for (name in listOf("config.json", "tracknet.param", "tracknet.bin")) {
            File(directory, name).delete()
        }
        Log.i("LiveTrackNet", "CLEANED session=$id")
    }
    private external fun nativeComplete(
        handle: Long, videoPath: String, frameCount: Long, fps: Double,
    ): String
    private external fun nativePause(handle: Long): String
    private external fun nativeSubmit(handle: Long, timestampUs: Long, mediaSec: Double, index: Long)
    private external fun nativeStatus(handle: Long): String
    private external fun nativeTimeline(handle: Long, path: String, stamps: LongArray,
        encoded: LongArray, sources: LongArray)
    private external fun nativeCancel(handle: Long)
    private external fun nativeDestroy(handle: Long)

    companion object {
        // Runs when the class is initialized, before the constructor reaches nativeCreate.
        init { System.loadLibrary("yujian_tracknet") }
        // 已暂停、等待收尾的会话，按会话 id 索引
        private val pending = ConcurrentHashMap<String, LiveTrackNet>()

        // Removes without closing, so the caller owns the returned session and must close it;
        // unknown ids give null.
        fun take(sessionId: String): LiveTrackNet? = pending.remove(sessionId)

        fun discard(sessionId: String) {
            pending.remove(sessionId)?.close()
        }

        fun closePending() {
            // Keys are copied to a list first because discard removes entries from the map being
            // walked.
            pending.keys.toList().forEach(::discard)
        }
    }
}
