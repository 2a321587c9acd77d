/*
 * Runs a TrackNet benchmark over a video on a worker thread and streams progress maps to Flutter
 * through an event channel. start claims the busy flag, resets the per-run fields and spawns a
 * thread. That thread holds a model lease, copies the config and model files into the app files
 * directory, counts frames and then blocks in nativeBenchmark. loadBackgroundFrame and the on*
 * callbacks share the timing fields, latest and backgroundRetriever with that run. Each emit
 * stores its map in latest and posts delivery to the main thread; cleanup clears busy, emits the
 * final state once and answers the method-channel result on the main thread.
 */
package com.fendalin.client

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicBoolean
import logs.AacLogger
import org.json.JSONObject

/**
 * Also acts as the stream handler: onListen sets sink and onCancel clears it, so maps emitted with
 * no listener are kept only in latest.
 */
class YuJianTrackNet(private val context: Context) : EventChannel.StreamHandler {
    companion object {
        init {
            // Loading happens when the companion is first initialised, so the library is present
            // before the external nativeBenchmark can be called.
            System.loadLibrary("yujian_tracknet")
        }

        /**
         * A null error answers success with a null payload. UnsupportedOperationException maps to
         * the GPU-unavailable code and any other throwable to the generic failure code, with the
         * throwable's message as the detail.
         */
        @JvmStatic fun replyResult(error: Throwable?, pending: MethodChannel.Result) {
            if (error == null) {
                pending.success(null)
            } else {
                val code = when (error) {
                    is UnsupportedOperationException -> "TRACKNET_GPU_UNAVAILABLE"
                    else -> "TRACKNET_FAILED"
                }
                pending.error(
                    code,
                    error.message,
                    null,
                )
            }
        }

        @JvmStatic fun deliverToSink(service: YuJianTrackNet, value: Map<String, Any>) {
            // The sink is read once through a safe call, so a value arriving while no listener is
            // attached is dropped.
            service.sink?.success(value)
        }

        private fun analyzeVideo(
            service: YuJianTrackNet,
            videoPath: String,
            configFile: File,
            expectedFrameCount: Long,
            modelDirectory: File,
        ) {
            // A cancel that arrives while models are copied or frames are counted stops here,
            // before the retriever and native run are started; cleanup emits the stopped state.
            if (service.cancelled) {
                // This replaces latest outright rather than merging, and its running=false makes
                // cleanup emit it.
                service.latest = mapOf(
                    "stage" to "已停止",
                    "running" to false,
                    "progress" to 0.0,
                )
                return
            }
            val metadata = MediaMetadataRetriever()
            try {
                metadata.setDataSource(videoPath)
                // A missing or non-numeric duration becomes 0, which disables the timestamp
                // fallback in loadBackgroundFrame and sets videoFps to 0 in onProgress.
                service.videoDurationMs = metadata.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION,
                )?.toLongOrNull() ?: 0L
                // Kept open while the native run is active so it can request background frames.
                service.backgroundRetriever = metadata
                // Blocks the worker thread until the native run returns.
                service.nativeBenchmark(
                    videoPath,
                    configFile.absolutePath,
                    expectedFrameCount,
                    modelDirectory.absolutePath,
                )
            } finally {
                // Cleared before release, so a later loadBackgroundFrame call logs and returns
                // null instead of reaching a released retriever.
                service.backgroundRetriever = null
                metadata.release()
            }
        }

