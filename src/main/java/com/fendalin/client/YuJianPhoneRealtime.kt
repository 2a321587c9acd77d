/*
 * Runs a realtime phone analysis session for Flutter: method-channel calls and frames are queued
 * on one worker thread, converted to rotated NV21 buffers and handed to a YuJianRealtimeProcessor,
 * and replies and events go back through the main thread. Frames come either from Dart through
 * submit or, on Android 13 and later, from the CaptureHooks frame listener installed by
 * startSession. startSession must succeed before frames are accepted. finish, reached through stop
 * or dispose, clears the hooks, stops the processor and writes its JSON result to a file whose
 * path is returned.
 */
package com.fendalin.client

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import capture.CaptureHooks
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToLong
import org.json.JSONObject
import shared.CancelCheck

class YuJianPhoneRealtime(
    private val context: Context,
    private val onRunningChanged: ((Boolean) -> Unit)? = null
) : EventChannel.StreamHandler {
    /**
     * One thread runs start, frame processing and finish in submission order, so processor,
     * frameCount, videoId and captureOriginUs are changed only inside its tasks.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * True from the moment a native frame is queued until it has been handled; any frame arriving
     * meanwhile is dropped, so at most one native frame waits on the worker.
     */
    private val nativePending = AtomicBoolean(false)
    private var processor: YuJianRealtimeProcessor? = null
    /**
     * Set by onListen and cleared by onCancel and dispose; while it is null, every send call in
     * the companion does nothing.
     */
    @Volatile private var sink: EventChannel.EventSink? = null
    /**
     * Written when a recorder is created and read on the worker for each native frame.
     */
    @Volatile private var recordingRotation = 0
    /**
     * Reset at each start and used only to space out tracking-status events and log lines.
     */
    private var frameCount = 0
    private var videoId = ""
    /**
     * Capture time in microseconds of the first native frame, or -1 until one arrives; native
     * frame seconds are measured from it, and it is saved in the result JSON.
     */
    private var captureOriginUs = -1L

    /**
     * True from a successful start until finish clears processor.
     */
    val isRunning: Boolean get() = processor != null

    companion object {
        @JvmStatic fun startSession(realtime: YuJianPhoneRealtime, arguments: Map<*, *>) = realtime.startSession(arguments)
        @JvmStatic fun submitFrame(realtime: YuJianPhoneRealtime, arguments: Map<*, *>) = realtime.process(arguments)
        @JvmStatic fun processNativeFrame(realtime: YuJianPhoneRealtime, arguments: Map<*, *>) = realtime.runNativeFrame(arguments)
        @JvmStatic fun sendTrackingStatus(realtime: YuJianPhoneRealtime, status: String) { realtime.sink?.success(mapOf("trackingStatus" to status)) }
        @JvmStatic fun sendErrorEvent(realtime: YuJianPhoneRealtime, message: String) { realtime.sink?.success(mapOf("error" to message)) }
        @JvmStatic fun sendInferenceEvent(realtime: YuJianPhoneRealtime, count: Int, eventName: String?, seconds: Double) {
            realtime.sink?.success(mapOf("count" to count, "event" to eventName, "seconds" to seconds))
        }
        @JvmStatic fun postStatusUpdate(realtime: YuJianPhoneRealtime, message: String): Any = realtime.postStatusUpdate(message)
        @JvmStatic fun notifyInference(realtime: YuJianPhoneRealtime, count: Int, eventName: String?, seconds: Double): Any =
            realtime.notifyInference(count, eventName, seconds)
        @JvmStatic fun replySuccess(result: MethodChannel.Result, value: Any?) = result.success(value)
        @JvmStatic fun reportExecuteFailure(error: Throwable, result: MethodChannel.Result) =
            result.error("PHONE_REALTIME_FAILED", error.message, null)
    }

    fun dispose() {
        CaptureHooks.frameListener = null
        CaptureHooks.recorderFactory = null
        sink = null
        worker.execute {
            try {
                finish()?.let {
                    val detail = org.json.JSONObject(File(it).readText())
                    detail.optJSONObject("liveTrackNet")?.optString("sessionId")?.let { sessionId -> LiveTrackNet.discard(sessionId) }
                }
            } catch (error: Throwable) {
                Log.e("YuJianPhoneRealtime", "销毁时收尾失败", error)
            }
        }
        worker.shutdown()
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun start(arguments: Map<*, *>, result: MethodChannel.Result) = execute(result) { startSession(this, arguments) }

    private fun startSession(arguments: Map<*, *>): Any? = run {
        check(processor == null) { "手机实时分析尚未结束" }
        // Only 0, 15, 30 or 60 is kept; a missing value or any other number, such as 45, becomes
        // 0.
        val motionInterval = (arguments["motionIntervalSeconds"] as? Number)?.toInt()
            ?.takeIf { it in listOf(0, 15, 30, 60) } ?: 0
        val bridge = YuJianRealtimeProcessor(
            context,
            onError = ::postStatusUpdate,
            onInference = ::notifyInference,
            motionIntervalSeconds = motionInterval
        )
        try {
            // This 30.0 matches the factor that process uses to turn seconds into a frame index.
            check(bridge.start(30.0)) { "实时分析启动失败" }
            processor = bridge
            onRunningChanged?.invoke(true)
            videoId = "phone_" + System.currentTimeMillis()
            frameCount = 0
            captureOriginUs = -1L
            // Below Android 13 both hooks are set to null, so frames can only arrive through
            // submit.
            val nativePair = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this::createTimestampRecorder to this::queueNativeFrame
            } else null
            CaptureHooks.recorderFactory = nativePair?.first
            CaptureHooks.frameListener = nativePair?.second
            Log.i("YuJianPhoneRealtime", "started id=$videoId")
        } catch (error: Throwable) {
            // The bridge is closed and the error rethrown, so execute sends PHONE_REALTIME_FAILED
            // instead of true.
            bridge.close()
            throw error
        }
        true
    }

    fun submit(arguments: Map<*, *>, result: MethodChannel.Result) = execute(result) {
        submitFrame(this, arguments)
    }

    private fun queueNativeFrame(arguments: HashMap<Any?, Any?>) {
        // Example: if three frames arrive while one is still being processed, all three are
        // dropped, and the next frame after the flag is cleared is queued.
        if (nativePending.compareAndSet(false, true)) {
            worker.execute { processNativeFrame(this, arguments) }
        }
    }

    private fun runNativeFrame(arguments: Map<*, *>) {
        try {
            // A frame that arrives after finish is ignored, and the finally block still clears the
            // flag.
            if (processor == null) return
            val captureTimeUs = (arguments["captureTimeUs"] as Number).toLong()
            // Example: with an origin of 5_000_000 µs, a frame captured at 5_500_000 µs gets 0.5
            // seconds.
            if (captureOriginUs < 0) captureOriginUs = captureTimeUs
            process(mapOf(
                "width" to arguments["width"],
                "height" to arguments["height"],
                "rotation" to recordingRotation,
                "planes" to (arguments["planes"] as List<*>).map { source ->
                    source as Map<*, *>; mapOf(
                        "bytes" to source["bytes"],
                        "rowStride" to source["bytesPerRow"],
                        "pixelStride" to source["bytesPerPixel"]
                    )
                },
                "captureTimeUs" to captureTimeUs,
                "seconds" to (captureTimeUs - captureOriginUs) / 1_000_000.0
            ))
        } catch (error: Throwable) {
            // Failures are logged and swallowed so the recorder keeps running without a reply to
            // anyone.
            Log.e("YuJianPhoneRealtime", "原生分析帧失败，录像继续", error)
        } finally {
            nativePending.set(false)
        }
    }

    /**
     * Throws if no session is active; otherwise it validates the frame, builds the buffer and
     * returns whether the processor accepted it.
     */
    private fun process(arguments: Map<*, *>): Boolean {
        val bridge = processor ?: error("实时分析未启动")
        val width = (arguments["width"] as Number).toInt()
        val height = (arguments["height"] as Number).toInt()
        val rotation = (arguments["rotation"] as Number).toInt()
        val seconds = (arguments["seconds"] as Number).toDouble()
        val planes = arguments["planes"] as List<*>
        // Even dimensions are required because the chroma planes are read at half the width and
        // half the height.
        require(width > 0 && height > 0 && width % 2 == 0 && height % 2 == 0)
        require(rotation in setOf(0, 90, 180, 270) && planes.size == 3)
        val rotated = rotation % 180 != 0
        // Example: a 640x480 frame at 90 degrees gives a 480x640 output and a buffer of
        // 480*640*3/2 = 460800 bytes.
        val outputWidth = if (rotated) height else width
        val outputHeight = if (rotated) width else height
        val yuv = ByteArray(outputWidth * outputHeight * 3 / 2)
        // Copy the Y, U and V planes into one NV21 buffer, rotating each sample; chroma goes interleaved as VU after the Y plane.
        planes.forEachIndexed { index, rawPlane ->
            val plane = rawPlane as Map<*, *>
            val bytes = plane["bytes"] as ByteArray
            val row = (plane["rowStride"] as Number).toInt()
            val pixelStride = (plane["pixelStride"] as Number).toInt()
            val sourceWidth = if (index == 0) width else width / 2
            val sourceHeight = if (index == 0) height else height / 2
            // A plane turned by 90 or 270 degrees is as wide as its source is tall.
            val destinationStride = if (rotated) sourceHeight else sourceWidth
            // The last sample, at (sourceHeight-1)*row + (sourceWidth-1)*pixelStride, must fall
            // inside the array.
            require(row > 0 && pixelStride > 0 && bytes.size > ((sourceHeight - 1) * row + (sourceWidth - 1) * pixelStride))
            for (sourceY in 0 until sourceHeight) for (sourceX in 0 until sourceWidth) {
                val (targetX, targetY) = when (rotation) {
                    // Example: for a 640x480 Y plane, source (0,0) lands at (479,0) in the
                    // 480-wide output.
                    90 -> sourceHeight - 1 - sourceY to sourceX
                    180 -> sourceWidth - 1 - sourceX to sourceHeight - 1 - sourceY
                    270 -> sourceY to sourceWidth - 1 - sourceX
                    else -> sourceX to sourceY
                }
                // For a 480x640 output the chroma area starts at 307200; plane 2 fills even
                // offsets from there and plane 1 fills odd offsets, and each chroma row is
                // 2*destinationStride bytes.
                val destinationPlaneOffset = if (index == 0) 0 else outputWidth * outputHeight +
                    if (index == 1) 1 else 0
                val destination = destinationPlaneOffset + (targetY * destinationStride + targetX) *
                    if (index == 0) 1 else 2
                yuv[destination] = bytes[sourceY * row + sourceX * pixelStride]
            }
        }
        // Example: 0.5 seconds gives frame index 15; frames from Dart without captureTimeUs pass
        // -1.
        val accepted = bridge.submitNv21(
            yuv,
            outputWidth,
            outputHeight,
            (seconds * 30).roundToLong(),
            seconds,
            (arguments["captureTimeUs"] as? Number)?.toLong() ?: -1L
        )
        frameCount += 1
        if (frameCount == 1 || frameCount % 30 == 0) {
            // The status is read on the worker, but the sink is called only from the main thread.
            bridge.trackingStatus().let { status -> main.post { sendTrackingStatus(this, status) } }
        }
        if (frameCount == 1 || frameCount % 120 == 0) {
            Log.i("YuJianPhoneRealtime", "frame=$frameCount time=$seconds size=${outputWidth}x$outputHeight rotation=$rotation accepted=$accepted")
        }
        return accepted
    }

    /**
     * The reply is the result file path, or null if there was no session or the processor returned
     * no result.
     */
    fun stop(result: MethodChannel.Result, discard: Boolean = false) {
        execute(result) {
            finish()?.also { path ->
                if (discard) {
                    // When discard is set, the saved result is read back so its liveTrackNet
                    // session id can be passed to LiveTrackNet.discard.
                    val detail = org.json.JSONObject(File(path).readText())
                    detail.optJSONObject("liveTrackNet")?.optString("sessionId")?.let { sessionId -> LiveTrackNet.discard(sessionId) }
                }
            }
        }
    }

    private fun finish(): String? {
        // Hooks and recording size are cleared even when no session is running.
        CaptureHooks.frameListener = null
        CaptureHooks.recorderFactory = null
        CancelCheck.recordingWidth = 0; CancelCheck.recordingHeight = 0
        val bridge = processor ?: run { onRunningChanged?.invoke(false); return null }
        return try {
            // Returning here still runs the finally block, so processor is cleared and listeners
            // are told it stopped.
            val result = bridge.stop(videoId) ?: return null
            val detail = JSONObject(result).put("captureOriginUs", captureOriginUs).toString()
            // The file is written to filesDir/realtime/<videoId>.json, and the directory is
            // created if needed.
            File(context.filesDir, "realtime").apply { mkdirs() }.resolve("$videoId.json")
                .also { it.writeText(detail) }.absolutePath
                .also { Log.i("YuJianPhoneRealtime", "finished result=$it") }
        } finally {
            processor = null
            onRunningChanged?.invoke(false)
        }
    }

    private fun createTimestampRecorder(
        path: String?,
        width: Int,
        height: Int,
        bitRate: Int,
        frameRate: Int,
        rotation: Int
    ): MediaRecorder {
        // Native frames take their rotation from the active recorder, and
        // getActivePhoneRecordingResolution its size.
        recordingRotation = rotation
        CancelCheck.recordingWidth = width; CancelCheck.recordingHeight = height
        // path!! throws if the hook passes a null path.
        return TimestampVideoRecorder(path!!, width, height, frameRate, bitRate, rotation)
    }

    private fun postStatusUpdate(message: String) {
        // Processor errors reach Dart as {"error": message} events.
        main.post { sendErrorEvent(this, message) }
    }

    private fun notifyInference(count: Int, eventName: String?, seconds: Double) = Unit.also {
        // Only the first inference and every tenth are logged, but every inference is sent to
        // Dart.
        if (count == 1 || count % 10 == 0) {
            Log.i("YuJianPhoneRealtime", "inference=$count seconds=$seconds event=${eventName ?: "-"}")
        }
        main.post { sendInferenceEvent(this, count, eventName, seconds) }
    }

    /**
     * The action runs on the worker, and its result or any Throwable is answered on the main
     * thread, so each call gets one reply.
     */
    private fun execute(result: MethodChannel.Result, action: () -> Any?) = worker.execute {
        try {
            val value = action()
            main.post { replySuccess(result, value) }
        } catch (error: Throwable) {
            Log.e("YuJianPhoneRealtime", "实时分析异常", error)
            main.post { reportExecuteFailure(error, result) }
        }
    }
}
