/*
 * Runs a court-segmentation calibration pipeline that takes frames from Flutter phone-camera
 * planes, UVC byte buffers or one frame of a video file, and streams rendered results back over an
 * event channel. A single-thread worker executes initialize, frame processing, save and release in
 * submission order, so model, config, latest and the counters are touched on that thread, while
 * enabled, busy and sink are shared with caller and main threads. start must succeed before frames
 * are accepted: it acquires a model lease, copies and SHA-256-checks the model files and builds
 * the NCNN model. Each frame passes through native code that returns an image and JSON, which is
 * annotated, timed, kept as latest and posted to the main thread. stop optionally writes latest
 * atomically to disk and then releases the model, and any frame error disables the pipeline and
 * schedules a release.
 */
package com.fendalin.client

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import android.util.Log
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Arrays
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

// 场地矫正专用管线；独立NCNN分割，不依赖X3D，也不启动录制。
class YuJianCourtCalibration(
    private val context: Context,
    private val onRunningChanged: ((Boolean) -> Unit)? = null,
) : EventChannel.StreamHandler {
    /**
     * The native library is loaded when the companion is initialized, before any external method
     * can be called.
     */
    companion object {
        init { System.loadLibrary("yujian_court") }

        /**
         * Static wrappers forward to the private members; releaseModelTask and disposeModelTask
         * both call releaseModel.
         */
        @JvmStatic fun startInitialize(calibration: YuJianCourtCalibration, arguments: Map<*, *>) = calibration.initialize(arguments)
        @JvmStatic fun submitPhoneTask(calibration: YuJianCourtCalibration, arguments: Map<*, *>) = calibration.submitPhoneTask(arguments)
        @JvmStatic fun releaseModelTask(calibration: YuJianCourtCalibration) = calibration.releaseModel()
        @JvmStatic fun disposeModelTask(calibration: YuJianCourtCalibration) = calibration.releaseModel()
        /**
         * A negative byte formats as its unsigned value, so -1 gives "ff" and 0x0A gives "0a";
         * digests are compared against lowercase hex.
         */
        @JvmStatic fun hexByte(value: Byte) = "%02x".format(value)
        /**
         * Checks enabled at delivery time on the main thread, so a frame posted just before stop
         * or an error is dropped instead of sent.
         */
        @JvmStatic fun deliverResult(calibration: YuJianCourtCalibration, payload: Map<*, *>) {
            if (calibration.enabled) calibration.sink?.success(payload)
        }
        /**
         * No enabled check here, because reportError clears enabled before posting the error.
         */
        @JvmStatic fun deliverError(calibration: YuJianCourtCalibration, error: Throwable) {
            calibration.sink?.error("COURT_FAILED", error.message, null)
        }
        @JvmStatic fun succeedResult(result: MethodChannel.Result, value: Any?) = result.success(value)
        @JvmStatic fun failResult(error: Throwable, result: MethodChannel.Result) = result.error("COURT_FAILED", error.message, null)
    }

    /**
     * One thread serializes model creation, inference and release, so a release queued by
     * reportError runs only after the current task finishes.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * At most one frame is in flight; submitPhone and submitUvc drop frames while this is set, and
     * the task that set it always clears it in a finally block.
     */
    private val busy = AtomicBoolean(false)
    @Volatile
    private var sink: EventChannel.EventSink? = null
    @Volatile
    private var enabled = false
    /**
     * Assigned only in initialize; calling process before a start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var configFile: File
    private var config = JSONObject()
    /**
     * One ARGB color per entry of the config "classes" array, in the same order, passed to
     * nativeProcess.
     */
    private var regionColors = IntArray(0)
    private var cameraInfo = JSONObject()
    /**
     * Last annotated result; stop saves it and then clears it.
     */
    private var latest: JSONObject? = null
    private var count = 0
    /**
     * Zero means no frame has completed yet in this run, which makes delivered_fps 0 for the first
     * frame.
     */
    private var lastCompletedNs = 0L
    /**
     * Written by runModel and read by process after nativeProcess returns, to split
     * inference_bridge_ms into model time and the remainder.
     */
    private var lastNcnnRunMs = 0.0
    private var model: CourtNcnnModel? = null
    /**
     * Held whenever model may exist; initialize refuses to run while either field is set.
     */
    private var modelLease: YuJianModelLease.Lease? = null
    private var provider = "ncnn_initializing"

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) { sink = events }
    override fun onCancel(arguments: Any?) { sink = null }

    /**
     * process treats element 0 as the rendered image bytes and element 1 as UTF-8 JSON holding
     * timing_ms and complete.
     */
    private external fun nativeProcess(
        configPath: String,
        bytes: ByteArray,
        width: Int,
        height: Int,
        rotation: Int,
        mirror: Boolean,
        colors: IntArray,
    ): Array<ByteArray>

    /**
     * checkNotNull throws IllegalStateException if no model is loaded; the output length must
     * equal output_elements from the config.
     */
    @Throws(IOException::class, JSONException::class)
    fun runModel(tensorData: FloatArray): FloatArray {
        val runner = checkNotNull(model)
        val startNs = System.nanoTime()
        val output = runner.run(tensorData)
        // Nanoseconds to milliseconds, e.g. 2_500_000 ns gives 2.5.
        lastNcnnRunMs = (System.nanoTime() - startNs) / 1_000_000.0
        provider = runner.provider
        check(output.size == config.getInt("output_elements")) { "模型输出大小与配置不一致" }
        return output
    }

    private fun initialize(arguments: Map<*, *>): Boolean {
        // A second start without a stop fails here, before any lease is taken.
        check(model == null && modelLease == null) { "场地矫正尚未停止" }
        // Acquired outside the try; if anything below fails, the catch releases both the lease and
        // any model.
        modelLease = YuJianModelLease.INSTANCE.acquire("场地矫正")
        Log.i("YuJianModelLifecycle", "ACQUIRED court calibration")
        return try {
            // Per-run state is reset so counts, fps and the saved result never carry over from a
            // previous run.
            latest = null
            count = 0
            lastCompletedNs = 0L
            // Keys are stringified, so any Map from the channel becomes a JSON object.
            cameraInfo = JSONObject(arguments.entries.associate { (k, v) -> k.toString() to v })
            val modelDir = File(context.filesDir, "court_model").apply { mkdirs() }
            // The config is copied from the assets on every start, overwriting the previous copy.
            context.assets.open("flutter_assets/assets/court_seg_model/config.json").use { input ->
                FileOutputStream(File(modelDir, "config.json")).use { input.copyTo(it) }
            }
            configFile = File(modelDir, "config.json")
            config = JSONObject(configFile.readText())
            val palette = ServeRegionPalette(
                JSONObject(
                    context.assets.open("flutter_assets/assets/yujian_model/serve_region_colors.json")
                        .bufferedReader().use { it.readText() }
                )
            )
            val classes = config.getJSONArray("classes")
            // For example classes ["court", "net_region"] give [palette.argb("court"),
            // 0xFFFF3CB4].
            regionColors = IntArray(classes.length()) { index ->
                classes.getString(index).let { name ->
                    // The net region uses a fixed color; every other class takes its palette color.
                    if (name == "net_region") 0xFFFF3CB4.toInt() else palette.argb(name)
                }
            }
            require(
                config.getString("backend") == "ncnn" &&
                    config.getString("model_file") == "court.bin" &&
                    config.getString("param_file") == "court.param"
            ) { "无效场地ncnn模型配置" }
            // Each model file is copied, read in 1 MiB chunks into a SHA-256 digest and compared
            // with its hash key in the config.
            for ((modelName, configKey) in listOf("court.bin" to "model_sha256", "court.param" to "param_sha256")) {
                val file = File(modelDir, modelName)
                LocalModelManager(context).copyTo("court", modelName, file)
                val digest = MessageDigest.getInstance("SHA-256")
                file.inputStream().use { input ->
                    val buffer = ByteArray(1 shl 20)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                check(digest.digest().joinToString("") { hexByte(it) } == config.getString(configKey)) {
                    "场地模型校验失败: $modelName"
                }
            }
            // This local shadows the field; the field is set from the built model a few lines
            // below.
            val provider = config.optString("provider", "auto")
            require(provider == "auto" || provider == "cpu") { "不支持的场地推理后端" }
            // The last argument is true only for "auto"; "cpu" passes false.
            model = CourtNcnnModel(
                modelDir.absolutePath,
                config.getInt("input_width"),
                config.getInt("input_height"),
                config.getInt("output_elements"),
                config.optInt("threads", 2),
                provider == "auto"
            )
            this.provider = model!!.provider
            // Frames are accepted only once the model is fully built and verified.
            enabled = true
            onRunningChanged?.invoke(true)
            Log.i(
                "YuJianCourt",
                "started model=${config.optString("model_name")} precision=${config.optString("precision")} provider=${this.provider}; calibration only; no recorder, no X3D"
            )
            true
        } catch (error: Throwable) {
            enabled = false
            onRunningChanged?.invoke(false)
            releaseModel()
            throw error
        }
    }

    /**
     * Runs one frame through native code, attaches metadata and timing, stores it as latest and
     * posts the image payload to the main thread.
     */
    private fun process(
        data: ByteArray,
        width: Int,
        height: Int,
        rotation: Int,
        mirror: Boolean,
        packMs: Double = 0.0,
    ) {
        val start = System.nanoTime()
        val outputs = nativeProcess(configFile.absolutePath, data, width, height, rotation, mirror, regionColors)
        val result = JSONObject(String(outputs[1], Charsets.UTF_8))
        // Incremented before annotation, so the first frame of a run has count 1.
        count++
        result.apply {
            put("schema_version", 1)
            put("camera", cameraInfo)
            put("rotation", rotation)
            put("model_sha256", config.getString("model_sha256"))
            // The whole config object is embedded so a saved result records which model produced
            // it.
            put("config", config)
            put("captured_at_ms", System.currentTimeMillis())
            put("coordinate_space", "upright_image_pixels")
        }
        latest = result
        val completed = System.nanoTime()
        // Packing time plus processing time, e.g. packMs 4 and 20_000_000 ns give 0.004 + 0.02 =
        // 0.024 s.
        val seconds = packMs / 1_000.0 + (completed - start) / 1e9
        // For example a previous completion 50 ms earlier gives 1e9 / 5e7 = 20 fps.
        val fps = if (lastCompletedNs == 0L) 0.0 else 1e9 / (completed - lastCompletedNs)
        lastCompletedNs = completed
        val timing = result.getJSONObject("timing_ms")
        // getDouble throws JSONException if any staged key is missing, which the caller's catch
        // routes to reportError.
        val stagedMs = listOf("preprocess_ms", "inference_bridge_ms", "postprocess_ms", "render_ms", "encode_ms")
            .sumOf { timing.getDouble(it) }
        // inference_io_ms is the bridge time minus model time; other_ms is the remainder, e.g.
        // total 24, staged 18 and pack 4 give 2.
        timing.put("ncnn_run_ms", lastNcnnRunMs)
            .put("frame_pack_ms", packMs)
            .put("delivered_fps", fps)
            .put("inference_io_ms", timing.getDouble("inference_bridge_ms") - lastNcnnRunMs)
            .put("other_ms", seconds * 1_000.0 - stagedMs - packMs)
            .put("total_ms", seconds * 1_000.0)
        Log.i(
            "YuJianCourtTiming",
            JSONObject()
                .put("count", count)
                .put("width", width)
                .put("height", height)
                .put("model", config.optString("model_name"))
                .put("provider", provider)
                .put("timing_ms", timing)
                .toString()
        )
        Log.i("YuJianCourt", "inference=$count seconds=$seconds complete=${result.optInt("complete")}")
        val payload = mapOf(
            "image" to outputs[0],
            "count" to count,
            "seconds" to seconds,
            "complete" to (result.optInt("complete") == 1),
        )
        // Posted to the main looper because Flutter event sinks are called on the platform thread.
        main.post {
            deliverResult(this, payload)
        }
    }

    /**
     * The finally block clears model and closes the lease even if model close throws; that
     * exception still propagates.
     */
    private fun releaseModel() {
        try { model?.close() } finally {
            model = null
            if (modelLease != null) Log.i("YuJianModelLifecycle", "CLEANED court calibration")
            modelLease?.close()
            modelLease = null
        }
    }

    /**
     * Disables immediately so new frames are refused, then queues the release behind the current
     * worker task.
     */
    private fun reportError(error: Throwable) {
        enabled = false
        onRunningChanged?.invoke(false)
        worker.execute { releaseModelTask(this) }
        main.post {
            deliverError(this, error)
        }
        Log.e("YuJianCourt", "frame failed", error)
    }

    /**
     * Runs body on the worker and completes result on the main thread with its value, or with
     * COURT_FAILED if it throws.
     */
    private fun execute(result: MethodChannel.Result, body: () -> Any?) {
        worker.execute {
            try {
                val value = body()
                main.post { succeedResult(result, value) }
            } catch (error: Throwable) {
                Log.e("YuJianCourt", "calibration failed", error)
                main.post { failResult(error, result) }
            }
        }
    }

    fun start(arguments: Map<*, *>, result: MethodChannel.Result) = execute(result) { startInitialize(this, arguments) }

    /**
     * enabled is captured before clearing it: false means an earlier error or a stop already ended
     * the run, so saving is refused.
     */
    fun stop(save: Boolean, result: MethodChannel.Result) {
        val frameReady = enabled
        enabled = false
        execute(result) {
            try {
                // Returning null still runs the finally block, so an unsaved stop also releases
                // the model.
                if (!save) {
                    return@execute null
                }
                check(frameReady) { "矫正已中断，保留上次保存结果" }
                val payload = checkNotNull(latest) { "尚无分割结果，保留上次保存结果" }
                check(payload.optInt("complete") == 1) { "未识别完整场地，保留上次保存结果" }
                val directory = File(context.filesDir, "court_calibration").apply { mkdirs() }
                val file = File(directory, "latest.json")
                // Adds the save timestamp to the latest object itself.
                payload.put("saved_at_ms", System.currentTimeMillis())
                // AtomicFile writes to a separate file and replaces latest.json only in
                // finishWrite; failWrite discards it and leaves the previous save intact.
                val store = AtomicFile(file)
                val output = store.startWrite()
                try {
                    output.write(payload.toString(2).toByteArray(Charsets.UTF_8))
                    store.finishWrite(output)
                } catch (error: Throwable) {
                    store.failWrite(output)
                    throw error
                }
                Log.i("YuJianCourt", "saved ${file.absolutePath}")
                // The saved path becomes the method-channel result.
                file.absolutePath
            } finally {
                onRunningChanged?.invoke(false)
                releaseModel()
                latest = null
            }
        }
    }

    /**
     * Replies false immediately when disabled or busy; otherwise busy stays set until
     * submitPhoneTask's finally block.
     */
    fun submitPhone(arguments: Map<*, *>, result: MethodChannel.Result) {
        if (!enabled || !busy.compareAndSet(false, true)) {
            result.success(false)
            return
        }
        execute(result) { submitPhoneTask(this, arguments) }
    }

    /**
     * Packs three YUV 4:2:0 planes into one buffer: width*height luma bytes followed by
     * width*height/2 interleaved chroma bytes.
     */
    private fun submitPhoneTask(arguments: Map<*, *>): Any? {
        // The label makes return@execute leave only this block, so busy is still cleared by the
        // finally block.
        return run execute@{
            try {
                if (!enabled) return@execute false
                val width = (arguments["width"] as Number).toInt()
                val packStart = System.nanoTime()
                val height = (arguments["height"] as Number).toInt()
                @Suppress("UNCHECKED_CAST")
                val planes = arguments["planes"] as List<Map<String, Any>>
                // Even dimensions are needed because chroma planes are half size in both
                // directions.
                require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0 && planes.size == 3)
                val output = ByteArray(width * height * 3 / 2)
                for (index in 0..2) {
                    val plane = planes[index]
                    val bytes = plane["bytes"] as ByteArray
                    val rowStride = (plane["rowStride"] as Number).toInt()
                    val pixelStride = (plane["pixelStride"] as Number).toInt()
                    val planeWidth = if (index == 0) width else width / 2
                    val planeHeight = if (index == 0) height else height / 2
                    // The last sample read must be in range, e.g. width 640, height 480,
                    // pixelStride 1, rowStride 640 needs more than 639 + 479 * 640 = 307199 bytes.
                    require(rowStride > 0 && pixelStride > 0 && bytes.size > (planeWidth - 1) * pixelStride + (planeHeight - 1) * rowStride)
                    for (y in 0 until planeHeight) for (x in 0 until planeWidth) {
                        // Chroma is interleaved V first, then U.
                        val target = if (index == 0) y * width + x else width * height + 2 * (y * planeWidth + x) + (if (index == 1) 1 else 0)
                        output[target] = bytes[x * pixelStride + y * rowStride]
                    }
                }
                // Pack time is passed in milliseconds so process can include it in seconds and
                // frame_pack_ms.
                process(output, width, height, (arguments["rotation"] as Number).toInt(), false, (System.nanoTime() - packStart) / 1e6)
            } catch (error: Throwable) {
                // The error is reported on the event stream and also rethrown so the method call
                // fails.
                reportError(error)
                throw error
            } finally {
                busy.set(false)
            }
            true
        }
    }

    /**
     * Fire-and-forget: the frame is copied on the caller's thread and processed later on the
     * worker, with rotation fixed at 0.
     */
    fun submitUvc(data: ByteArray, width: Int, height: Int, mirror: Boolean, deviceId: String) {
        if (!enabled || !busy.compareAndSet(false, true)) return
        val frame = try { Arrays.copyOf(data, data.size) } catch (error: Throwable) {
            busy.set(false)
            reportError(error)
            return
        }
        worker.execute {
            try {
                // Rechecked on the worker because stop or an error may have cleared enabled after
                // the frame was queued.
                if (enabled) {
                    // The device id goes into the shared cameraInfo, so this and later results
                    // carry it.
                    cameraInfo.put("device", deviceId)
                    process(frame, width, height, 0, mirror, 0.0)
                }
            } catch (error: Throwable) {
                reportError(error)
            } finally {
                busy.set(false)
            }
        }
    }

    fun cameraLost(message: String) { if (enabled) reportError(IllegalStateException(message)) }
    /**
     * The release is queued before shutdown, so it still runs; after shutdown, worker.execute
     * calls are rejected.
     */
    fun dispose() {
        enabled = false
        onRunningChanged?.invoke(false)
        sink = null
        worker.execute { disposeModelTask(this) }
        worker.shutdown()
    }

    @Throws(IOException::class)
    fun segmentVideo(video: File, seconds: Double): JSONObject = try {
        initialize(mapOf("source" to "task_video", "seconds" to seconds))
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(video.absolutePath)
            // Seconds to microseconds, e.g. 2.5 gives 2_500_000.
            val bitmap: Bitmap = FrameExtractor.extractFrame(retriever, (seconds * 1_000_000).toLong())
                ?: throw IllegalStateException("场地采样帧不可读")
            try {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val rgba = ByteArray(pixels.size * 4)
                for (index in pixels.indices) {
                    val pixel = pixels[index]; val target = index * 4
                    // ARGB ints become RGBA bytes with alpha forced to 255, e.g. 0xFF102030 gives
                    // 0x10, 0x20, 0x30, 0xFF.
                    rgba[target] = (pixel shr 16).toByte()
                    rgba[target + 1] = (pixel shr 8).toByte()
                    rgba[target + 2] = pixel.toByte()
                    rgba[target + 3] = 0xff.toByte()
                }
                process(rgba, bitmap.width, bitmap.height, 0, true)
                // process always sets latest before returning, so this returns the annotated
                // result.
                checkNotNull(latest)
            } finally {
                bitmap.recycle()
            }
        } finally {
            retriever.release()
        }
    } finally {
        // This cleanup runs even on failure.
        enabled = false
        onRunningChanged?.invoke(false)
        releaseModel()
        latest = null
        worker.shutdown()
    }
}
