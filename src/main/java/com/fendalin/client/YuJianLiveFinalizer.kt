package com.fendalin.client

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class YuJianLiveFinalizer(
    private val context: Context,
    private val progress: (Map<String, Any>) -> Unit,
) {
    /**
     * The live tracking session id is read first, so the session is discarded whether saving
     * succeeds or throws.
     */
    fun finish(rawPath: String, realtimeJson: String, source: String): String {
        val sessionId = JSONObject(realtimeJson).optJSONObject("liveTrackNet")?.optString("sessionId")
        return try {
            finishInternal(rawPath, realtimeJson, source)
        } finally {
            sessionId?.let { LiveTrackNet.discard(it) }
        }
    }

    private fun finishInternal(rawPath: String, realtimeJson: String, source: String): String {
        val rawFile = File(rawPath)
        // A missing or empty recording stops here before anything is saved or deleted, so the raw
        // file stays for a retry.
        if (!rawFile.isFile || rawFile.length() <= 0L) {
            error("录制视频未完成，保留原文件以便重试")
        }
        progress.invoke(mapOf("stage" to "保存原始录像", "processed" to 0, "total" to 0))
        val store = YuJianResultStore(context)
        val displayName = if (source == "手机录制") {
            "YuJian_PHONE_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.mp4"
        } else {
            rawFile.name
        }
        val sourceUri = store.saveVideo(rawFile.absolutePath, displayName)
        val storedPath = context.contentResolver.query(
            sourceUri,
            arrayOf(MediaStore.Video.Media.DATA),
            null,
            null,
            null,
        )?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        // When the media store gives no readable file path, the raw file is copied into the app's
        // own movies folder. copyTo will not overwrite, so an existing file with that name makes
        // this throw.
        val savedFile = storedPath?.let(::File)?.takeIf(File::isFile) ?: run {
            File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "recordings")
                .apply(File::mkdirs)
                .resolve(displayName)
                .also { rawFile.copyTo(it, overwrite = false) }
        }
        // The retriever reports milliseconds, so 12_345 becomes 12.345 seconds. It is released
        // even when the duration cannot be read.
        val duration = MediaMetadataRetriever().run {
            try {
                setDataSource(savedFile.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toDoubleOrNull()
                    ?: error("无法读取录制时长")
            } finally {
                release()
            }
        } / 1_000.0

        progress.invoke(mapOf("stage" to "整理校正后的回合", "processed" to 0, "total" to 0))
        val realtime = JSONObject(realtimeJson)
        // The paused live tracking session is taken here and completed on the saved video; a
        // tracking failure is reported with the result, as at recording time.
        realtime.optJSONObject("liveTrackNet")?.optString("sessionId")?.let(LiveTrackNet::take)?.use { track ->
            activeTrack = track
            try {
                realtime.put("liveTrackNet", track.complete(savedFile.absolutePath, File("$rawPath.pts.json").takeIf(File::isFile), progress))
            } catch (error: Throwable) {
                realtime.put("trackingError", error.message ?: error.toString())
            } finally {
                activeTrack = null
            }
        }
        val captureOriginUs = realtime.optLong("captureOriginUs", -1L)
        val firstPtsUs = File("$rawPath.pts.json").takeIf(File::isFile)?.let { timestamps ->
            runCatching {
                JSONObject(timestamps.readText())
                    .getJSONArray("samples")
                    .getJSONArray(0)
                    .getLong(0)
            }.getOrNull()
        }
        // The capture clock is mapped onto the video only when both origins lie within two seconds.
        val mappingVerified = firstPtsUs != null &&
            captureOriginUs >= 0 &&
            abs(captureOriginUs - firstPtsUs) < 2_000_000L
        // Example: captureOriginUs 1_500_000 and a first PTS of 1_000_000 give a 0.5 s shift added
        // to every rally time. Without a verified mapping the times stay unshifted.
        val timelineShiftSec = if (mappingVerified) (captureOriginUs - firstPtsUs!!) / 1_000_000.0 else 0.0
        realtime.put("captureToVideoOffsetSec", timelineShiftSec)
        val aligned = JSONArray()
        val sourceRallies = realtime.getJSONArray("rallies")
        for (i in 0 until sourceRallies.length()) {
            val rally = sourceRallies.getJSONObject(i)
            // Times are clamped to the video, so a rally lying wholly outside it collapses to
            // start == end and is dropped below.
            val start = (rally.getDouble("serve_time") + timelineShiftSec)
                .coerceIn(0.0, duration)
            val end = (rally.getDouble("end_time") + timelineShiftSec).coerceIn(0.0, duration)
            if (end > start) {
                // Each kept rally is a copy, so the rallies inside realtimeResult get no startSec
                // or endSec.
                aligned.put(JSONObject(rally.toString()).apply {
                    put("startSec", start)
                    put("endSec", end)
                })
            }
        }
        val payload = JSONObject().apply {
            put("success", true)
            put("source", source)
            put("videoPath", savedFile.absolutePath)
            put("sourceUri", sourceUri.toString())
            put("durationSec", duration)
            put("fps", realtime.optDouble("fps", 30.0))
            put("videoFps", realtime.optDouble("fps", 30.0))
            put("timeBase", if (mappingVerified) "capture_clock_mapped" else "preview_elapsed")
            put("timingAccuracy", if (mappingVerified) "shared_capture_clock" else "approximate")
            put("requiresSourceAnalysis", false)
            put("rallyCount", aligned.length())
            put("rallies", aligned)
            put("realtimeResult", realtime)
            put("scoring", realtime.optJSONObject("scoring"))
            put("logicVersion", realtime.optJSONObject("scoring")?.optString("logic_version", "yujian-cpp-1") ?: "yujian-cpp-1")
            put("pipelineFps", 0.0)
            put("model", "best.onnx")
            put("backend", "实时 C++")
            if (realtime.has("trackingError")) {
                put("trackingError", realtime.getString("trackingError"))
            }
        }
        progress.invoke(mapOf("stage" to "保存分析结果", "processed" to 0, "total" to 0))
        store.persist(
            videoPath = savedFile.absolutePath,
            result = payload,
            rallies = aligned,
            durationSec = duration,
            createdAt = System.currentTimeMillis(),
            highlightReady = false,
            onProgress = { processed, total -> reportRallyProgress(this, processed, total) },
            onComplete = { unitValue() },
        )
        // The raw recording is removed only when it was stored elsewhere. Otherwise it is the
        // saved video itself.
        if (rawFile.absolutePath != savedFile.absolutePath) {
            rawFile.delete()
        }
        File("$rawPath.analysis.json").delete()
        progress.invoke(mapOf("stage" to "分析结果已保存", "processed" to 0, "total" to 0))
        Log.i(TAG, "saved source=$source rallies=${aligned.length()} video=${savedFile.absolutePath}")
        return payload.toString()
    }

    companion object {
        private const val TAG = "YuJianLiveFinalizer"

        /**
         * Volatile so that cancelTracking called from another thread sees the latest track.
         */
        @Volatile
        private var activeTrack: LiveTrackNet? = null

        fun cancelTracking() {
            activeTrack?.cancel()
        }

        @JvmStatic
        fun reportRallyProgress(finalizer: YuJianLiveFinalizer, processed: Int, total: Int): Any =
            finalizer.progress.invoke(mapOf("stage" to "切回合中", "processed" to processed, "total" to total))

        /** The persist completion callback: nothing is left to do (returns Unit for Java callers). */
        @JvmStatic
        fun unitValue(): Any = Unit
    }
}
