/*
 * Shows a USB video-class camera inside a Flutter platform view with a status overlay and, unless
 * previewOnly is set, records it with phone-microphone audio while feeding each frame to a
 * realtime processor. Construction posts start, which registers the USB monitor and asks
 * permission for the first video-class device; onConnectDev builds the camera, attaches a frame
 * listener and sends message 1 to a new handler thread, and the opened state in onCameraState
 * checks the resolution and sends message 4 to begin recording. finishRecording calls
 * stopRecording, which sends message 5, then waits on two futures: recordingCompleted, settled by
 * the mux thread after onComplete, and analysisCompleted, settled by the thread that stops the
 * processor. In preview-only mode frames go to calibration instead and neither future is awaited.
 * Volatile flags carry state between the camera, worker and UI threads, and stopRequested only
 * ever goes from false to true.
 */
package com.fendalin.client

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.hardware.usb.UsbDevice
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.uvc.UVCCamera

import io.flutter.plugin.platform.PlatformView

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * previewWidth and previewHeight are both the size asked of the camera and the exact size that
 * must appear in its supported list. previewOnly sends frames to calibration and skips recording,
 * realtime analysis and the onRecordingWorkChanged calls. That callback gets true at construction
 * and false in dispose.
 */
class YuJianUvcCameraView(
    private val context: Context,
    private val previewWidth: Int,
    private val previewHeight: Int,
    private val previewOnly: Boolean = false,
    private val calibration: YuJianCourtCalibration? = null,
    private val onRecordingWorkChanged: ((Boolean) -> Unit)? = null,
) : PlatformView, l8.d_2, l8.b_2 {

    companion object {
        private const val TAG = "YuJianUvc"

        // Static entry points for the Java task classes (ViewRunnable, RealtimeRunnable,
        // TripleFunction, MainActivityRunnable, ResolveInvoker, ViewTextRunnable); the view's own
        // lambdas call the same functions.
        @JvmStatic
        fun startPreview(view: YuJianUvcCameraView) = view.start()

        @JvmStatic
        fun applyStatus(view: YuJianUvcCameraView, text: String) {
            // Writes the TextView directly, so it must run on root's message queue; setStatus
            // posts it there.
            view.statusView.text = text
        }

        @JvmStatic
        fun describeDevice(view: YuJianUvcCameraView, device: UsbDevice): String = view.debugName(device)

        @JvmStatic
        fun recoverCamera(view: YuJianUvcCameraView) = view.recoverCamera()

        /** The processor's inference callback; returns Unit as the Function3 it stands for. */
        @JvmStatic
        fun postRealtimeEvent(
            view: YuJianUvcCameraView,
            index: Int,
            inferenceSec: Double,
            label: String?,
        ): Unit? {
            // Posting keeps realtimeEvents, a plain ArrayDeque, and the TextView touched only from
            // root's queue, whatever thread the inference callback comes from.
            view.root.post { view.appendRealtimeEvent(index, inferenceSec, label) }
            return Unit
        }

        @JvmStatic
        fun appendRealtimeEvent(view: YuJianUvcCameraView, index: Int, inferenceSec: Double, label: String?) =
            view.appendRealtimeEvent(index, inferenceSec, label)

        /**
         * Runs on the YuJianRealtimeStart thread, so a slow or throwing processor.start never
         * holds up the camera callbacks.
         */
        @JvmStatic
        fun startRealtimeProcessorTask(
            processor: YuJianRealtimeProcessor,
            view: YuJianUvcCameraView,
        ): Unit = with(view) {
            try {
                val started = processor.start(30.0)
                if (!started) {
                    // Clearing the field here is what later makes stopRealtimeProcessorTask throw
                    // its not-started error, so analysisCompleted fails while the video is still
                    // kept.
                    realtimeProcessor = null
                    root.post { showRealtimeStartFailure(view) }
                    Log.w("YuJianUvc", "实时 C++ 分析启动失败")
                }
            } catch (error: Throwable) {
                realtimeProcessor = null
                root.post { showRealtimeStartError(view) }
                Log.e("YuJianUvc", "实时 C++ 分析启动异常", error)
            }
        }

        @JvmStatic
        fun showRealtimeStartFailure(view: YuJianUvcCameraView) {
            view.realtimeEventView.text = "实时分析启动失败"
        }

        @JvmStatic
        fun showRealtimeStartError(view: YuJianUvcCameraView) {
            view.realtimeEventView.text = "实时分析启动异常，请重试"
        }

        /**
         * Runs on the YuJianUvcMux thread after onComplete. Callers receive the path of the muxed
         * file, not the camera's video path.
         */
        @JvmStatic
        fun finishMux(view: YuJianUvcCameraView, outputPath: String): Unit = with(view) {
            val videoFile = File(outputPath)
            val audioFile = audioRecordingFile
            val targetFile = finalRecordingFile
            try {
                // With no audio file or no target, the recording fails instead of handing back
                // video without sound.
                if (audioFile == null || !audioFile.isFile ||
                    targetFile == null
                ) {
                    throw IllegalStateException(
                        "手机麦克风音轨不存在，未返回无声录像",
                    )
                }
                val muxed = YuJianUvcAudioRecorder.mux(
                    videoFile,
                    audioFile,
                    targetFile,
                )
                // complete is a no-op when the future is already settled, for example by a
                // microphone failure in onBegin or a fatal resolution error, so the first outcome
                // wins.
                recordingCompleted.complete(muxed.absolutePath)
                setStatus("录像已完成，正在整理分析结果")
            } catch (error: Throwable) {
                Log.e(
                    "YuJianUvc",
                    "mux phone microphone audio failed; " +
                        "video-only file is not returned",
                    error,
                )
                recordingCompleted.completeExceptionally(error)
                setStatus("音频合并失败，未保存无声录像")
            }
        }

        @JvmStatic
        fun showRealtimeStopping(view: YuJianUvcCameraView) {
            view.realtimeEventView.text = "实时分析收尾中..."
        }

        @JvmStatic
        fun stopRealtimeProcessorTask(view: YuJianUvcCameraView): Unit = with(view) {
            try {
                // Joining the start thread first means the processor is never stopped while start
                // is still running, and realtimeProcessor already shows whether start succeeded.
                realtimeStartThread?.join()
                val processor = realtimeProcessor
                    ?: throw IllegalStateException("实时分析未成功启动，录像仍保留")
                realtimeProcessor = null
                val result = processor.stop("uvc_${System.currentTimeMillis()}")
                    ?: throw IllegalStateException("实时分析未返回结果")
                // After dispose without finishRecording, or once the analysis has already failed,
                // nothing will read this result, so the live session named at
                // liveTrackNet.sessionId in the result JSON is discarded.
                if (!analysisCompleted.complete(result) || disposed && !finishRequested) {
                    val sessionId = JSONObject(result)
                        .optJSONObject("liveTrackNet")
                        ?.optString("sessionId")
                    if (sessionId != null) LiveTrackNet.discard(sessionId)
                }
                // Reached only on success; on failure the panel keeps its closing-down text.
                root.post { showRealtimeEvents(view) }
                Log.i("YuJianUvc", "实时 C++ 分析完成 result=$result")
            } catch (error: Throwable) {
                analysisCompleted.completeExceptionally(error)
                Log.e("YuJianUvc", "实时 C++ 分析停止异常", error)
            }
        }

        @JvmStatic
        fun showRealtimeEvents(view: YuJianUvcCameraView): Unit = with(view) {
            // Shows at most five lines, because appendRealtimeEvent trims the deque to five.
            realtimeEventView.text = if (realtimeEvents.isEmpty()) "实时分析完成，无事件" else realtimeEvents.joinToString("\n")
        }

        /**
         * Runs on the YuJianUvcFinalize thread, and the callback is invoked on that thread, not
         * the UI thread. The two waits are sequential, so the worst case is 90 s plus 90 s.
         */
        @JvmStatic
        fun finishRecordingTask(
            view: YuJianUvcCameraView,
            callback: (String?, String?, Throwable?) -> Unit,
        ): Unit = with(view) {
            try {
                // If the recording fails or times out, the analysis is never awaited and control
                // goes straight to the catch.
                val outputPath = recordingCompleted[90, TimeUnit.SECONDS]
                val analysis = analysisCompleted[90, TimeUnit.SECONDS]
                // The analysis is saved next to the video, for example
                // YuJian_UVC_<stamp>.mp4.analysis.json.
                File("$outputPath.analysis.json").writeText(analysis)
                callback(outputPath, analysis, null)
            } catch (error: Throwable) {
                Log.e("YuJianUvc", "等待录制和分析完成失败", error)
                // Nothing finalises this analysis, so its paused live tracking session is discarded.
                analysisCompleted.thenAccept { analysis ->
                    JSONObject(analysis).optJSONObject("liveTrackNet")?.optString("sessionId")?.let(LiveTrackNet::discard)
                }
                callback(null, null, error)
            }
        }
    }

    /**
     * Three paths that share one timestamp. videoBase has no extension and is the path handed to
     * the camera; output is the target of the mux.
     */
    data class RecordingFiles(
        val videoBase: File,
        val audio: File,
        val output: File,
    )

    /**
     * Returned by getView, and also used for post and postDelayed, so status text, events and
     * recovery checks run on its queue.
     */
    private val root = FrameLayout(context)
    private val cameraView = y8.a_2(context, null, 0).apply {
        a = -1.0
    }
    private val statusView = TextView(context)

    private val realtimeEventView = TextView(context)
    /**
     * Holds at most the last five inference lines.
     */
    private val realtimeEvents = ArrayDeque<String>()

    private var client: k8.e_2? = null
    private var camera: k8.d_2? = null
    /**
     * activeDeviceName is the device the current camera was built for. pendingDeviceName is set by
     * request and cleared on connect, cancel, detach, disconnect or recovery. Together they
     * suppress duplicate permission requests and connects.
     */
    private var activeDeviceName: String? = null
    private var pendingDeviceName: String? = null
    /**
     * Counts rebuilds since the camera last opened and is reset to 0 by the opened state.
     * recoverCamera allows at most two.
     */
    private var recoveryAttempts = 0
    private var disposed = false
    private var recordingPath: String? = null
    private val audioRecorder = YuJianUvcAudioRecorder(
        context.applicationContext,
    )
    private var audioRecordingFile: File? = null
    private var finalRecordingFile: File? = null
    /**
     * Each future is settled once by whichever thread gets there first; later complete calls are
     * ignored.
     */
    private val recordingCompleted = CompletableFuture<String>()
    private val analysisCompleted = CompletableFuture<String>()
    /**
     * Blocks a second finishRecording, and tells stopRealtimeProcessorTask whether anyone will
     * read the analysis.
     */
    @Volatile private var finishRequested = false

    /**
     * Set in onBegin and cleared in onComplete or onError. Frames are submitted only while it is
     * true.
     */
    @Volatile private var isRecording = false

    /**
     * Set by stopRecording or a fatal resolution error and never cleared. After that, start,
     * recoverCamera, startRecording, startRealtimeProcessor and frame submission all refuse to
     * run.
     */
    @Volatile private var stopRequested = false

    /**
     * Volatile because the start thread may clear it while the frame listener reads it.
     */
    @Volatile private var realtimeProcessor: YuJianRealtimeProcessor? = null
    private var realtimeStartThread: Thread? = null
    /**
     * realtimeFrameIndex and realtimeStartedAtNanos are reset both when the processor is created
     * and again in onBegin, so indices and timestamps count from the start of recording.
     */
    private var realtimeFrameIndex = 0L
    private var realtimeStartedAtNanos = 0L
    private var realtimeEventCount = 0
    /**
     * Once set, isRecordingMode returns false and actualResolution reports the message under
     * error.
     */
    @Volatile private var fatalError: String? = null

    /**
     * Both stay 0 until the first frame with a positive size arrives.
     */
    @Volatile private var actualFrameWidth = 0
    @Volatile private var actualFrameHeight = 0

    init {
        // Signals recording work before anything else can fail; dispose sends the matching false.
        if (!previewOnly) onRecordingWorkChanged?.invoke(true)
        root.setBackgroundColor(Color.BLACK)
        root.addView(
            cameraView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            ),
        )
        statusView.setTextColor(Color.WHITE)
        // ARGB value for partly transparent black, so the preview shows through behind the text.
        statusView.setBackgroundColor(0x66000000)
        statusView.textSize = 12f
        statusView.setPadding(12, 8, 12, 8)
        root.addView(
            statusView,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START,
            ),
        )
        setStatus("UVC 初始化中 ${previewWidth}x$previewHeight")

        realtimeEventView.setTextColor(Color.WHITE)
        // 0x99000000 is too large for an Int literal, so Kotlin types it as Long and it has to be
        // converted.
        realtimeEventView.setBackgroundColor(0x99000000.toInt())
        realtimeEventView.textSize = 13f
        realtimeEventView.typeface = android.graphics.Typeface.MONOSPACE
        realtimeEventView.setPadding(12, 8, 12, 8)
        realtimeEventView.maxLines = 5
        realtimeEventView.text = "未实时分析"
        if (previewOnly) realtimeEventView.visibility = View.GONE
        // The width is 300 dp converted to pixels; at density 2.0 that is 600 px.
        val eventLayout = FrameLayout.LayoutParams(
            (300 * context.resources.displayMetrics.density).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.START,
        )
        eventLayout.setMargins(12, 0, 0, 12)
        root.addView(realtimeEventView, eventLayout)
        // Posted so that start runs after the constructor has finished.
        root.post { startPreview(this) }
    }

    override fun getView(): View = root

    /**
     * The camera sends MJPEG with no audio source; the sound track comes from the phone microphone
     * through audioRecorder.
     */
    private fun cameraRequest(): CameraRequest {
        val request = CameraRequest()
        request.setPreviewWidth(previewWidth)
        request.setPreviewHeight(previewHeight)
        request.setRenderMode(n8.d_2.NORMAL)
        request.setDefaultRotateType(u8.a_2.ANGLE_0)
        request.setAudioSource(n8.a_2.NONE)
        request.setPreviewFormat(n8.c_2.FORMAT_MJPEG)
        request.setAspectRatioShow(true)
        return request
    }

    private fun debugName(device: UsbDevice): String {
        // productName can be null, so the system device name is used instead.
        val name = device.productName ?: device.deviceName
        return "$name vid=${device.vendorId} pid=${device.productId} if=${device.interfaceCount}"
    }

    /**
     * Class 14 is the USB video class. Composite devices often declare it only on an interface, so
     * every interface is checked after the device class.
     */
    private fun isUvcCamera(device: UsbDevice): Boolean {
        if (device.deviceClass == 14) return true
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == 14) return true
        }
        return false
    }

    /**
     * All three files go in a subfolder of the app's external Movies directory, named with a
     * timestamp down to the second.
     */
    private fun makeRecordingFiles(): RecordingFiles {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "羽剪")
        if (!dir.exists()) dir.mkdirs()
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        return RecordingFiles(
            videoBase = File(dir, "YuJian_UVC_${stamp}_video"),
            audio = File(dir, "YuJian_UVC_${stamp}_audio.m4a"),
            output = File(dir, "YuJian_UVC_$stamp.mp4"),
        )
    }

    /**
     * Logs at once and posts the text update, so the mux and processor threads can call it.
     */
    private fun setStatus(message: String) {
        Log.i("YuJianUvc", message)
        root.post { applyStatus(this, message) }
    }

    /**
     * Each call builds a new client; recoverCamera relies on this to rebuild the USB monitor from
     * scratch.
     */
    private fun start() {
        if (disposed || stopRequested) return
        Log.i("YuJianUvc", "start preview view")
        val newClient = k8.e_2(context.applicationContext, this)
        client = newClient
        UVCCamera.i = true
        if (!newClient.b()) {
            Log.i("MultiCameraClient", "register...")
            val usbMonitor = newClient.a
            if (usbMonitor != null) {
                // Registers the USB monitor's permission intent and attach/detach receiver
                synchronized(usbMonitor) {
                    // A destroyed monitor throws, and the exception escapes start and any
                    // recoverCamera that called it.
                    if (usbMonitor.destroyed) {
                        Log.e("USBMonitor", "register failed: already destroyed")
                        throw IllegalStateException("already destroyed")
                    }
                    Log.i("USBMonitor", "register: initializing USB monitor")
                    val monitorContext: Context? = usbMonitor.weakContext.get()
                    if (monitorContext == null) {
                        Log.e("USBMonitor", "register failed: context is null")
                        // return@synchronized leaves only the lock block, so start still goes on
                        // to scan devices.
                        return@synchronized
                    }
                    Log.i("USBMonitor", "register: creating permission intent")
                    val intent = Intent(usbMonitor.permissionAction)
                    intent.setPackage(monitorContext.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    Log.i(
                        "USBMonitor",
                        "register: added FLAG_ACTIVITY_SINGLE_TOP and FLAG_ACTIVITY_CLEAR_TOP to intent",
                    )
                    try {
                        val sdk = Build.VERSION.SDK_INT
                        // From API 31 a PendingIntent must declare its mutability. FLAG_MUTABLE
                        // lets the system add the device and grant extras to the USB permission
                        // broadcast.
                        val flags = if (sdk >= 34) {
                            Log.i("USBMonitor", "register: Android 14+ detected, using FLAG_MUTABLE")
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        } else if (sdk >= 31) {
                            Log.i("USBMonitor", "register: Android 12+ detected, using FLAG_MUTABLE")
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                        } else {
                            PendingIntent.FLAG_UPDATE_CURRENT
                        }
                        Log.i("USBMonitor", "register: creating PendingIntent with flags: $flags")
                        usbMonitor.permissionIntent = PendingIntent.getBroadcast(monitorContext, 0, intent, flags)
                        Log.i("USBMonitor", "register: permission intent created successfully")
                    } catch (error: Exception) {
                        Log.e("USBMonitor", "register: failed to create permission intent", error)
                        return@synchronized
                    }
                    try {
                        Log.i("USBMonitor", "register: creating intent filter")
                        val filter = IntentFilter(usbMonitor.permissionAction)
                        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
                        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
                        try {
                            // Unregistering first stops a rebuild from registering the same
                            // receiver twice. The IllegalArgumentException thrown when it was not
                            // registered is expected.
                            monitorContext.unregisterReceiver(usbMonitor.receiver)
                            Log.i("USBMonitor", "register: unregistered existing receiver")
                        } catch (error: IllegalArgumentException) {
                            Log.i("USBMonitor", "register: no existing receiver to unregister")
                        }
                        // From API 34, context-registered receivers for non-system broadcasts must
                        // pass an export flag. RECEIVER_NOT_EXPORTED limits the permission action
                        // to this app.
                        if (Build.VERSION.SDK_INT >= 34) {
                            monitorContext.registerReceiver(usbMonitor.receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                            Log.i("USBMonitor", "register: registered receiver with RECEIVER_NOT_EXPORTED flag")
                        } else {
                            monitorContext.registerReceiver(usbMonitor.receiver, filter)
                            Log.i("USBMonitor", "register: registered receiver with default flags")
                        }
                    } catch (error: Exception) {
                        Log.e("USBMonitor", "register: failed to register receiver", error)
                        return@synchronized
                    }
                    usbMonitor.deviceCount = 0
                    // The monitor's device check first runs 1000 ms after registration.
                    usbMonitor.handler.postDelayed(usbMonitor.deviceCheck, 1000L)
                    Log.i("USBMonitor", "register: USB monitor initialization complete, device check scheduled")
                }
            }
        }
        // Only the first video-class device is requested; any other device is reached only through
        // a later onAttachDev.
        val devices = newClient.a?.deviceList.orEmpty().filter(::isUvcCamera)
        Log.i("YuJianUvc", "initial deviceList=${devices.joinToString { describeDevice(this, it) }}")
        if (devices.isEmpty()) {
            setStatus("未发现 UVC 摄像头，等待插入")
            return
        }
        // The recovery check is scheduled only when a device was found. With none, the code waits
        // for onAttachDev.
        request(devices.first())
        scheduleRecovery()
    }
    private fun scheduleRecovery() {
        // 1500 ms later, recoverCamera checks whether the camera has opened.
        root.postDelayed({ recoverCamera(this) }, 1500)
    }

    /**
     * Trace: the first check finds the camera closed, sets attempts to 1 and rebuilds. 1.5 s later
     * it is still closed, so attempts becomes 2 and it rebuilds again. The third check sees 2 and
     * gives up. An opened state resets the count, and after a fatal error stopRequested makes this
     * return at once.
     */
    private fun recoverCamera() {
        if (disposed || stopRequested) return
        if (camera?.o == true) return
        if (recoveryAttempts >= 2) {
            if (previewOnly) {
                calibration?.cameraLost("UVC 连接失败，请重新矫正")
            }
            setStatus("UVC 连接失败，请重新点击开始")
            return
        }
        recoveryAttempts++
        Log.w("YuJianUvc", "UVC 未打开，重新扫描设备并重建 USBMonitor，attempt=$recoveryAttempts")
        try {
            camera?.c()
        } catch (error: Throwable) {
            Log.w("YuJianUvc", "close stale UVC camera failed", error)
        }
        // Clearing both names lets request treat the same device as new after the rebuild.
        camera = null
        activeDeviceName = null
        pendingDeviceName = null
        try {
            if (client?.b() == true) {
                Log.i("MultiCameraClient", "unRegister...")
                client?.a?.unregister()
            }
            client?.a()
        } catch (error: Throwable) {
            Log.w("YuJianUvc", "destroy stale USBMonitor failed", error)
        }
        client = null
        start()
    }

    private fun request(device: UsbDevice) {
        val currentClient = client ?: return
        val usbMonitor = currentClient.a
        // Compared by system device name, so the same device plugged into another port is a new
        // request.
        if (pendingDeviceName == device.deviceName || activeDeviceName == device.deviceName) {
            Log.i(
                "YuJianUvc",
                "skip duplicate request ${debugName(device)} pending=$pendingDeviceName active=$activeDeviceName",
            )
            return
        }
        // Set before the registration check, so an unregistered monitor leaves it set and later
        // requests for this device are skipped until something clears it.
        pendingDeviceName = device.deviceName
        setStatus("请求 UVC 权限 ${device.productName ?: device.deviceName}")
        Log.i("YuJianUvc", "request permission ${debugName(device)} has=${usbMonitor?.hasPermission(device)}")
        if (!currentClient.b()) {
            Log.w("MultiCameraClient", "Usb monitor haven't been registered.")
            return
        }
        usbMonitor?.requestPermission(device)
    }

    /**
     * Called both from onConnectDev and from the opened state. The non-null check makes the second
     * call a no-op, and the field is assigned before the thread starts so that check sees it.
     */
    private fun startRealtimeProcessor() {
        if (previewOnly || disposed || realtimeProcessor != null || stopRequested) return
        realtimeFrameIndex = 0L
        realtimeStartedAtNanos = SystemClock.elapsedRealtimeNanos()
        realtimeEvents.clear()
        realtimeEventCount = 0
        realtimeEventView.text = ""
        val processor = YuJianRealtimeProcessor(
            Objects.requireNonNull(context.applicationContext),
            onInference = { index, label, inferenceSec ->
                postRealtimeEvent(this, index, inferenceSec, label)
            },
        )
        realtimeProcessor = processor
        // start runs on its own thread; its outcome is read through realtimeProcessor and
        // realtimeStartThread.
        val startThread = Thread({ startRealtimeProcessorTask(processor, this) }, "YuJianRealtimeStart")
        startThread.start()
        realtimeStartThread = startThread
    }

    private fun appendRealtimeEvent(index: Int, inferenceSec: Double, label: String?) {
        // For index 7, inferenceSec 1.5 and a null label this gives "回合推理 0007 次，1.500 秒，-".
        realtimeEvents.addLast(
            String.format(Locale.US, "回合推理 %04d 次，%.3f 秒，%s", index, inferenceSec, label ?: "-"),
        )
        // Caps the list at five entries; the tracking status is added as one more line below them.
        while (realtimeEvents.size > 5) realtimeEvents.removeFirst()
        val tracking = realtimeProcessor?.trackingStatus().orEmpty()
        realtimeEventView.text = "${realtimeEvents.joinToString("\n")}\n$tracking"
    }

    private fun startRecording() {
        if (previewOnly || disposed || stopRequested) return
        val currentCamera = camera ?: return
        // Skips when already recording or when the camera's o flag is false.
        if (isRecording || !currentCamera.o) {
            Log.i(
                "YuJianUvc",
                "skip startRecording recording=$isRecording opened=${currentCamera.o}",
            )
            return
        }
        val files = makeRecordingFiles()
        // Set before the camera confirms, so stopRecording counts the recording as started even
        // before onBegin.
        recordingPath = files.videoBase.absolutePath
        finalRecordingFile = files.output
        audioRecordingFile = files.audio
        Log.i(
            "YuJianUvc",
            "startRecording video=${files.videoBase.absolutePath} " +
                    "audio=${files.audio.absolutePath} output=${files.output.absolutePath}",
        )
        // An empty status clears the overlay while recording.
        setStatus("")
        val path = files.videoBase.absolutePath
        val handler = currentCamera.n ?: return
        // Message 4 carries the base path, 0L and the callback object.
        val message = handler.obtainMessage(
            4,
            Triple(
                path,
                0L,
                object : l8.c_2 {
                    // If a stop arrived while recording was starting, message 5 is sent at once
                    // and the microphone never starts, so the mux later fails on the missing audio
                    // file.
                    override fun onBegin() {
                        Log.i("YuJianUvc", "record onBegin path=${files.videoBase.absolutePath}")
                        isRecording = true
                        // Frame timestamps and indices restart here, so the processor sees time
                        // measured from the first recorded frame.
                        realtimeStartedAtNanos = SystemClock.elapsedRealtimeNanos()
                        realtimeFrameIndex = 0L
                        if (stopRequested) {
                            currentCamera.n
                                ?.obtainMessage(5)
                                ?.sendToTarget()
                        } else {
                            try {
                                audioRecorder.start(files.audio)
                            } catch (error: Throwable) {
                                Log.e(
                                    "YuJianUvc",
                                    "phone microphone start failed; aborting UVC recording",
                                    error,
                                )
                                // Fails the recording at once; the onComplete that follows message
                                // 5 then runs finishMux, whose complete is ignored.
                                recordingCompleted.completeExceptionally(
                                    IllegalStateException(
                                        "手机麦克风启动失败，未保存无声录像",
                                        error,
                                    ),
                                )
                                currentCamera.n
                                    ?.obtainMessage(5)
                                    ?.sendToTarget()
                                setStatus("手机麦克风启动失败，录制已停止")
                            }
                        }
                        setStatus("")
                    }

                    override fun onComplete(path: String?) {
                        Log.i("YuJianUvc", "record onComplete path=$path")
                        isRecording = false
                        // Prefers the path the camera reports and falls back to the planned base
                        // path.
                        val outputPath = path ?: recordingPath
                        if (outputPath == null) {
                            recordingCompleted.completeExceptionally(
                                IllegalStateException("没有录制文件"),
                            )
                            return
                        }
                        // The mux runs on its own thread so the callback thread is not held up.
                        Thread(
                            { finishMux(this@YuJianUvcCameraView, outputPath) },
                            "YuJianUvcMux",
                        ).start()
                    }

                    override fun onError(error: String?) {
                        Log.e("YuJianUvc", "record onError $error")
                        isRecording = false
                        // The microphone is stopped without producing a file, so no mux happens
                        // for this recording.
                        audioRecorder.abort()
                        recordingCompleted.completeExceptionally(
                            IllegalStateException(error ?: "UVC 录制失败"),
                        )
                        setStatus("UVC 录制失败: ${error ?: "未知"}")
                    }
                },
            ),
        ) ?: return
        message.sendToTarget()
    }

    private fun stopRealtimeProcessor() {
        // The closing-down text is shown before the blocking stop runs on its own thread.
        root.post { showRealtimeStopping(this) }
        Thread({ stopRealtimeProcessorTask(this) }, "YuJianRealtimeStop").start()
    }

    private fun stopRecording() {
        // stopRequested makes every later call a no-op. In preview-only mode setting it is all
        // this does.
        if (stopRequested) return
        stopRequested = true
        if (previewOnly) return
        stopRealtimeProcessor()
        val currentCamera = camera
        // If no camera exists or recording never started, the recording future fails at once and a
        // microphone left running by an unplugged camera is stopped; the analysis future is still
        // settled by stopRealtimeProcessor.
        if (currentCamera == null || recordingPath == null) {
            audioRecorder.abort()
            recordingCompleted.completeExceptionally(
                IllegalStateException("USB 摄像头尚未开始录制"),
            )
            return
        }
        if (!isRecording && !currentCamera.i()) {
            Log.i(
                "YuJianUvc",
                "skip stopRecording recording=$isRecording cameraRecording=${currentCamera.i()}",
            )
            return
        }
        Log.i("YuJianUvc", "stopRecording path=$recordingPath")
        setStatus("正在保存 UVC 视频...")
        // The microphone is stopped before message 5 is sent to the camera.
        try {
            audioRecorder.stop()
        } catch (error: Throwable) {
            Log.e("YuJianUvc", "stop external audio failed", error)
        }
        currentCamera.n?.obtainMessage(5)?.sendToTarget()
    }

    fun isRecordingMode(): Boolean =
        !disposed && !previewOnly && fatalError == null

    /**
     * width and height appear only once a real frame has been seen; for example, before the first
     * frame only requestedWidth and requestedHeight are present.
     */
    fun actualResolution(): Map<String, Any> {
        val width = actualFrameWidth
        val height = actualFrameHeight
        return buildMap {
            put("requestedWidth", previewWidth)
            put("requestedHeight", previewHeight)
            if (width > 0 && height > 0) {
                put("width", width)
                put("height", height)
            }
            fatalError?.let { put("error", it) }
        }
    }

    /**
     * Single use: a second call gets an error through the callback on the caller's thread. The
     * blocking waits run on a worker thread.
     */
    fun finishRecording(callback: (String?, String?, Throwable?) -> Unit) {
        if (finishRequested) {
            callback(
                null,
                null,
                IllegalStateException("正在处理本次录制"),
            )
            return
        }
        finishRequested = true
        stopRecording()
        Thread(
            { finishRecordingTask(this, callback) },
            "YuJianUvcFinalize",
        ).start()
    }

    /**
     * Idempotent. disposed is set before stopRecording, so if finishRecording was never called the
     * stop task discards the live session.
     */
    override fun dispose() {
        if (disposed) return
        disposed = true
        Log.i("YuJianUvc", "dispose")
        try {
            stopRecording()
        } catch (error: Throwable) {
            Log.w("YuJianUvc", "stop recording failed", error)
        }
        try {
            camera?.c()
        } catch (error: Throwable) {
            Log.w("YuJianUvc", "close camera failed", error)
        }
        camera = null
        try {
            if (client?.b() == true) {
                Log.i("MultiCameraClient", "unRegister...")
                client?.a?.unregister()
            }
            client?.a()
        } catch (error: Throwable) {
            Log.w("YuJianUvc", "destroy client failed", error)
        }
        client = null
        if (!previewOnly) onRecordingWorkChanged?.invoke(false)
    }

    /**
     * Clearing pendingDeviceName forces a fresh permission request even if one was outstanding.
     * Only the active device is skipped.
     */
    override fun onAttachDev(device: UsbDevice?) {
        if (disposed || device == null || !isUvcCamera(device)) return
        Log.i("YuJianUvc", "onAttachDev ${debugName(device)} pending=$pendingDeviceName active=$activeDeviceName")
        if (activeDeviceName != device.deviceName) {
            pendingDeviceName = null
            request(device)
        }
    }

    override fun onDetachDec(device: UsbDevice?) {
        Log.i("YuJianUvc", "onDetachDev ${device?.let { debugName(it) }}")
        // Matched by device name against the current camera. Recording is not stopped here, and
        // its futures are settled only through later camera callbacks or stop calls.
        if (camera?.b?.deviceName == device?.deviceName) {
            if (previewOnly && !disposed) {
                calibration?.cameraLost("UVC 摄像头已拔出，请重新矫正")
            }
            setStatus("UVC 摄像头已拔出")
            camera?.c()
            camera = null
            activeDeviceName = null
            pendingDeviceName = null
        }
    }

    /**
     * Any earlier camera is closed and replaced unless this device is already active with its o
     * flag true.
     */
    override fun onConnectDev(device: UsbDevice?, ctrlBlock: app.usb.UsbControlBlock?) {
        if (disposed || device == null || ctrlBlock == null || !isUvcCamera(device)) return
        Log.i("YuJianUvc", "onConnectDev ${debugName(device)} ctrl=${ctrlBlock != null} pending=$pendingDeviceName active=$activeDeviceName")
        if (activeDeviceName == device.deviceName && camera?.o == true) {
            pendingDeviceName = null
            Log.i("YuJianUvc", "skip duplicate connect ${debugName(device)}")
            return
        }
        setStatus("打开 UVC 摄像头 ${device.productName ?: device.deviceName}")
        camera?.c()
        activeDeviceName = device.deviceName
        pendingDeviceName = null
        camera = m8.b_2(
            Objects.requireNonNull(context.applicationContext),
            device,
        ).also { uvcCamera ->
            uvcCamera.q = ctrlBlock
            uvcCamera.j = this
            val previewFrameListener = object : l8.g_2 {
                override fun onPreviewData(
                    data: ByteArray?,
                    width: Int,
                    height: Int,
                    format: l8.f_2,
                ) {
                    // Records the first size and any change in size for actualResolution, logging
                    // only on change.
                    if (width > 0 && height > 0 && (
                            actualFrameWidth != width || actualFrameHeight != height
                            )
                    ) {
                        actualFrameWidth = width
                        actualFrameHeight = height
                        Log.i(
                            "YuJianUvc",
                            "actual UVC frame size=${width}x$height format=$format",
                        )
                    }
                    // In preview-only mode every frame goes to calibration with a
                    // "vendorId:productId:deviceName" key and never reaches the recording logic.
                    if (previewOnly) {
                        if (!disposed && !stopRequested && data != null) {
                            calibration?.submitUvc(
                                data,
                                width,
                                height,
                                format == l8.f_2.RGBA,
                                "${device.vendorId}:${device.productId}:${device.deviceName}",
                            )
                        }
                        return
                    }
                    // Frames before onBegin or after a stop request are dropped.
                    if (!isRecording || stopRequested || data == null) return
                    // The index advances even when no processor is ready, so dropped frames still
                    // use up indices.
                    val index = realtimeFrameIndex++
                    val processor = realtimeProcessor
                    if (processor == null) {
                        // Logs every 60th frame, that is, indices 0, 60, 120 and so on.
                        if (index % 60L == 0L) {
                            Log.w(
                                "YuJianUvc",
                                "实时帧已到达，但处理器尚未启动 index=$index",
                            )
                        }
                        return
                    }
                    // Seconds since onBegin; 1.5e9 ns gives 1.5.
                    val timestamp = (
                            SystemClock.elapsedRealtimeNanos() - realtimeStartedAtNanos
                            ) /
                            1_000_000_000.0
                    // Ordinal 0 is NV21 data, ordinal 1 is RGBA
                    val accepted = when (format.ordinal) {
                        0 ->
                            processor.submitNv21(data, width, height, index, timestamp)

                        1 -> processor.submitRgba(
                            data,
                            width,
                            height,
                            index,
                            timestamp,
                        )

                        else -> throw NoWhenBranchMatchedException()
                    }
                    if (index % 60L == 0L) {
                        Log.i(
                            "YuJianUvc",
                            "实时帧提交 index=$index format=$format size=${width}x$height accepted=$accepted",
                        )
                    }
                }
            }
            if (!uvcCamera.s.contains(previewFrameListener)) {
                uvcCamera.s.add(previewFrameListener)
            }
            // Started here as well as in the opened state, so the processor can warm up while the
            // camera opens.
            startRealtimeProcessor()
            val request = cameraRequest() ?: CameraRequest().also { fallback ->
                fallback.setPreviewWidth(1280)
                fallback.setPreviewHeight(720)
            }
            uvcCamera.i = cameraView
            uvcCamera.m = request
            val handlerThread = HandlerThread("camera-${System.currentTimeMillis()}")
            handlerThread.start()
            uvcCamera.e = handlerThread
            // uvcCamera is the Handler callback, so messages 1, 4 and 5 are handled by it on this
            // dedicated thread.
            val camHandler = Handler(handlerThread.looper, uvcCamera)
            uvcCamera.n = camHandler
            camHandler.obtainMessage(1)?.sendToTarget()
        }
    }

    /**
     * Handled the same way as a detach.
     */
    override fun onDisConnectDec(device: UsbDevice?, ctrlBlock: app.usb.UsbControlBlock?) {
        Log.i("YuJianUvc", "onDisConnectDev ${device?.let { debugName(it) }}")
        if (camera?.b?.deviceName == device?.deviceName) {
            if (previewOnly && !disposed) {
                calibration?.cameraLost("UVC 摄像头已断开，请重新矫正")
            }
            setStatus("UVC 摄像头已断开")
            camera?.c()
            camera = null
            activeDeviceName = null
            pendingDeviceName = null
        }
    }

    /**
     * Not filtered by device. Clearing pendingDeviceName lets a later attach request permission
     * again.
     */
    override fun onCancelDev(device: UsbDevice?) {
        if (previewOnly) calibration?.cameraLost("UVC 权限被取消")
        Log.w("YuJianUvc", "onCancelDev ${device?.let { debugName(it) }}")
        pendingDeviceName = null
        setStatus("UVC 权限被取消")
    }

    /**
     * The platform-view attach and input-connection hooks need no handling here.
     */
    override fun onFlutterViewDetached() = Unit

    override fun onInputConnectionUnlocked() = Unit

    override fun onFlutterViewAttached(flutterView: View) = Unit

    override fun onInputConnectionLocked() = Unit

    /**
     * Reports the state and message the camera sends to this listener.
     */
    override fun onCameraState(
        self: k8.d_2,
        code: l8.a_2,
        msg: String?,
    ) {
        Log.i("YuJianUvc", "camera state=$code msg=$msg")
        // Ordinal 0 is opened, 1 is closed, 2 is error
        when (code.ordinal) {
            0 -> {
                recoveryAttempts = 0
                val sizes = self.d()
                // Needs an exact width and height match; for example, a request of 1920x1080
                // against a list holding only 1280x720 is fatal.
                val supportsRequested = sizes.any {
                    it.a == previewWidth && it.b == previewHeight
                }
                // The exact requested size must be in the camera's list. Otherwise the error is
                // fatal: both futures fail, stopRequested blocks recording and frame submission,
                // the realtime processor started on connect is stopped, fatalError makes
                // isRecordingMode false, and recoverCamera returns early from then on.
                if (!supportsRequested) {
                    val message =
                        "当前外置摄像头不支持 ${previewWidth}×${previewHeight}，请修改录制分辨率后重试"
                    fatalError = message
                    stopRequested = true
                    stopRealtimeProcessor()
                    recordingCompleted.completeExceptionally(IllegalStateException(message))
                    analysisCompleted.completeExceptionally(IllegalStateException(message))
                    Log.e("YuJianUvc", "$message; supported=${self.d()}")
                    setStatus(message)
                    self.c()
                    return
                }
                setStatus("UVC 预览中 ${previewWidth}x$previewHeight")
                // Both calls are guarded: the processor start is a no-op if onConnectDev already
                // started it, and startRecording skips when already recording.
                startRealtimeProcessor()
                startRecording()
            }

            1 -> {
                // Leaves the fatal resolution message on screen instead of overwriting it.
                if (fatalError == null) {
                    setStatus(if (isRecording) "UVC 已关闭，录制收尾中" else "UVC 已关闭")
                }
            }

            2 -> {
                if (previewOnly) {
                    calibration?.cameraLost("UVC 错误: ${msg ?: "未知"}")
                }
                // stopRecording is single-shot, so a camera error after a finish request adds no
                // second stop.
                stopRecording()
                setStatus("UVC 错误: ${msg ?: "未知"}")
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }
}
