/*
 * Runs live rally analysis on camera frames: a native engine takes NV21 or RGBA frames, calls back
 * here to run the ONNX model on batched clips, and reports per-frame progress, errors and labelled
 * events. The class owns the ONNX session, a model lease, an optional camera-motion recorder and
 * an optional live tracker, and all of them are built in start and torn down in releaseModel.
 * Start, stop and close serialize on lifecycleLock, while inference and session closing serialize
 * on the object's own monitor. Frames are accepted only between a successful start and the next
 * stop or close, and stop merges native, tracking and motion results into one JSON string.
 */
package com.fendalin.client

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.util.Log
import f.CalledByNative
import java.io.File
import java.nio.FloatBuffer
import java.util.Collections
import logs.AacLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * A motionIntervalSeconds of 0 or below, which is the stored default, leaves camera-motion
 * recording off.
 */
class YuJianRealtimeProcessor(
    private val context: Context,
    private val onEvent: ((String) -> Unit)? = null,
    private val onInference: ((Int, String?, Double) -> Unit)? = null,
    private val onError: ((String) -> Unit)? = null,
    private val motionIntervalSeconds: Int = context
        .getSharedPreferences("yu_jian_settings", Context.MODE_PRIVATE)
        .getInt("liveMotionIntervalSeconds", 0),
) {
    companion object {
        private const val TAG = "YuJianRealtime"
    }

    private val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    private var session: OrtSession? = null
    private var modelLease: YuJianModelLease.Lease? = null
    private var config = JSONObject()
    private var motion: CameraMotionRecorder? = null
    private var liveTrack: LiveTrackNet? = null
    private var trackingError: String? = null
    private var inferenceRuns = 0L
    /**
     * Volatile because runModel writes it under the object monitor while onRealtimeInference reads
     * it without that lock.
     */
    @Volatile private var lastInferenceSec = 0.0
    private var previousInferenceStart = 0L
    private val lifecycleLock = Any()
    @Volatile
    private var started = false

    /**
     * Copies an asset from under the flutter_assets prefix into the cache directory, keeping only
     * the last path segment as its name and overwriting any earlier copy.
     */
    private fun copyAsset(path: String): File {
        val output = File(context.cacheDir, path.substringAfterLast('/'))
        context.assets.open("flutter_assets/$path").use { input ->
            output.outputStream().use { input.copyTo(it) }
        }
        return output
    }

    /**
     * Turns a model output into one FloatArray per batch item: a FloatArray becomes a batch of
     * one, and rows that are themselves arrays give only their first inner row, so an output of
     * shape [2][3][4] yields two rows of 4 floats.
     */
    private fun extractBatchFloatArrays(value: Any): Array<FloatArray>? {
        return when (value) {
            is Array<*> -> value.map { row ->
                when (row) {
                    is FloatArray -> row
                    is Array<*> -> extractBatchFloatArrays(row)!!.first()
                    else -> return null.also {
                        AacLogger.warn("unsupported output row type")
                    }
                }
            }.toTypedArray()
            is FloatArray -> arrayOf(value)
            else -> {
                AacLogger.warn("unsupported output type")
                null
            }
        }
    }

    @CalledByNative
    fun onRealtimeError(message: String) {
        Log.e(TAG, "实时推理工作线程已停止: $message")
        onError?.invoke(message)
    }

    @CalledByNative
    fun onRealtimeFrame(frameIndex: Long, timestampMicros: Long, mediaTimeSec: Double) {
        motion?.observe(frameIndex, mediaTimeSec)
        liveTrack?.submit(timestampMicros, frameIndex, mediaTimeSec)
    }

    /**
     * Maps the raw position codes to display labels and passes unknown labels through unchanged; a
     * null label still reaches onInference but raises no event.
     */
    fun onRealtimeInference(inferenceCount: Int, rawLabel: String?) {
        val label = when (rawLabel) {
            "top_lef" -> "左上发球"
            "top_rig" -> "右上发球"
            "bot_lef" -> "左下发球"
            "bot_rig" -> "右下发球"
            "rally_end" -> "回合结束"
            else -> rawLabel
        }
        onInference?.invoke(inferenceCount, label, lastInferenceSec)
        if (label != null) onEvent?.invoke(label)
    }

    /**
     * Holding the object monitor keeps releaseModel from closing the session while a run is using
     * it.
     */
    @Synchronized
    fun runModel(nchw: FloatArray, batchSize: Int): FloatArray {
        val callerThreadStartedNs = System.nanoTime()
        try {
        val active = checkNotNull(session) { "实时 ONNX session 未启动" }
        val input = config.getJSONObject("input")
        val shape = input.getJSONArray("shape")
        // The tensor is [batch, channels, frames, height, width], with each dimension taken from
        // its named config key or else from positions 1 to 4 of the configured shape; nchw must
        // hold exactly that many floats.
        val tensorShape = longArrayOf(
            batchSize.toLong(),
            input.optInt("channels", shape.getInt(1)).toLong(),
            input.optInt("frames", shape.getInt(2)).toLong(),
            input.optInt("height", shape.getInt(3)).toLong(),
            input.optInt("width", shape.getInt(4)).toLong(),
        )
        val inputName = config.getJSONObject("model").optString("input_name", "input")
        OnnxTensor.createTensor(environment, FloatBuffer.wrap(nchw), tensorShape).use { tensor ->
            active.run(Collections.singletonMap(inputName, tensor)).use { result ->
                val segments = extractBatchFloatArrays(result[0].value)!!
                val frames = extractBatchFloatArrays(result[1].value)!!
                require(segments.size == batchSize && frames.size == batchSize)
                // With batch 2, 3 segment floats and 5 frame floats per item, the result holds 16
                // floats: item 0 at offsets 0 and 3, item 1 at offsets 8 and 11.
                val output = FloatArray(
                    segments.sumOf { it.size } + frames.sumOf { it.size },
                )
                // Per batch item: its segment output followed by its frame output.
                var offset = 0
                repeat(batchSize) { index ->
                    segments[index].copyInto(output, offset)
                    offset += segments[index].size
                    frames[index].copyInto(output, offset)
                    offset += frames[index].size
                }
                return output
            }
        }
    } finally {
        // Timing runs in finally, so a failed run still updates lastInferenceSec and the run
        // count.
        val finished = System.nanoTime()
        lastInferenceSec = (finished - callerThreadStartedNs) / 1_000_000_000.0
        inferenceRuns += 1
        // Logs only every tenth run; startGapSec is the time between the starts of consecutive
        // calls.
        if (inferenceRuns % 10L == 0L) {
            Log.i(
                TAG,
                "run=$inferenceRuns batch=$batchSize costSec=$lastInferenceSec " +
                    "startGapSec=${(callerThreadStartedNs - previousInferenceStart) / 1_000_000_000.0}",
            )
        }
        previousInferenceStart = callerThreadStartedNs
    }
}

    fun trackingStatus(): String = liveTrack?.status().orEmpty()

    /**
     * Returns true at once if already started; otherwise takes the model lease and builds all
     * resources, and any exception stops the native side, releases everything and is rethrown.
     */
    fun start(fps: Double): Boolean = synchronized(lifecycleLock) {
        if (started) return true
        modelLease = YuJianModelLease.INSTANCE.acquire("回合实时分析")
        Log.i("YuJianModelLifecycle", "ACQUIRED rally realtime")
        try {
            val directories = LocalModelManager(context)
            val model = directories.file("rally", "best.onnx")
            check(model.isFile) { "本地回合模型尚未初始化" }
            val configFile = copyAsset("assets/yujian_model/config.json")
            config = JSONObject(configFile.readText())
            val input = config.getJSONObject("input")
            val shape = input.getJSONArray("shape")
            val channels = input.optInt("channels", shape.getInt(1))
            val frames = input.optInt("frames", shape.getInt(2))
            val height = input.optInt("height", shape.getInt(3))
            val width = input.optInt("width", shape.getInt(4))
            session = OrtSession.SessionOptions().use { options ->
                options.setOptimizationLevel(
                    OrtSession.SessionOptions.OptLevel.ALL_OPT,
                )
                // One thread fewer than the core count, kept between 1 and 2: 8 cores give 2, 2
                // cores give 1, and 1 core also gives 1.
                options.setIntraOpNumThreads(
                    (Runtime.getRuntime().availableProcessors() - 1)
                        .coerceIn(1, 2),
                )
                options.setInterOpNumThreads(1)
                // If the XNNPACK provider cannot be added, the session is still built on the plain
                // CPU backend.
                try {
                    options.addXnnpack(
                        Collections.singletonMap("intra_op_num_threads", "2"),
                    )
                    Log.i(TAG, "实时模型后端: XNNPACK/CPU")
                } catch (error: Throwable) {
                    Log.w(TAG, "实时 XNNPACK 不可用，使用 ORT CPU: ${error.message}")
                }
                environment.createSession(model.absolutePath, options)
            }
            if (motionIntervalSeconds > 0) {
                motion = CameraMotionRecorder(motionIntervalSeconds)
            }
            // Live tracking is optional: a failure is reported with the result and recording goes on.
            liveTrack = try { LiveTrackNet(context, fps.toInt(), true) } catch (error: Throwable) {
                trackingError = error.message ?: error.toString(); null
            }
            // The native engine gets this object for its callbacks, so session, motion and
            // liveTrack must already be set before this call.
            started = YuJianRealtimeNative.nativeStart(
                this,
                configFile.absolutePath,
                fps,
            )
            // close releases the model here without a native stop, because started is already
            // false.
            if (!started) close()
            Log.i(
                TAG,
                "实时 C++ 分析启动=$started " +
                    "input=${channels}x${frames}x${height}x${width}",
            )
            started
        } catch (error: Throwable) {
            try {
                YuJianRealtimeNative.nativeStop("startup_failed")
            } finally {
                releaseModel()
            }
            throw error
        }
    }

    fun submitRgba(
        frame: ByteArray,
        width: Int,
        height: Int,
        frameIndex: Long,
        seconds: Double,
    ): Boolean = started && YuJianRealtimeNative.nativeSubmitRgba(
        frame,
        width,
        height,
        frameIndex,
        seconds,
        -1L,
    )

    fun submitNv21(
        frame: ByteArray,
        width: Int,
        height: Int,
        frameIndex: Long,
        seconds: Double,
        captureTimeUs: Long = -1L,
    ): Boolean = started && YuJianRealtimeNative.nativeSubmitNv21(
        frame,
        width,
        height,
        frameIndex,
        seconds,
        captureTimeUs,
    )

    /**
     * Returns null when not started, after freeing any leftovers; otherwise it clears started
     * first so new frame submissions are refused, and it releases the model even if building the
     * result throws.
     */
    fun stop(reason: String): String? = synchronized(lifecycleLock) {
        if (!started) {
            releaseModel()
            return null
        }
        started = false
        return try {
            // A null native result is replaced by an empty rally list before the other fields are
            // added.
            YuJianRealtimeNative.nativeStop(reason)
                .let { JSONObject(it ?: """{"rallies":[]}""") }
                .put("trackingEnabled", liveTrack != null)
                // Paused sessions wait in LiveTrackNet's registry for the finalizer, so the processor lets go of them.
                .put("liveTrackNet", liveTrack?.pause()?.also { liveTrack = null })
                .put("trackingError", trackingError)
                .put(
                    "cameraMotion",
                    motion?.result() ?:
                    JSONObject().put("enabled", false).put("intervalSeconds", 0)
                        .put("checks", 0).put("events", JSONArray()),
                )
                .toString()
        } finally {
            releaseModel()
        }
    }

    fun close() {
        synchronized(lifecycleLock) {
            val wasStarted = started
            started = false
            try {
                // The native side is stopped only if a session was running, but the model and
                // helpers are released in either case.
                if (wasStarted) YuJianRealtimeNative.nativeStop("disposed")
            } finally {
                releaseModel()
            }
        }
    }

    /**
     * Also serves as cleanup after a failed start, so each resource is checked for null before it
     * is closed.
     */
    private fun releaseModel() {
        started = false
        motion?.close()
        motion = null
        liveTrack?.close()
        liveTrack = null
        synchronized(this) {
            session?.close()
        }
        session = null
        if (modelLease != null) {
            Log.i("YuJianModelLifecycle", "CLEANED rally realtime")
        }
        modelLease?.close()
        modelLease = null
    }
}