        private fun startBenchmarkThread(
            videoPath: String,
            service: YuJianTrackNet,
            pending: MethodChannel.Result,
        ) {
            // Both are declared outside the try so cleanup can close the lease and report the
            // error even when acquire itself throws.
            var modelLease: YuJianModelLease.Lease? = null
            var failure: Throwable? = null
            try {
                // The lease is held for the whole run and closed only in the finally below.
                modelLease = YuJianModelLease.INSTANCE.acquire("TrackNet 追球")
                Log.i("YuJianModelLifecycle", "ACQUIRED TrackNet")
                if (!File(videoPath).isFile) {
                    throw IllegalArgumentException("视频文件不存在")
                }
                val modelDirectory = File(service.context.filesDir, "tracknet_benchmark")
                // The mkdirs result is ignored; if the directory cannot be created, the first
                // outputStream call throws and the run ends as a failure.
                modelDirectory.mkdirs()
                // The config ships with the app assets; the model files come from the local model store.
                listOf(
                    "config.json",
                    "tracknet.param",
                    "tracknet.bin",
                ).forEach { artifact ->
                    val input = if (artifact == "config.json") {
                        // The files are copied on every run, overwriting copies left by earlier
                        // runs.
                        service.context.assets.open("flutter_assets/assets/tracknetv3_mobile/$artifact")
                    } else {
                        FileInputStream(
                            LocalModelManager(service.context).file(
                                "tracknet",
                                artifact,
                            )
                        )
                    }
                    // use closes the source and target streams even when the copy throws.
                    input.use { source ->
                        File(modelDirectory, artifact).outputStream().use { source.copyTo(it) }
                    }
                }
                val configFile = File(modelDirectory, "config.json")
                val config = JSONObject(configFile.readText())
                // Reset on each run, so a label set by onGpuReady in an earlier run does not carry
                // over.
                service.backendLabel = "ncnn Vulkan GPU · 初始化中"
                // A missing inference object or window_stride key throws JSONException, which ends
                // the run as a failure before any frames are counted.
                service.windowStride =
                    config.getJSONObject("inference").getInt("window_stride")
                // If the run is cancelled during counting, this can be a partial count.
                service.videoFrameCount = service.countFrames(videoPath)
                analyzeVideo(
                    service,
                    videoPath,
                    configFile,
                    service.videoFrameCount,
                    modelDirectory,
                )
            } catch (error: Throwable) {
                // Throwable is caught, not only Exception, so errors are reported through the
                // channel as well.
                failure = error
            }
            try {
                failure?.let {
                    Log.e("YuJianTrackNet", "benchmark failed", it)
                    // Merged onto latest so the progress fields from the last update survive,
                    // while stage and running are overridden and an error key is added.
                    service.latest = service.latest + mapOf(
                        "stage" to "追球失败",
                        "running" to false,
                        "error" to (it.message ?: it.toString()),
                    )
                }
            } finally {
                if (modelLease != null) {
                    android.util.Log.i(
                        "YuJianModelLifecycle",
                        "CLEANED TrackNet",
                    )
                }
                modelLease?.close()
                // Cleared before the final emit and reply, so isRunning is already false when
                // Flutter sees the end state.
                service.busy.set(false)
                // On success the final map stored by onProgress has running=false, on an early
                // cancel analyzeVideo stores it, and on failure the merge above sets it, so the last
                // state is emitted exactly once, after busy is cleared. If the native run returns
                // without a finished update, latest stays running and nothing more is emitted.
                if (service.latest["running"] == false) {
                    service.emit(service.latest)
                }
                service.main.post {
                    // Answered on the main thread, where MethodChannel results are delivered.
                    failure?.let { replyResult(it, pending) } ?: pending.success(null)
                }
            }
        }
    }

    private val main = Handler(Looper.getMainLooper())
    /**
     * Guards against overlapping runs; set by start and cleared only by the worker's cleanup.
     */
    private val busy = AtomicBoolean(false)
    @Volatile private var sink: EventChannel.EventSink? = null
    /**
     * Holds the last map passed to emit, or stored directly on finish, cancel or failure; cleanup
     * checks its running key.
     */
    private var latest: Map<String, Any> = emptyMap()
    /**
     * Set by cancel and polled by countFrames and analyzeVideo, and read by onProgress.
     */
    @Volatile private var cancelled = false
    private var startedNs = 0L
    /**
     * Stage totals are kept in nanoseconds as written by onStageTiming and converted back to
     * seconds in onProgress.
     */
    private var backgroundNanos = 0L
    private var decodeNanos = 0L
    private var colorCopyNanos = 0L
    private var preprocessNanos = 0L
    private var modelNanos = 0L
    private var postprocessNanos = 0L
    private var windowStride = 8
    private var backendLabel = "ncnn Vulkan GPU · 初始化中"
    private var backgroundRetriever: MediaMetadataRetriever? = null
    /**
     * Used as the progress total in onBackgroundProgress and as the divisor when mapping a frame
     * index to a timestamp.
     */
    private var videoFrameCount = 0L
    private var videoDurationMs = 0L

    /**
     * Returns packed RGB bytes, or null when no retriever is set or the index cannot be mapped; it
     * throws when the frame cannot be decoded or its size differs from the requested one.
     */
    fun loadBackgroundFrame(frameIndex: Long, width: Int, height: Int): ByteArray? {
        val retriever = backgroundRetriever ?: run {
            AacLogger.error("背景采样器未初始化")
            return null
        }
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getFrameAtIndex takes an Int, so larger indices are refused rather than truncated.
            if (frameIndex > Int.MAX_VALUE) {
                AacLogger.warn("视频帧号超出支持范围")
                return null
            }
            retriever.getFrameAtIndex(frameIndex.toInt())
        } else {
            // No frame-index lookup before API 28: map the index to a timestamp in microseconds.
            val durationMs = videoDurationMs
            if (durationMs <= 0L) {
                AacLogger.warn("无法确定背景采样时间")
                return null
            }
            if (videoFrameCount <= 0L) {
                AacLogger.warn("无法确定背景采样时间")
                return null
            }
            // Multiplying before dividing keeps precision: 10000 ms, frame 150 and 300 frames give
            // 10000*150*1000/300 = 5000000 µs, which is 5 s.
            val timeUs = durationMs * frameIndex * 1000L / videoFrameCount
            retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
        } ?: error("无法读取背景采样帧 $frameIndex")
        return try {
            // The finally below still recycles the bitmap when this throws.
            if (bitmap.width != width || bitmap.height != height) {
                throw IllegalArgumentException(
                    "背景与视频解码尺寸不一致：${bitmap.width}x${bitmap.height} / ${width}x$height"
                )
            }
            val pixelCount = width * height
            val argb = IntArray(pixelCount)
            bitmap.getPixels(argb, 0, width, 0, 0, width, height)
            // Packed RGB, three bytes per pixel, alpha dropped.
            val rgb = ByteArray(pixelCount * 3)
            for (index in 0 until pixelCount) {
                val color = argb[index]
                val offset = index * 3
                // toByte keeps the low eight bits, so 0xFF112233 becomes 0x11, 0x22 and 0x33.
                rgb[offset] = (color shr 16).toByte()
                rgb[offset + 1] = (color shr 8).toByte()
                rgb[offset + 2] = color.toByte()
            }
            rgb
        } finally {
            // Recycled once its pixels are copied; the bitmap must not be used after this.
            bitmap.recycle()
        }
    }

    /**
     * maxOf(1, totalSamples) avoids division by zero: 3 of 12 samples gives 0.25, and 0 of 0 gives
     * 0.0; frames and windows stay 0 in this phase.
     */
    fun onBackgroundProgress(sampledFrames: Int, totalSamples: Int, pipelineSeconds: Double) {
        emit(
            mapOf(
                "stage" to "准备固定视频背景 $sampledFrames/$totalSamples",
                "running" to true,
                "progress" to sampledFrames.toDouble() / maxOf(1, totalSamples),
                "frames" to 0L,
                "total" to videoFrameCount,
                "windows" to 0L,
                "mFps" to 0.0,
                "pFps" to 0.0,
                "pipelineSec" to pipelineSeconds,
                "backend" to "$backendLabel · stride=$windowStride · 固定视频背景",
            ),
        )
        Log.i(
            "YuJianTrackNet",
            "Background samples $sampledFrames/$totalSamples, pipeline=$pipelineSeconds",
        )
    }

    fun onGpuReady(label: String) {
        // Any label without the ncnn prefix is wrapped, so "Adreno" becomes "ncnn Vulkan GPU ·
        // Adreno".
        backendLabel = if (label.startsWith("ncnn ")) label else "ncnn Vulkan GPU · $label"
        Log.i("YuJianTrackNet", "GPU_READY $backendLabel · FP16 · 无 CPU 回退")
    }

    fun onStageTiming(
        background: Double,
        decode: Double,
        colorCopy: Double,
        preprocess: Double,
        model: Double,
        postprocess: Double,
    ) {
        // Seconds become whole nanoseconds, for example 1.5 becomes 1500000000; onProgress reads
        // these fields.
        backgroundNanos = (background * 1_000_000_000).toLong()
        decodeNanos = (decode * 1_000_000_000).toLong()
        colorCopyNanos = (colorCopy * 1_000_000_000).toLong()
        preprocessNanos = (preprocess * 1_000_000_000).toLong()
        modelNanos = (model * 1_000_000_000).toLong()
        postprocessNanos = (postprocess * 1_000_000_000).toLong()
    }

    fun onProgress(
        frames: Long,
        totalFrames: Long,
        windows: Long,
        pipelineSeconds: Double,
        bridgeSeconds: Double,
        finished: Boolean,
    ) {
        val model = modelNanos / 1_000_000_000.0
        val background = backgroundNanos / 1_000_000_000.0
        val decode = decodeNanos / 1_000_000_000.0
        val colorCopy = colorCopyNanos / 1_000_000_000.0
        val preprocess = preprocessNanos / 1_000_000_000.0
        val postprocess = postprocessNanos / 1_000_000_000.0
        val stageWorkSeconds =
            background + decode + colorCopy + preprocess + model + postprocess
        // At most one of these is positive: stage sums of 12 s over a 10 s pipeline give overlap 2
        // and unmeasured 0, while 8 s over 10 s give 0 and 2.
        val overlapSeconds = (stageWorkSeconds - pipelineSeconds).coerceAtLeast(0.0)
        val unmeasuredSeconds =
            (pipelineSeconds - stageWorkSeconds).coerceAtLeast(0.0)
        // An unfinished update keeps the in-progress label even after cancel; cancellation only
        // changes the label of the finished update.
        val status = when {
            !finished -> "追球测速中"
            cancelled -> "已停止"
            else -> "测速完成"
        }
        // Only a finished, uncancelled run reaches 1.0; 450 of 500 frames gives 0.9, and 500 of
        // 500 while unfinished is capped at 0.999.
        val progress = when {
            finished && !cancelled -> 1.0
            totalFrames > 0L -> (frames.toDouble() / totalFrames.toDouble()).coerceIn(0.0, 0.999)
            else -> 0.0
        }
        val mFps = if (model > 0.0) frames / model else 0.0
        // Reported as 0 until at least one window has run.
        val pFps = if (pipelineSeconds > 0.0 && windows > 0L) {
            frames / pipelineSeconds
        } else {
            0.0
        }
        // 300 frames over 10000 ms gives 300*1000/10000 = 30.0.
        val videoFps = if (videoDurationMs > 0L) {
            totalFrames * 1_000.0 / videoDurationMs
        } else {
            0.0
        }
        // Average model time per window: 2 s over 100 windows gives 20 ms.
        val modelMs = if (windows > 0L) 1_000.0 * model / windows else 0.0
        // Wall time since start recorded startedNs.
        val elapsedSec =
            (android.os.SystemClock.elapsedRealtimeNanos() - startedNs) / 1_000_000_000.0
        val map = mapOf(
            "stage" to status,
            "running" to !finished,
            "progress" to progress,
            "frames" to frames,
            "total" to totalFrames,
            "windows" to windows,
            "mFps" to mFps,
            "pFps" to pFps,
            "videoFps" to videoFps,
            "modelMs" to modelMs,
            "elapsedSec" to elapsedSec,
            "pipelineSec" to pipelineSeconds,
            "bridgeSec" to bridgeSeconds,
            "backgroundSec" to background,
            "decodeSec" to decode,
            "colorCopySec" to colorCopy,
            "preprocessSec" to preprocess,
            "postprocessSec" to postprocess,
            "stageWorkSec" to stageWorkSeconds,
            "overlapSec" to overlapSeconds,
            "unmeasuredSec" to unmeasuredSeconds,
            "backend" to "$backendLabel · FP16 · stride=$windowStride · 固定视频背景",
        )
        // The final update is only stored; it is emitted once the benchmark thread cleans up.
        if (finished) {
            latest = map
        } else {
            emit(map)
        }
        // Every update is logged as JSON, including the final one that is only stored.
        Log.i("YuJianTrackNet", JSONObject(map).toString())
    }

    /**
     * Prefers the container's frame-count metadata and falls back to counting the samples of the
     * first video track.
     */
    private fun countFrames(videoPath: String): Long {
        val metadata = MediaMetadataRetriever()
        try {
            metadata.setDataSource(videoPath)
            val metadataFrames = metadata.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT,
            )?.toLongOrNull() ?: 0L
            // A zero or missing count falls through to the sample scan.
            if (metadataFrames > 0L) return metadataFrames
        } finally {
            // The retriever is released before the extractor opens the same file.
            metadata.release()
        }

        // Metadata has no frame count: count the samples of the first video track.
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(videoPath)
            // A file with no track whose MIME type starts with video/ throws, which ends the run
            // as a failure.
            val videoTrack = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: error("视频文件中没有视频轨道")
            extractor.selectTrack(videoTrack)
            var count = 0L
            // Cancelling stops the scan early and returns the partial count; analyzeVideo then
            // sees the flag and stops before the native run.
            while (!cancelled && extractor.sampleTime >= 0L) {
                count += 1L
                if (!extractor.advance()) break
            }
            return count
        } finally {
            extractor.release()
        }
    }

    fun cancel() {
        Log.i("YuJianTrackNet", "Cancellation requested")
        // Only sets the flag; countFrames and analyzeVideo check it, and onProgress uses it to
        // label and size the final update.
        cancelled = true
    }

    fun isRunning(): Boolean = busy.get()

    fun isCancelled(): Boolean = cancelled

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    fun start(videoPath: String, pending: MethodChannel.Result) {
        // The atomic compare-and-set lets only one caller claim the run; a concurrent call gets a
        // BUSY error at once.
        if (!busy.compareAndSet(false, true)) {
            pending.error("BUSY", "追球测速正在进行", null)
            return
        }
        // The per-run fields are reset on the caller's thread before the worker starts, so values
        // from a previous run do not mix into the new one.
        cancelled = false
        startedNs = android.os.SystemClock.elapsedRealtimeNanos()
        backgroundNanos = 0L
        decodeNanos = 0L
        colorCopyNanos = 0L
        preprocessNanos = 0L
        modelNanos = 0L
        postprocessNanos = 0L
        // Cleared so a failure merge cannot inherit keys from the previous run; the emit below
        // immediately stores the start map.
        latest = emptyMap()
        emit(
            mapOf(
                "stage" to "加载 TrackNet FP16 模型",
                "running" to true,
                "progress" to 0.0,
            ),
        )
        // The worker thread calls startBenchmarkThread, which always clears busy and answers
        // pending in its finally.
        Thread(
            { startBenchmarkThread(videoPath, this, pending) },
            "TrackNetBenchmark",
        ).start()
    }

    private fun emit(value: Map<String, Any>) {
        // latest is updated at once on the calling thread, while delivery to the sink is posted to
        // the main thread.
        latest = value
        main.post { deliverToSink(this, value) }
    }

    /**
     * Implemented in the loaded yujian_tracknet library; analyzeVideo calls it and blocks until it
     * returns.
     */
    private external fun nativeBenchmark(
        videoPath: String,
        configPath: String,
        expectedFrameCount: Long,
        modelDirectory: String,
    )
}
