/*
 * Hosts the Flutter UI and answers its native requests: local video analysis, live recording and
 * finalizing, rally export and sharing, statistics, camera and USB diagnostics, payment and update
 * installs. configureFlutterEngine wires the event channels and the USB camera view factory, then
 * routes the media, payment and update method channels into when-dispatchers. Each dispatcher
 * either answers at once or hands blocking work to the single-thread analysis executor or to a
 * fresh thread. Background work started here posts its reply through runOnUiThread, so the
 * MethodChannel.Result is answered on the main thread. Shared state includes the active analyzer
 * and its future, which gate new work and cancellation, the two progress sinks filled by stream
 * listeners, and named keys on the work power guard that recording, calibration, analysis and
 * finalizing switch on and off.
 */
package com.fendalin.client

import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.content.FileProvider
import com.alipay.sdk.app.AlipayApi
import com.alipay.sdk.app.PayTask
import com.fendalin.client.MainActivityKt.androidCameraDisplayZoom
import com.fendalin.client.MainActivityKt.extraBackCameraIds
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.json.JSONObject
import shared.CancelCheck

/**
 * The activity owns the native services the Flutter side talks to. Most are created lazily on
 * first use, while phoneRealtime and courtCalibration exist only after configureFlutterEngine has
 * run.
 */
class MainActivity : FlutterActivity() {
    /**
     * Holds the default handler that was installed before onCreate, so the wrapper can delegate to
     * it and onDestroy can put it back.
     */
    private var previousUncaughtExceptionHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Created on first access. The setActive keys used by recording, calibration, analysis,
     * finalizing and keepScreenOn all go to this one instance, and onDestroy calls releaseAll on
     * it.
     */
    private val workPowerGuard: YuJianWorkPowerGuard by lazy {
        createWorkPowerGuard(this)
    }
    /**
     * Name of the method channel that handleMediaCall serves; the Dart side must use the same
     * string for its calls to arrive.
     */
    private val channelName = "yu_jian/media"
    /**
     * Event channel for local-analysis progress; its listener fills progressSink.
     */
    private val progressChannelName = "yu_jian/local_analysis_progress"
    /**
     * One worker thread runs model initialization, model status queries and local video analysis
     * in order. A status query submitted during an analysis therefore waits until that analysis
     * ends. Threads come from createAnalysisThread.
     */
    private val localAnalysisExecutor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        createAnalysisThread(runnable)
    }
    /**
     * Set and cleared by the progress stream handler on listen and cancel. It is volatile because
     * it is shared with code queued from other threads. While it is null, emitProgress sends
     * nothing.
     */
    @Volatile
    private var progressSink: EventChannel.EventSink? = null
    /**
     * Same lifecycle as progressSink, but for the live-finalize stream that forwardLiveProgress
     * feeds.
     */
    @Volatile
    private var liveProgressSink: EventChannel.EventSink? = null
    /**
     * The montage, track and model services below are built on first use through companion
     * factories.
     */
    private val montage: YuJianMontage by lazy {
        createMontage(this)
    }
    private val trackNet: YuJianTrackNet by lazy {
        createTrackNet(this)
    }
    private val localModels: LocalModelManager by lazy {
        createLocalModels(this)
    }
    /**
     * Non-null only from just before the analysis task is submitted until its finally block runs.
     * cancelLocalVideoAnalysis and onDestroy call cancel on it.
     */
    @Volatile
    private var activeAnalyzer: YuJianLocalAnalyzer? = null
    /**
     * Future of the submitted analysis task. The BUSY checks treat a non-null, unfinished future
     * as a running analysis, and cancellation waits on it.
     */
    @Volatile
    private var activeAnalysisFuture: Future<*>? = null
    /**
     * Factory for the USB camera platform view. Several handlers read its activeView to see
     * whether a USB recording is in progress.
     */
    private val uvcFactory = YuJianUvcCameraViewFactory()
    /**
     * Assigned in configureFlutterEngine and used by the handlers without checks. onDestroy guards
     * both lateinit fields with isInitialized.
     */
    private lateinit var phoneRealtime: YuJianPhoneRealtime
    private lateinit var courtCalibration: YuJianCourtCalibration

    /**
     * USB 录制工作状态变化时更新电源守护。
     */
    private fun setUvcRecordingActive(active: Boolean) {
        // These three setters are passed as bound callbacks. Each forwards to the companion
        // function with this activity, so the power guard gets a fixed key per kind of work.
        setUvcRecordingActive(this, active)
    }

    /**
     * 手机录制工作状态变化时更新电源守护。
     */
    private fun setPhoneRecordingActive(active: Boolean) {
        setPhoneRecordingActive(this, active)
    }

    /**
     * 场地标定工作状态变化时更新电源守护。
     */
    private fun setCourtCalibrationActive(active: Boolean) {
        setCourtCalibrationActive(this, active)
    }

    /**
     * Order matters here. phoneRealtime and courtCalibration are assigned before the event
     * channels that use them are registered, and before the media method channel that calls into
     * them.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val binaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        // Only constructed here with the activity and the messenger; no reference to the instance
        // is kept.
        AliyunCarrierAuthBridge(this, binaryMessenger)
        registerCommerceChannels(flutterEngine)
        // Passing trackNet as the stream handler forces the lazy instance to be created during
        // configuration.
        EventChannel(binaryMessenger, "yu_jian/tracknet_progress").setStreamHandler(trackNet)
        // The bound reference ::setPhoneRecordingActive lets the realtime service report when
        // phone recording work starts or stops.
        phoneRealtime = YuJianPhoneRealtime(applicationContext, ::setPhoneRecordingActive)
        // The calibration instance is also handed to the USB view factory, and that factory
        // receives the USB recording callback.
        courtCalibration = YuJianCourtCalibration(applicationContext, ::setCourtCalibrationActive).also {
            uvcFactory.setCalibration(it)
            uvcFactory.setOnRecordingWorkChanged(::setUvcRecordingActive)
        }
        EventChannel(binaryMessenger, "yu_jian/court_calibration")
            .setStreamHandler(courtCalibration)
        // Live-finalize progress goes to whichever sink is current. After onCancel the sink is
        // null, and events from finalizeLive are dropped.
        EventChannel(binaryMessenger, "yu_jian/live_finalize").setStreamHandler(object :
            EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                liveProgressSink = events
            }

            override fun onCancel(arguments: Any?) {
                liveProgressSink = null
            }
        })
        EventChannel(binaryMessenger, "yu_jian/phone_realtime")
            .setStreamHandler(phoneRealtime)
        Log.i("YuJianUsb", "configure action=${intent?.action} hasDevice=${intent?.hasExtra("device")}")
        // Anonymous handler that only records or clears the sink for local-analysis progress.
        EventChannel(binaryMessenger, progressChannelName).setStreamHandler(object :
            EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                progressSink = events
            }

            override fun onCancel(arguments: Any?) {
                progressSink = null
            }
        })
        // Platform views that Dart creates with the view type yu_jian/uvc_camera are built by
        // uvcFactory.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "yu_jian/uvc_camera",
            uvcFactory,
        )
        // Registered last. The lambda forwards to the companion handleMediaCall, which calls back
        // into the private dispatcher below.
        MethodChannel(binaryMessenger, channelName).setMethodCallHandler { call, result -> handleMediaCall(this, call, result) }
    }

    /**
     * Runs on the main thread for each media channel call. Quick work replies inline. File and
     * media work moves to a new thread or to the analysis executor and replies through
     * runOnUiThread. Arguments read with !! or cast with as String throw when they are missing or
     * of the wrong type.
     */
    private fun handleMediaCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "initializeLocalModels" -> {
                    val future = activeAnalysisFuture
                    // Returns BUSY when a local analysis future exists and is unfinished, or when
                    // trackNet or phoneRealtime reports running. A USB recording is not checked in
                    // this branch.
                    if ((future != null && !future.isDone) || trackNet.isRunning() || phoneRealtime.isRunning) {
                        result.error("BUSY", "请先停止正在运行的分析任务", null)
                        return
                    }
                    // Runs on the analysis thread, so it queues behind any analysis already
                    // submitted. The companion function replies on the main thread.
                    localAnalysisExecutor.submit { initializeLocalModels(this, call, result) }
                }
                "getLocalModelStatus" -> {
                    // Status queries share the same single thread, so they wait for any
                    // initialization or analysis that is already queued.
                    localAnalysisExecutor.submit { queryLocalModelStatus(this, result) }
                }
                "analyzeLocalVideo" -> {
                    // Stricter than initialization: an active USB recording also blocks a new
                    // local analysis.
                    val future = activeAnalysisFuture
                    if ((future != null && !future.isDone) || trackNet.isRunning() || phoneRealtime.isRunning ||
                        uvcFactory.activeView?.isRecordingMode() == true
                    ) {
                        result.error("BUSY", "请先停止其他分析任务并等待资源释放", null)
                        return
                    }
                    // Arguments must be a map; !! throws when none were sent.
                    val source = call.arguments<Map<*, *>>()!!
                    // Model readiness is checked on the main thread before anything is queued. A
                    // missing model therefore fails at once with MODEL_NOT_READY, and no
                    // power-guard key is set.
                    try {
                        localModels.requireReady()
                    } catch (throwable: Throwable) {
                        result.error("MODEL_NOT_READY", throwable.message, null)
                        return
                    }
                    val videoPath = source["videoPath"] as String
                    // batchSize stays null when it is absent or not numeric. A Double such as 4.0
                    // becomes 4 through Number.toInt.
                    val batchSize = (source["batchSize"] as? Number)?.toInt()
                    // Defaults to x3d when rallyBackend is missing or is not a string.
                    val rallyBackend = source["rallyBackend"] as? String ?: "x3d"
                    // Each progress JSON from the analyzer is posted to the main thread and sent
                    // as a string on the progress stream.
                    val analyzer = YuJianLocalAnalyzer(this) { progress ->
                        postProgress(this, progress)
                    }
                    // Published before submission, so a cancel request that arrives while the task
                    // is still queued can reach the analyzer.
                    activeAnalyzer = analyzer
                    // Switched on before the task runs and off in its finally block. The key is
                    // released whether the analysis succeeds, fails or is cancelled.
                    workPowerGuard.setActive("local_analysis", true)
                    // The future is stored for the BUSY checks and for cancellation to wait on.
                    activeAnalysisFuture = localAnalysisExecutor.submit {
                        try {
                            val reply = analyzer.analyze(videoPath, batchSize, rallyBackend)
                            runOnUiThread { replyAnalysisResult(result, reply) }
                        } catch (throwable: Throwable) {
                            runOnUiThread { replyAnalysisError(throwable, result) }
                        } finally {
                            // Clearing both fields in finally lets later BUSY checks pass and
                            // makes cancelLocalVideoAnalysis answer false.
                            activeAnalyzer = null
                            activeAnalysisFuture = null
                            workPowerGuard.setActive("local_analysis", false)
                        }
                    }
                }
                "cancelLocalVideoAnalysis" -> {
                    // Takes snapshots of the volatile fields, because the task may clear them at
                    // any moment; only the locals are used from here on.
                    val analyzer = activeAnalyzer
                    val future = activeAnalysisFuture
                    // With nothing to cancel, the reply is false rather than an error.
                    if (analyzer == null || future == null) {
                        result.success(false)
                        return
                    }
                    // A plain thread is used so that waiting on future.get does not block the main
                    // thread. The reply true is sent only after the analysis task has finished.
                    object : Thread() {
                        override fun run() {
                            analyzer.cancel()
                            try {
                                // Exceptions from the task, including interruption or
                                // cancellation, are ignored; only completion matters here.
                                future.get()
                            } catch (_: Throwable) {
                            }
                            runOnUiThread { replyTrue(result) }
                        }
                    }.start()
                }
                "listAnalysisRecords" -> {
                    try {
                        // Reads the record index synchronously on the main thread.
                        result.success(YuJianResultStore(this).loadIndex())
                    } catch (throwable: Throwable) {
                        result.error("LIST_ANALYSIS_FAILED", throwable.message, null)
                    }
                }
                "retainVideoSource" -> { val src = call.arguments<Map<*, *>>()!!
                    // path must be a String; anything else throws before the thread starts.
                    val sourcePath = src["path"] as String
                    // resolveVideoSource may copy a whole video, so it runs on its own thread.
                    object : Thread() { override fun run() {
                            resolveVideoSource(this@MainActivity, sourcePath, result)
                        }
                    }.start()
                }
                "sourceVideoMissing" -> {
                    try {
                        // Checks a source path through the result store. A null path argument is
                        // turned into an empty string by orEmpty before the call.
                        result.success(YuJianResultStore(this).sourceVideoMissing(call.argument<String>("path").orEmpty()))
                    } catch (throwable: Throwable) {
                        result.error("SOURCE_CHECK_FAILED", throwable.message, null)
                    }
                }
                "deleteAnalysisRecord", "analysisDeletionOptions" -> {
                    // Both methods share argument parsing and the error code, and call.method
                    // picks between listing deletion options and deleting. deleteSource counts
                    // only when it is exactly Boolean true.
                    try {
                        val args = call.arguments<Map<*, *>>()!!
                        val store = YuJianResultStore(this)
                        val resultId = args["id"] as String
                        result.success(
                            if (call.method == "analysisDeletionOptions") store.analysisDeletionOptions(resultId)
                            else store.deleteAnalysisRecord(resultId, args["deleteSource"] == true),
                        )
                    } catch (throwable: Throwable) {
                        result.error("DELETE_ANALYSIS_FAILED", throwable.message, null)
                    }
                }
                "setKeepScreenOn" -> {
                    // keepScreenOn falls back to false when the arguments are not a map or the
                    // value is not a Boolean. That switches the flutter_workflow key off.
                    workPowerGuard.setActive(
                        "flutter_workflow",
                        (call.arguments as? Map<*, *>)?.get("keepScreenOn") as? Boolean ?: false,
                    )
                    result.success(null)
                }
                "getBoolPreference" -> {
                    val args = call.arguments as? Map<*, *>
                    val key = args?.get("key") as? String ?: error("设置项名称为空")
                    result.success(
                        getSharedPreferences("yu_jian_settings", MODE_PRIVATE)
                            .getBoolean(key, args?.get("defaultValue") as? Boolean ?: false),
                    )
                }
                "setBoolPreference" -> {
                    val args = call.arguments as? Map<*, *>
                    val key = args?.get("key") as? String ?: error("设置项名称为空")
                    val value = args?.get("value") as? Boolean ?: error("设置值无效")
                    // commit writes synchronously and returns whether the write succeeded, which
                    // decides the reply.
                    if (getSharedPreferences("yu_jian_settings", MODE_PRIVATE).edit()
                            .putBoolean(key, value)
                            .commit()
                    ) {
                        result.success(null)
                    } else {
                        error("保存设置失败")
                    }
                }
                "cancelLiveTracking" -> {
                    // Stops live tracking through a static call on YuJianLiveFinalizer and replies
                    // at once, without waiting.
                    YuJianLiveFinalizer.cancelTracking()
                    result.success(null)
                }
                "startTrackNet" -> {
                    // activeAnalysisFuture?.isDone != false holds when there is no future (null)
                    // or the future is done. An unfinished future gives false, and the call is
                    // refused. Phone realtime and USB recording also block it.
                    if ((activeAnalysisFuture?.isDone != false) &&
                            !phoneRealtime.isRunning && uvcFactory.activeView?.isRecordingMode() != true
                    ) {
                        // trackNet receives the result and answers it itself.
                        trackNet.start(call.argument<String>("path").orEmpty(), result)
                    } else {
                        result.error("BUSY", "请先停止其他分析任务", null)
                    }
                }
                "cancelTrackNet" -> {
                    trackNet.cancel()
                    result.success(null)
                }
                "trackAllRallies" -> {
                    // Reuses the montage pipeline with no selected rallies and a trailing true
                    // flag; the montage answers the result.
                    montage.start(call.argument<String>("jsonUri").orEmpty(), emptyList<Any>(), result, true)
                }
                "startPhoneRealtime" -> {
                    // Missing or non-map arguments become an empty map before phoneRealtime.start.
                    val source = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                    phoneRealtime.start(source, result)
                }
                "submitPhoneFrame" -> { val frameSource = call.arguments<Map<*, *>>()!!
                    phoneRealtime.submit(frameSource, result)
                }
                "stopPhoneRealtime" -> {
                    // discard is true only when it is sent as Boolean true.
                    phoneRealtime.stop(result, call.argument<Boolean>("discard") == true)
                }
                "finishUvcRecording" -> {
                    // Read once, so the callback below uses this same view even if the factory's
                    // active view changes later.
                    val view = uvcFactory.activeView
                    if (view == null) {
                        result.error("NO_UVC", "未找到 USB 录制会话", null)
                    } else {
                        // On error the callback replies on the main thread. On success it runs
                        // finalizeLive on the callback's own thread, which blocks until
                        // finalization ends.
                        view.finishRecording { sourcePath, analysisJson, error ->
                            if (error != null) {
                                runOnUiThread {
                                    replyUvcFinishError(error, result)
                                }
                            } else {
                                // This assumes the source path and the analysis are non-null
                                // whenever no error is reported; the result is answered from
                                // finalizeLive.
                                finalizeLive(sourcePath!!, analysisJson!!, "USB 录制", result)
                            }
                        }
                    }
                }
                "closeUvcPreview" -> {
                    // A recording session cannot be closed from here. Otherwise dispose is called
                    // on the view, and the reply is success even when no view exists.
                    if (uvcFactory.activeView?.isRecordingMode() == true) {
                        result.error("BUSY", "不能关闭录制会话", null)
                    } else {
                        uvcFactory.activeView?.dispose()
                        result.success(null)
                    }
                }
                "getActiveUvcResolution" -> {
                    // Null when no USB view exists.
                    result.success(uvcFactory.activeView?.actualResolution())
                }
                "finalizePhoneRecording" -> { val args = call.arguments<Map<*, *>>()!!
                    // Reading the analysis file and finalizing both block, so they run on a new
                    // thread. A failure before finalizeLive, such as a missing file, replies
                    // LIVE_FINISH_FAILED through replyLiveFinishError.
                    object : Thread() { override fun run() {
                            try {
                                // analysisPath names a file whose whole text is passed to
                                // finalizeLive as the analysis JSON.
                                val analysis = File(args["analysisPath"] as String)
                                val analysisJson = analysis.readText()
                                finalizeLive(args["videoPath"] as String, analysisJson, "手机录制", result)
                            } catch (throwable: Throwable) {
                                runOnUiThread { replyLiveFinishError(throwable, result) }
                            }
                        }
                    }.start()
                }
                "createRallyMontage" -> {
                    // Selected rallies default to an empty list; the montage answers the result
                    // itself.
                    montage.start(
                        call.argument<String>("jsonUri").orEmpty(),
                        call.argument<List<*>>("selectedRallies") ?: emptyList<Any>(),
                        result,
                    )
                }
                "rallyMontageProgress" -> {
                    // Replies with montage.progress() synchronously.
                    result.success(montage.progress())
                }
                "cancelRallyMontage" -> {
                    montage.cancel()
                    result.success(null)
                }
                "getLiveAnalysisSettings" -> {
                    val prefs = getSharedPreferences("yu_jian_settings", MODE_PRIVATE)
                    // The defaults here (0, 4 and 720) match the fallbacks in
                    // setLiveAnalysisSettings. The reply map keys differ from the stored
                    // preference keys; for example, motionIntervalSeconds is read from
                    // liveMotionIntervalSeconds.
                    result.success(mapOf(
                        "motionIntervalSeconds" to prefs.getInt("liveMotionIntervalSeconds", 0),
                        "offlineBatchSize" to prefs.getInt("offlineBatchSize", 4),
                        "recordingHeight" to prefs.getInt("liveRecordingHeight", 720),
                    ))
                }
                "setLiveAnalysisSettings" -> {
                    // Missing arguments fall back to 0, 4 and 720.
                    val interval = call.argument<Int>("motionIntervalSeconds") ?: 0
                    val batch = call.argument<Int>("offlineBatchSize") ?: 4
                    val height = call.argument<Int>("recordingHeight") ?: 720
                    // Only the listed values are accepted. For example, interval 15, batch 2 and
                    // height 1080 pass, while interval 20 or batch 3 is rejected. The same
                    // INVALID_SETTINGS error is returned while phone or USB recording runs.
                    if (interval !in listOf(0, 15, 30, 60) || batch !in listOf(1, 2, 4) ||
                        height !in listOf(720, 1080) || phoneRealtime.isRunning ||
                        uvcFactory.activeView?.isRecordingMode() == true
                    ) {
                        result.error("INVALID_SETTINGS", "当前不能修改录制设置", null)
                        return
                    }
                    // All three keys are written through one editor and a single commit.
                    val saved = getSharedPreferences("yu_jian_settings", MODE_PRIVATE).edit()
                        .putInt("liveMotionIntervalSeconds", interval)
                        .putInt("offlineBatchSize", batch)
                        .putInt("liveRecordingHeight", height)
                        .commit()
                    if (saved) result.success(null) else result.error("SAVE_FAILED", "保存设置失败", null)
                }
                "setRallyHighlights" -> {
                    try {
                        // Runs on the main thread. Only an Exception, not any other Throwable, is
                        // turned into SAVE_FAILED.
                        YuJianResultStore(this).setHighlights(
                            call.argument<String>("jsonUri").orEmpty(),
                            call.argument<List<*>>("selectedRallies") ?: emptyList<Any>(),
                        )
                        result.success(null)
                    } catch (throwable: Exception) {
                        result.error("SAVE_FAILED", throwable.message, null)
                    }
                }
                "rallyStatisticsPdf" -> { val src = call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()
                    // sortKey defaults to rally and descending to false; jsonUri and action
                    // default to empty strings.
                    val jsonUri = src["jsonUri"] as? String ?: ""
                    val action = src["action"] as? String ?: ""
                    val sortKey = src["sortKey"] as? String ?: "rally"
                    val descending = src["descending"] as? Boolean ?: false
                    // PDF export reads and writes files, so it runs on its own thread and replies
                    // from exportStatisticsPdf.
                    object : Thread() {
                        override fun run() {
                            exportStatisticsPdf(this@MainActivity, jsonUri, sortKey, descending, action, result)
                        }
                    }.start()
                }
                "loadRallyStatistics" -> { val jsonUri = call.argument<String>("jsonUri").orEmpty()
                    // loadOrBuildStatistics runs off the main thread. The reply is the statistics
                    // object as a JSON string.
                    object : Thread() { override fun run() {
                            loadStatistics(this@MainActivity, jsonUri, result)
                        }
                    }.start()
                }
                "videoThumbnail" -> {
                    // Frame decoding and JPEG encoding run on a new thread.
                    object : Thread() {
                        override fun run() {
                            extractVideoThumbnail(this@MainActivity, call, result)
                        }
                    }.start()
                }
                "prepareMediaUpload" -> {
                    // Preparation may copy a whole media item, so it runs on a new thread.
                    object : Thread() {
                        override fun run() {
                            prepareMediaUpload(this@MainActivity, call, result)
                        }
                    }.start()
                }
                "releasePreparedUpload" -> {
                    // Deletes only files whose canonical parent is exactly the upload cache folder
                    // that prepareMediaUpload writes into. A path that resolves elsewhere or into
                    // a subfolder is left alone, and the reply is success either way.
                    val path = call.argument<String>("path") ?: ""
                    // Both sides are canonical, so the parent comparison below is between resolved
                    // paths.
                    val uploadDirectory = File(cacheDir, "analysis_cloud_upload").canonicalFile
                    // canonicalFile can throw an IOException; runCatching turns that into null,
                    // which skips the deletion.
                    val prepared = runCatching { File(path).canonicalFile }.getOrNull()
                    // 只删除上传缓存目录中直接存放的文件。
                    if (prepared != null && prepared.parentFile == uploadDirectory) {
                        prepared.delete()
                    }
                    result.success(null)
                }
                "rallyVideoAction" -> {
                    // All three values may be null; runVideoAction validates them on the worker
                    // thread.
                    val src = call.arguments as? Map<*, *>
                    val source = src?.get("uri") as? String
                    val requestedAction = src?.get("action") as? String
                    object : Thread() {
                        override fun run() {
                            runVideoAction(requestedAction, src, source, result)
                        }
                    }.start()
                }
                "getBackCameraInfo" -> {
                    // Camera queries run synchronously on the main thread, and any Throwable
                    // becomes CAMERA_INFO_FAILED.
                    try {
                        result.success(getBackCameraInfo())
                    } catch (e: Throwable) {
                        result.error("CAMERA_INFO_FAILED", e.message, null)
                    }
                }
                "getBackCameraCandidates" -> {
                    try {
                        result.success(getBackCameraCandidates())
                    } catch (e: Exception) {
                        result.error("CAMERA_INFO_FAILED", e.message, null)
                    }
                }
                "saveVideoToGallery" -> {
                    try {
                        // saveVideoToGallery is called on the main thread. Missing or non-string
                        // arguments throw and are reported as SAVE_VIDEO_FAILED.
                        val src = call.arguments<Map<*, *>>()!!
                        val sourcePath = src["sourcePath"] as String
                        val displayName = src["displayName"] as String
                        result.success(saveVideoToGallery(sourcePath, displayName))
                    } catch (e: Throwable) {
                        result.error("SAVE_VIDEO_FAILED", e.message, null)
                    }
                }
                "submitCourtFrame" -> { val frameRef = call.arguments<Map<*, *>>()!!
                    // Calibration frames go straight to courtCalibration, which answers the
                    // result.
                    courtCalibration.submitPhone(frameRef, result)
                }
                "startCourtCalibration" -> {
                    // Calibration cannot start while phone realtime or a USB recording runs. Its
                    // arguments default to an empty map.
                    if (phoneRealtime.isRunning || uvcFactory.activeView?.isRecordingMode() == true
                    ) result.error("BUSY", "请先结束录制分析", null) else courtCalibration.start(
                        (call.arguments as? Map<*, *> ?: emptyMap<Any, Any>()), result
                    )
                }
                "stopCourtCalibration" -> { courtCalibration.stop(
                        call.argument<Boolean>("save") == true, result
                    )
                }
                "clearCourtCalibration" -> {
                    // Deletes the stored calibration file. A missing file is not an error, and the
                    // reply is still success.
                    File(filesDir, "court_calibration/latest.json").delete()
                    result.success(null)
                }
                "getUsbCameraInfo" -> {
                    try {
                        result.success(getUsbCameraInfo())
                    } catch (e: Throwable) {
                        result.error("USB_CAMERA_INFO_FAILED", e.message, null)
                    }
                }
                "getCameraDiagnosticInfo" -> {
                    try {
                        // Bundles device build fields with the same candidate list that
                        // getBackCameraCandidates returns.
                        val backCameraCandidates = getBackCameraCandidates()
                        result.success(mapOf(
                            "manufacturer" to Build.MANUFACTURER,
                            "model" to Build.MODEL,
                            "device" to Build.DEVICE,
                            "androidSdk" to Build.VERSION.SDK_INT,
                            "candidates" to backCameraCandidates,
                        ))
                    } catch (e: Exception) {
                        result.error("CAMERA_DIAGNOSTIC_FAILED", e.message, null)
                    }
                }
                "getActivePhoneRecordingResolution" -> {
                    // Reads the recording size from CancelCheck. When either side is zero or less,
                    // the reply is null instead of a size map.
                    val videoWidth = CancelCheck.recordingWidth
                    val videoHeight = CancelCheck.recordingHeight
                    result.success(
                        if (videoWidth > 0 && videoHeight > 0)
                            mapOf("width" to videoWidth, "height" to videoHeight)
                        else null
                    )
                }
                else -> result.notImplemented()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Captured before it is replaced, so the wrapper can chain to it and onDestroy can restore
        // it.
        previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before super.onCreate. A SecurityException on a thread whose name contains
        // USBMonitor, in any case, is logged and swallowed, so that thread ends without reaching
        // the previous handler.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (thread.name.contains("USBMonitor", ignoreCase = true) && throwable is SecurityException) {
                Log.e("YuJianUsb", "USBMonitor 权限竞态，忽略本次连接异常，等待下一次连接", throwable)
                return@setDefaultUncaughtExceptionHandler
            }
            // Every other uncaught throwable goes to the handler that was in place before.
            previousUncaughtExceptionHandler?.uncaughtException(thread, throwable)
        }
        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent, such as in getUsbCameraInfo, see
        // the newest action and extras.
        setIntent(intent)
        Log.i("YuJianUsb", "onNewIntent action=${intent.action} hasDevice=${intent.hasExtra("device")}")
    }

    override fun onDestroy() {
        // The analyzer is cancelled first. shutdownNow then interrupts the worker thread and drops
        // any tasks still queued.
        activeAnalyzer?.cancel()
        localAnalysisExecutor.shutdownNow()
        trackNet.cancel()
        YuJianLiveFinalizer.cancelTracking()
        // LiveTrackNet.closePending runs on a new thread, so onDestroy does not wait for it.
        Thread { closeLiveTrackNet() }.start()
        montage.cancel()
        // The lateinit fields are set only once configureFlutterEngine has run, hence the
        // isInitialized checks.
        if (::courtCalibration.isInitialized) {
            courtCalibration.dispose()
        }
        if (::phoneRealtime.isInitialized) {
            phoneRealtime.dispose()
        }
        // Puts back the handler captured in onCreate.
        if (Thread.getDefaultUncaughtExceptionHandler() != null) {
            Thread.setDefaultUncaughtExceptionHandler(previousUncaughtExceptionHandler)
        }
        // releaseAll runs after the tasks above have been cancelled or disposed.
        workPowerGuard.releaseAll()
        super.onDestroy()
    }

    /**
     * 完成实时录制的收尾处理，并把结果或错误回传给 Flutter。
     */
    private fun finalizeLive(
        sourcePath: String,
        analysisJson: String,
        source: String,
        result: MethodChannel.Result,
    ) {
        // 收尾期间保持后台守护，结束后释放。
        workPowerGuard.setActive("live_finalize", true)
        // Runs on the caller's thread and blocks until finish returns. Progress payloads go to the
        // live-finalize stream on the main thread.
        try {
            val value = YuJianLiveFinalizer(applicationContext) { payload ->
                forwardLiveProgress(this, payload)
            }.finish(sourcePath, analysisJson, source)
            // finish returns a string that is sent back as is. On failure the error is logged and
            // LIVE_FINISH_FAILED is returned.
            runOnUiThread { replyString(result, value) }
        } catch (throwable: Throwable) {
            Log.e("YuJianLiveFinalizer", "完成实时任务失败，保留原始录像", throwable)
            runOnUiThread { replyFinalizeLiveError(throwable, result) }
        } finally {
            workPowerGuard.setActive("live_finalize", false)
        }
    }

    /**
     * 校验回合视频可读后，在主线程保存或分享。
     */
    private fun runVideoAction(
        action: String?,
        args: Map<*, *>?,
        source: String?,
        result: MethodChannel.Result,
    ) {
        // Runs on a worker thread. Each failed check throws an Exception, which becomes
        // VIDEO_UNAVAILABLE.
        try {
            // Only save, wechat and share are accepted; a null action fails here too.
            if (action !in listOf<String?>("save", "wechat", "share")) {
                throw IllegalArgumentException("未知视频操作")
            }
            // virtual is true only for Boolean true. Virtual rallies are first exported to a
            // content URI by the result store, with the save flag set only for the save action.
            val virtual = args?.get("virtual") == true
            val videoUri = if (virtual) {
                YuJianResultStore(this).exportRally(
                    args?.get("jsonUri") as String,
                    (args?.get("index") as Number).toInt(),
                    action == "save",
                )
            } else {
                Uri.parse(source ?: throw IllegalStateException("回合视频地址为空"))
            }
            if (videoUri.scheme != "content" || (videoUri.authority != "media" && !virtual)) {
                throw IllegalArgumentException("回合视频不在系统媒体库中，请重新切回合")
            }
            // Opening a read descriptor checks that the item can be reached; use closes it right
            // after the length check.
            val descriptor = contentResolver.openAssetFileDescriptor(videoUri, "r")
                ?: throw IllegalStateException("回合视频不存在或已删除")
            descriptor.use {
                // Only a reported length of exactly zero is rejected.
                if (it.length == 0L) {
                    throw IllegalArgumentException("回合视频为空，请重新切回合")
                }
            }
            // Starting the share activity and answering the result both happen on the main thread.
            runOnUiThread { shareRallyVideo(action, result, virtual, videoUri) }
        } catch (error: Exception) {
            runOnUiThread { replyVideoUnavailable(result, error) }
        }
    }

    private fun shareRallyVideo(action: String?, result: MethodChannel.Result, virtual: Boolean, videoUri: Uri) {
        try {
            // For save the reply is only a message; virtual rallies were already exported with the
            // save flag in runVideoAction.
            if (action == "save") {
                result.success(
                    if (virtual) "回合视频已保存到相册（DCIM/YuJian）"
                    else "回合视频已保存到相册（DCIM/YuJian），无需重复保存",
                )
                return
            }
            // Builds a single-item send intent typed video/mp4.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "video/mp4"
            shareIntent.putExtra(Intent.EXTRA_STREAM, videoUri)
            // The URI is placed both in EXTRA_STREAM and in ClipData. Together with
            // FLAG_GRANT_READ_URI_PERMISSION, this lets the receiving app read the content URI.
            shareIntent.clipData = ClipData.newUri(contentResolver, "回合视频", videoUri)
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (action == "wechat") {
                // Restricts the intent to one package for the wechat action.
                shareIntent.setPackage("com.tencent.mm")
            }
            // When that package cannot handle the intent, the action fails with SHARE_VIDEO_FAILED
            // and an explanatory message.
            if (action == "wechat" && shareIntent.resolveActivity(packageManager) == null) {
                throw IllegalStateException("未安装微信或当前微信不支持接收视频，请使用其他应用分享或从相册选择")
            }
            // The read grant is added on the chooser as well as on the inner intent. Success means
            // the chooser was started, not that anything was shared.
            val chooser = Intent.createChooser(shareIntent, "分享回合视频")
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(chooser)
            result.success(null)
        } catch (error: Exception) {
            result.error("SHARE_VIDEO_FAILED", error.message, null)
        }
    }

    /**
     * Registers the payment and update channels on the same messenger; both forward to companion
     * functions.
     */
    private fun registerCommerceChannels(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "com.fendalin.client/native_pay").setMethodCallHandler { call, result -> handleCommerceCall(this, call, result) }
        MethodChannel(messenger, "com.fendalin.client/native_update").setMethodCallHandler { call, result -> handleInstallApk(this, call, result) }
    }

    private fun handleCommerceCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "alipayPay" -> {
                    // A null or blank orderInfo is refused before any thread starts.
                    val orderInfo = call.argument<String>("orderInfo")
                    if (orderInfo.isNullOrBlank()) {
                        result.error("INVALID_ORDER", "支付宝订单参数为空", null)
                        return
                    }
                    object : Thread() {
                        override fun run() {
                            try {
                                // payV2 blocks until the payment flow returns, so it runs on its
                                // own thread. showLoading counts only as Boolean true.
                                val payResult = PayTask(this@MainActivity)
                                    .payV2(orderInfo, call.argument<Boolean>("showLoading") == true)
                                // A null payment result is answered as an empty map.
                                runOnUiThread { replyMapResult(result, payResult ?: emptyMap<String, String>()) }
                            } catch (error: Exception) {
                                runOnUiThread { replyAlipayError(result, error) }
                            }
                        }
                    }.start()
                }
                "isAlipayInstalled" -> {
                    // Checks whether any activity handles VIEW for the alipays scheme; a non-empty
                    // match list is reported as true.
                    val alipayIntent = Intent("android.intent.action.VIEW").setData(Uri.parse("alipays://"))
                    result.success(
                        packageManager.queryIntentActivities(alipayIntent, PackageManager.GET_RESOLVED_FILTER).isNotEmpty(),
                    )
                }
                "registerAlipayApp" -> {
                    // appId may be null. It is passed to AlipayApi.registerApp unchanged, and the
                    // reply is success regardless of what registerApp does.
                    AlipayApi.registerApp(this, call.argument<String>("appId"))
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

    private fun handleInstallApk(call: MethodCall, result: MethodChannel.Result) {
            // This channel handles only installApk; every other method gets notImplemented.
            if (call.method != "installApk") {
                result.notImplemented()
                return
            }
            try {
                installApk(call.argument<String>("path"))
                result.success(null)
            } catch (throwable: Exception) {
                result.error("INSTALL_APK_ERROR", throwable.message, null)
            }
        }

    /**
     * Validates the path, copies the package into the update cache folder under a cleaned name,
     * and starts the system installer through a FileProvider URI. A require failure throws
     * IllegalArgumentException, which handleInstallApk reports as INSTALL_APK_ERROR.
     */
    private fun installApk(path: String?) {
        require(!path.isNullOrBlank()) { "安装包路径为空" }
        val source = File(path)
        require(source.isFile) { "安装包不存在" }
        // mkdirs does nothing when the folder already exists.
        val updateFolder = File(cacheDir, "ai_yujian_updates").apply {
            mkdirs()
        }
        // Each run of backslash, slash, colon, star, question mark, quote, angle bracket or bar
        // characters becomes one hyphen, so a:b??c.apk becomes a-b-c.apk. A blank result falls
        // back to the fixed update name.
        val safeName = "[\\\\/:*?\"<>|]+".toRegex().replace(source.name, "-")
            .ifBlank { "AI-yujian-update.apk" }
        val installable = File(updateFolder, safeName)
        // Skips the copy when the source already is the target file. Otherwise an older copy with
        // the same name is overwritten.
        if (source.canonicalPath != installable.canonicalPath) {
            source.copyTo(installable, overwrite = true)
        }
        // The authority packageName.fileprovider must match a FileProvider declared for the app,
        // and the copy must lie in a path that provider exposes; otherwise getUriForFile throws.
        val packageUri = FileProvider.getUriForFile(
            this,
            "${packageName}.fileprovider",
            installable,
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(
                packageUri,
                "application/vnd.android.package-archive",
            )
            // NEW_TASK is needed to start from this context, and the read grant lets the installer
            // open the content URI.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        startActivity(installIntent)
    }

    /**
     * Returns the saved item's URI as a string.
     */
    private fun saveVideoToGallery(sourcePath: String, displayName: String): String {
        return YuJianResultStore(this).saveVideo(sourcePath, displayName).toString()
    }

    /**
     * 返回 Camera2 可见的后置摄像头候选列表，附带视场角、缩放范围、焦距和传感器信息。
     */
    private fun getBackCameraCandidates(): List<Map<String, Any?>> {
        val cameraManager = getSystemService(CameraManager::class.java)!!
        // Kept separately, so each candidate can report whether its ID is public.
        val publicIds = cameraManager.cameraIdList.toSet()
        // The set removes duplicates among public IDs, physical IDs and the extras added below.
        val ids = publicIds.toMutableSet()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Android 9+ 可查询逻辑摄像头下的物理摄像头。
            for (id in publicIds) {
                // A failing physical-ID query for one camera is logged and skipped.
                try {
                    ids += cameraManager.getCameraCharacteristics(id).physicalCameraIds
                } catch (error: Exception) {
                    Log.w("YuJianCamera", "physical camera query failed id=$id", error)
                }
            }
        }
        // IDs from extraBackCameraIds for this device are added even if Camera2 does not list
        // them. Any whose characteristics cannot be read are dropped by the catch below.
        ids += extraBackCameraIds(Build.DEVICE)
        // Each candidate is read on its own, so an exception on one ID drops only that ID.
        return ids.mapNotNull { id ->
            try {
                val chars = cameraManager.getCameraCharacteristics(id)
                val isBack = chars.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
                // Non-back cameras are dropped by returning null from mapNotNull.
                if (!isBack) return@mapNotNull null
                val sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
                // Uses the shortest positive focal length. It is null when no length is positive
                // or the key is absent.
                val focalLength = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                    ?.filter { it > 0f }
                    ?.minOrNull()
                // On Android 11 and later, the zoom ratio range gives minZoom and maxZoom. Earlier
                // releases use 1 and the maximum digital zoom.
                val minZoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.lower ?: 1f
                } else {
                    1f
                }
                val maxZoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.upper
                } else {
                    chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
                }
                // 水平视场角：由传感器宽度、最短焦距和最小缩放倍率估算。
                val fov = if (sensorSize == null || focalLength == null || sensorSize.width <= 0f) {
                    0.0
                } else {
                    // Horizontal field of view = 2·atan(width / (2·focal·minZoom)). Example: width
                    // 6.4 mm, focal 4.0 mm and minZoom 1 give 2·atan(0.8) ≈ 77.3°; with minZoom
                    // 0.6 the ratio is 1.333 and the result is ≈ 106.3°. Missing data or a
                    // non-positive width yields 0.0.
                    Math.toDegrees(Math.atan(sensorSize.width / (focalLength * 2.0 * minZoom)) * 2.0)
                }
                Log.i(
                    "YuJianCamera",
                    "candidate id=$id public=${id in publicIds} fov=$fov minZoom=$minZoom",
                )
                // displayZoom comes from androidCameraDisplayZoom, given the device name, the ID
                // and minZoom.
                val displayZoom = androidCameraDisplayZoom(
                    Build.DEVICE,
                    id,
                    minZoom,
                )
                // Numbers are sent as Double. A missing maxZoom becomes 1.0, and a missing
                // orientation becomes 90.
                mapOf<String, Any?>(
                    "id" to id,
                    "fov" to fov,
                    "minZoom" to minZoom.toDouble(),
                    "displayZoom" to displayZoom,
                    "maxZoom" to (maxZoom ?: 1f).toDouble(),
                    "focalLengths" to (
                        chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                            ?.map { value -> value.toDouble() } ?: emptyList<Double>()
                        ),
                    "sensorWidth" to (sensorSize?.width ?: 0f).toDouble(),
                    "sensorHeight" to (sensorSize?.height ?: 0f).toDouble(),
                    "public" to (id in publicIds),
                    "physicalIds" to (
                        (
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                                chars.physicalCameraIds.toList()
                            else
                                emptyList<String>()
                            )
                        ),
                    "orientation" to (chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90),
                )
            } catch (error: Exception) {
                // 无法访问的摄像头跳过，不影响其他候选。
                Log.w("YuJianCamera", "candidate denied id=$id: ${error.message}")
                return@mapNotNull null
            }
        }
    }

    /**
     * 枚举所有后置摄像头并输出 Camera2 特征摘要，用于诊断日志。
     */
    private fun getBackCameraInfo(): String {
        // Unlike getBackCameraCandidates, this reads only public IDs and lets any exception reach
        // the caller.
        val cameraManager = getSystemService(CameraManager::class.java)!!
        val lines = mutableListOf<String>()
        // Every listed ID is queried, so one failing query ends the whole call with an error.
        for (id in cameraManager.cameraIdList) {
            val chars = cameraManager.getCameraCharacteristics(id)
            val facing = chars.get(CameraCharacteristics.LENS_FACING)
            if (facing != CameraCharacteristics.LENS_FACING_BACK) continue
            // All focal lengths, each with two decimals and comma separated, or ? when the key is
            // absent.
            val focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                ?.joinToString(",") { String.format("%.2f", it) } ?: "?"
            val sensor = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
            val digitalMax = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
            val fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?.joinToString(",") { rangeToString(it) } ?: "?"
            val caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                ?.joinToString(",") { it.toString() } ?: "?"
            // The zoom ratio range exists only from API 30; older devices show api<30.
            val zoomRange = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let {
                    String.format("%.2f-%.2f", it.lower, it.upper)
                } ?: "?"
            } else {
                "api<30"
            }
            // 用第一个焦距和传感器宽度估算水平视场角。
            val focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
            val mainFov = if (sensor != null && focalLengths != null && focalLengths.isNotEmpty()) {
                val firstFocal = focalLengths[0]
                // Uses the first listed focal length, not the shortest one as the candidate list
                // does, and ignores zoom. Example: width 5.6 mm and focal 4.7 mm give
                // 2·atan(0.596) ≈ 61.6°.
                val fovRad = Math.atan((sensor.width / (firstFocal * 2.0f)).toDouble()) * 2.0
                String.format("%.1fdeg", Math.toDegrees(fovRad))
            } else {
                "?"
            }
            lines.add(
                "id=$id focal=$focal fov=$mainFov zoom=$zoomRange digital=${String.format("%.1f", digitalMax ?: 0f)} fps=$fpsRanges cap=$caps"
            )
        }
        // One entry per back camera joined with " | "; a fixed message replaces an empty result.
        val summary = lines.joinToString(" | ").ifEmpty { "Camera2 未发现后置摄像头" }
        Log.i("YuJianCamera", summary)
        return summary
    }

    /**
     * Formats a frame rate range as lower-upper, for example 15-30.
     */
    private fun rangeToString(range: android.util.Range<Int>): String {
        return "${range.lower}-${range.upper}"
    }

    /**
     * 枚举 USB 设备并提取 UVC 接口信息，供 Flutter 界面诊断（视频类码 14，VideoControl 子类码 1，
     * VideoStreaming 子类码 2）。
     */
    private fun getUsbCameraInfo(): Map<String, Any?> {
        // Lists the attached USB devices, converts each one with usbDeviceToMap and adds counts
        // and a summary for Flutter.
        val usbManager = getSystemService(UsbManager::class.java)!!
        val devices = mutableListOf<Map<String, Any?>>()
        val listedDevices = usbManager.deviceList.values.toList()
        // Reads the activity's current intent, which onNewIntent keeps up to date, but only for
        // logging.
        val launchAction = intent?.action
        val hasLaunchDevice = intent?.hasExtra(UsbManager.EXTRA_DEVICE)
        Log.i("YuJianUsb", "scan action=$launchAction listSize=${listedDevices.size} hasIntentDevice=$hasLaunchDevice")
        for (device in listedDevices) {
            devices.add(usbDeviceToMap(device, usbManager, "list"))
        }
        // Counts the devices whose map marks isUvcCamera true.
        val uvcCount = devices.count { it["isUvcCamera"] == true }
        // Permission is counted only among devices that qualify as UVC cameras.
        val permissionCount = devices.count { it["isUvcCamera"] == true && it["hasPermission"] == true }
        // ifEmpty turns an empty list into null, so the fixed no-device text is used.
        val summary = devices.ifEmpty { null }
            ?.joinToString(" | ") { describeUsbDevice(it) }
            ?: "未检测到 USB 设备"
        Log.i("YuJianUsb", "deviceCount=${devices.size}, uvcCount=$uvcCount, $summary")
        return mapOf(
            "deviceCount" to devices.size,
            "uvcCount" to uvcCount,
            "uvcPermissionCount" to permissionCount,
            "summary" to summary,
            "devices" to devices,
        )
    }

    /**
     * source is a label copied into the map and shown by describeUsbDevice; getUsbCameraInfo
     * passes list.
     */
    private fun usbDeviceToMap(device: UsbDevice, usbManager: UsbManager, source: String): Map<String, Any?> {
        var hasVideoInterface = false
        var hasVideoControl = false
        var hasVideoStreaming = false
        val interfaces = mutableListOf<String>()
        // Every interface is described. Video class 14 sets hasVideoInterface, and subclasses 1
        // and 2 set hasVideoControl and hasVideoStreaming.
        for (index in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(index)
            interfaces.add(
                "id=${usbInterface.id} class=${usbInterface.interfaceClass} " +
                    "subclass=${usbInterface.interfaceSubclass} alt=${usbInterface.alternateSetting}",
            )
            if (usbInterface.interfaceClass == 14) {
                hasVideoInterface = true
                if (usbInterface.interfaceSubclass == 1) hasVideoControl = true
                if (usbInterface.interfaceSubclass == 2) hasVideoStreaming = true
            }
        }
        // A device counts as UVC when its own class is 14 or any of its interfaces is. For
        // example, device class 0 with interfaces 14/1 and 14/2 gives uvc, vc and vs all true,
        // while a device with only 14/1 still counts as UVC without streaming.
        val hasVideoInterfaceClass = device.deviceClass == 14 || hasVideoInterface
        // Missing product or manufacturer names are replaced with fixed text. hasPermission is
        // read from UsbManager at call time.
        return mapOf(
            "source" to source,
            "deviceName" to device.deviceName,
            "vendorId" to device.vendorId,
            "productId" to device.productId,
            "productName" to (device.productName ?: "未知设备"),
            "manufacturerName" to (device.manufacturerName ?: "未知厂商"),
            "deviceClass" to device.deviceClass,
            "deviceSubclass" to device.deviceSubclass,
            "hasVideoInterface" to hasVideoInterface,
            "hasVideoControl" to hasVideoControl,
            "hasVideoStreaming" to hasVideoStreaming,
            "isUvcCamera" to hasVideoInterfaceClass,
            "hasPermission" to usbManager.hasPermission(device),
            "interfaces" to interfaces.joinToString("; "),
        )
    }

    /**
     * Reads the USB device extra from the current intent through the deprecated untyped
     * getParcelableExtra, hence the suppression.
     */
    @Suppress("DEPRECATION")
    private fun getIntentUsbDevice(): UsbDevice? {
        return intent?.getParcelableExtra(UsbManager.EXTRA_DEVICE)
    }

    companion object {
        @JvmStatic
        fun describeUsbDevice(device: Map<String, Any?>): String {
        // Builds one log line from a map made by usbDeviceToMap; any key missing from the map
        // prints as null.
        return "src=${device["source"]} ${device["productName"]} vid=${device["vendorId"]} pid=${device["productId"]} " +
            "class=${device["deviceClass"]}/${device["deviceSubclass"]} video=${device["hasVideoInterface"]} " +
            "vc=${device["hasVideoControl"]} vs=${device["hasVideoStreaming"]} uvc=${device["isUvcCamera"]} " +
            "permission=${device["hasPermission"]} if=${device["interfaces"]}"
    }

        @JvmStatic
        fun createWorkPowerGuard(activity: MainActivity) = YuJianWorkPowerGuard(activity)

        @JvmStatic
        fun createMontage(activity: MainActivity) = YuJianMontage(activity)

        /**
         * Track and model services receive applicationContext, while montage and the power guard
         * receive the activity itself.
         */
        @JvmStatic
        fun createTrackNet(activity: MainActivity) = YuJianTrackNet(activity.applicationContext)

        @JvmStatic
        fun createLocalModels(activity: MainActivity) = LocalModelManager(activity.applicationContext)

        /**
         * Gives the executor's worker thread the name YuJianLocalAnalysis.
         */
        @JvmStatic
        fun createAnalysisThread(runnable: Runnable) = Thread(runnable, "YuJianLocalAnalysis")

        /**
         * Called from onDestroy on its own thread.
         */
        @JvmStatic
        fun closeLiveTrackNet() = LiveTrackNet.closePending()

        // The power-guard and progress callbacks are Kotlin function values, whose Java form hands
        // back Unit as an object, hence the Unit? results.
        @JvmStatic
        fun setUvcRecordingActive(activity: MainActivity, active: Boolean): Unit? =
            activity.workPowerGuard.setActive("uvc_recording", active)

        @JvmStatic
        fun setPhoneRecordingActive(activity: MainActivity, active: Boolean): Unit? =
            activity.workPowerGuard.setActive("phone_recording", active)

        @JvmStatic
        fun setCourtCalibrationActive(activity: MainActivity, active: Boolean): Unit? =
            activity.workPowerGuard.setActive("court_calibration", active)

        /**
         * Called from the analysis worker; the send itself is posted to the main thread.
         */
        @JvmStatic
        fun postProgress(activity: MainActivity, progress: JSONObject): Unit? =
            activity.runOnUiThread { emitProgress(activity, progress) }

        @JvmStatic
        fun emitProgress(activity: MainActivity, progress: JSONObject) {
            // Progress is serialized to a JSON string, and nothing is sent while no listener is
            // attached.
            activity.progressSink?.success(progress.toString())
        }

        /**
         * Called from finalizeLive's thread; the payload map is posted to the main thread.
         */
        @JvmStatic
        fun forwardLiveProgress(activity: MainActivity, payload: Map<*, *>): Unit? =
            activity.runOnUiThread { emitLiveProgress(activity, payload) }

        @JvmStatic
        fun emitLiveProgress(activity: MainActivity, payload: Map<*, *>) {
            // The payload map goes through the channel codec unchanged.
            activity.liveProgressSink?.success(payload)
        }

        /**
         * Entry points used by the channel lambdas in configureFlutterEngine and
         * registerCommerceChannels.
         */
        @JvmStatic
        fun handleMediaCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleMediaCall(call, result)

        @JvmStatic
        fun handleCommerceCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleCommerceCall(call, result)

        @JvmStatic
        fun handleInstallApk(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) =
            activity.handleInstallApk(call, result)

        /**
         * Body of the initializeLocalModels task on the analysis thread. force is true only for
         * Boolean true, and both success and failure are answered on the main thread.
         */
        @JvmStatic
        fun initializeLocalModels(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = with(activity) {
                        try {
                            val reply = localModels.initialize(call.argument<Boolean>("force") == true)
                            runOnUiThread { replyModelInitResult(result, reply) }
                        } catch (throwable: Throwable) {
                            runOnUiThread { replyModelInitError(throwable, result) }
                        }
        }

        @JvmStatic
        fun queryLocalModelStatus(activity: MainActivity, result: MethodChannel.Result) = with(activity) {
                        try {
                            val reply = localModels.status()
                            runOnUiThread { replyModelStatus(result, reply) }
                        } catch (throwable: Throwable) {
                            runOnUiThread { replyModelStatusError(throwable, result) }
                        }
        }

        /**
         * Replies with a canonical path to an existing file. A file under the cache directory is
         * first copied into a new UUID folder under filesDir/video_sources, and the copy's path is
         * returned instead.
         */
        @JvmStatic
        fun resolveVideoSource(activity: MainActivity, sourcePath: String, result: MethodChannel.Result) = with(activity) {
                            try {
                                // The canonical form resolves relative parts and links before the
                                // existence and cache checks.
                                var finalSource = File(sourcePath).canonicalFile
                                if (!finalSource.isFile) throw IllegalArgumentException("源视频不存在")
                                // The trailing slash in the prefix check keeps a sibling folder
                                // from matching. With cacheRoot /data/x/cache, /data/x/cache/a.mp4
                                // is copied but /data/x/cache2/a.mp4 is not.
                                val cacheRoot = cacheDir.canonicalPath
                                // 缓存目录中的源视频可能被系统清理，复制到应用私有目录长期保留。
                                if (finalSource.path.startsWith("$cacheRoot/")) {
                                    // A fresh UUID folder per call lets the original file name be
                                    // kept without clashing with earlier copies.
                                    val holder = File(filesDir, "video_sources/${UUID.randomUUID()}")
                                    holder.mkdirs()
                                    val retained = File(holder, finalSource.name)
                                    try {
                                        // copyTo without overwrite. On failure the partial copy is
                                        // deleted and the error is rethrown to the outer catch,
                                        // which replies SOURCE_FAILED.
                                        finalSource.copyTo(retained)
                                        finalSource = retained
                                    } catch (error: Throwable) {
                                        retained.delete()
                                        throw error
                                    }
                                }
                                runOnUiThread { replyFilePath(result, finalSource) }
                            }
                            catch (throwable: Throwable) {
                                runOnUiThread {
                                    replySourceError(throwable, result)
                                }
                            }
        }

        /**
         * Worker-thread body that loads or builds statistics for jsonUri and takes a base name
         * from the record. It then has RallyStatisticsPdf export with the given sort and action,
         * and replies with the exported path, which may be null.
         */
        @JvmStatic
        fun exportStatisticsPdf(
            activity: MainActivity,
            jsonUri: String,
            sortKey: String,
            descending: Boolean,
            action: String,
            result: MethodChannel.Result,
        ) = with(activity) {
                            try {
                                val pdfStatistics = YuJianResultStore(activity).loadOrBuildStatistics(jsonUri)
                                // The base name is the file name of the record's videoPath, so
                                // /x/match.mp4 gives match.mp4. The fixed fallback is used only
                                // when the input stream cannot be opened, and malformed JSON fails
                                // the export.
                                val pdfBaseName = contentResolver.openInputStream(Uri.parse(jsonUri))
                                    ?.bufferedReader()?.use {
                                        JSONObject(it.readText())
                                            .optString("videoPath").let(::File).name
                                    } ?: "羽剪"
                                // sortKey, descending and action are passed unchanged to the PDF
                                // export.
                                val exportedPath = RallyStatisticsPdf(activity)
                                    .export(pdfStatistics, pdfBaseName, sortKey, descending, action)
                                runOnUiThread { replyStatisticsPdfPath(result, exportedPath) }
                            } catch (throwable: Throwable) {
                                runOnUiThread {
                                    replyStatisticsPdfError(throwable, result)
                                }
                            }
        }

        /**
         * Worker-thread body for loadRallyStatistics; the statistics object is sent as a JSON
         * string.
         */
        @JvmStatic
        fun loadStatistics(activity: MainActivity, jsonUri: String, result: MethodChannel.Result) = with(activity) {
                            try {
                                val statistics = YuJianResultStore(activity).loadOrBuildStatistics(jsonUri)
                                runOnUiThread {
                                    replyStatisticsJson(result, statistics)
                                }
                            } catch (throwable: Throwable) {
                                runOnUiThread {
                                    replyStatisticsLoadError(throwable, result)
                                }
                            }
        }

        /**
         * Decodes one frame near the requested time or the middle of the video, scales it to at
         * most 480 pixels wide, and replies with JPEG bytes. The retriever is released in finally
         * on every path.
         */
        @JvmStatic
        fun extractVideoThumbnail(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) = with(activity) {
                            var retriever: MediaMetadataRetriever? = null
                            try {
                                // A missing or blank source fails with THUMBNAIL_FAILED.
                                val videoSource = call.argument<String>("source")?.takeIf { it.isNotBlank() }
                                    ?: throw IllegalStateException("视频地址为空")
                                retriever = MediaMetadataRetriever()
                                val uri = Uri.parse(videoSource)
                                // content and file URIs use the context-based setDataSource;
                                // anything else is treated as a plain path.
                                if (uri.scheme == ContentResolver.SCHEME_CONTENT || uri.scheme == ContentResolver.SCHEME_FILE) {
                                    retriever.setDataSource(activity, uri)
                                } else {
                                    retriever.setDataSource(videoSource)
                                }
                                // timeUs may arrive as any Number and is used as microseconds.
                                val requestedTime = call.argument<Number>("timeUs")?.toLong()
                                // Duration metadata is in milliseconds and is converted to
                                // microseconds; an absent or non-numeric duration gives 0.
                                val durationUs = retriever.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION
                                )?.toLongOrNull()?.times(1_000) ?: 0L
                                // Without timeUs the middle is used, so a 12,000 ms video gives
                                // 12,000,000 µs / 2 = 6,000,000 µs. Negative times are clamped to
                                // 0.
                                val targetTimeUs = (requestedTime ?: durationUs / 2).coerceAtLeast(0L)
                                // OPTION_CLOSEST_SYNC returns the sync frame nearest the target,
                                // so the image may come from slightly before or after that time.
                                val frame = retriever.getFrameAtTime(
                                    targetTimeUs,
                                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                                ) ?: throw IllegalStateException("无法读取视频封面")
                                // 封面宽度限制为 480，按原比例缩放。
                                val bitmap = if (frame.width > 480) (frame.height.toDouble() * 480 / frame.width).toInt()
                                    .coerceAtLeast(1)
                                    .let { Bitmap.createScaledBitmap(frame, 480, it, true) } else frame
                                // Scaling example from the step above: 1920×1080 becomes 480×270,
                                // since 1080·480/1920 = 270. Frames 480 wide or narrower are used
                                // unchanged.
                                val stream = ByteArrayOutputStream()
                                val thumbnailBytes = stream.use {
                                    // JPEG quality 82; compress returning false fails the
                                    // thumbnail.
                                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 82, it)) {
                                        throw IllegalStateException("视频封面编码失败")
                                    }
                                    it.toByteArray()
                                }
                                // The scaled bitmap is recycled only when it is a separate object,
                                // then the source frame is recycled. The bytes were already copied
                                // out.
                                if (bitmap !== frame) bitmap.recycle()
                                frame.recycle()
                                runOnUiThread { replyBytes(result, thumbnailBytes) }
                            } catch (throwable: Throwable) {
                                runOnUiThread {
                                    replyThumbnailError(throwable, result)
                                }
                            } finally {
                                retriever?.release()
                            }
        }

        /**
         * Replies with a map of path and temporary. Existing local files are returned as they are
         * with temporary false. Other sources are copied into the upload cache with temporary
         * true, and such copies are the only ones releasePreparedUpload will delete.
         */
        @JvmStatic
        fun prepareMediaUpload(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
            with(activity) {
                            try {
                                // A missing or blank source fails before any URI parsing.
                                val sourceValue = call.argument<String>("source")?.takeUnless { it.isBlank() }
                                    ?: throw IllegalStateException("媒体地址为空")
                                val sourceUri = Uri.parse(sourceValue)
                                // 无 scheme 的本地路径直接使用原文件。
                                if (sourceUri.scheme.isNullOrBlank() && File(sourceValue).isFile) {
                                    // A scheme-less value that names an existing file, such as
                                    // /sdcard/a.mp4, is used in place. Because with is inline,
                                    // return leaves prepareMediaUpload.
                                    runOnUiThread { replyLocalPath(result, sourceValue) }
                                    return
                                }
                                // A file URI whose path exists is answered with its absolute path,
                                // also marked non-temporary.
                                if (sourceUri.scheme == "file" && File(sourceUri.path ?: "").isFile) {
                                    runOnUiThread {
                                        result.success(
                                            mapOf("path" to File(sourceUri.path!!).absolutePath, "temporary" to false),
                                        )
                                    }
                                    return
                                }
                                // 其他来源复制到缓存目录，作为临时上传文件。
                                val directory = File(cacheDir, "analysis_cloud_upload").apply {
                                    mkdirs()
                                }
                                // Only video/quicktime gets .mov; any other or unknown type gets
                                // .mp4.
                                val suffix = when (contentResolver.getType(sourceUri)) {
                                    "video/quicktime" -> ".mov"
                                    else -> ".mp4"
                                }
                                // A timestamp plus a random UUID keeps names unique within the
                                // folder.
                                val destination = File(
                                    directory,
                                    "${System.currentTimeMillis()}_${UUID.randomUUID()}$suffix",
                                )
                                // use closes both streams even when copying fails.
                                val input = contentResolver.openInputStream(sourceUri)
                                        ?: throw IllegalStateException("无法读取本机媒体文件")
                                input.use { source ->
                                    FileOutputStream(destination).use { output -> source.copyTo(output) }
                                }
                                // A zero-length copy is reported as PREPARE_UPLOAD_FAILED.
                                if (destination.length() <= 0L) {
                                    throw IllegalStateException("媒体文件为空")
                                }
                                runOnUiThread {
                                    replyTemporaryFile(result, destination)
                                }
                            } catch (throwable: Throwable) {
                                runOnUiThread {
                                    replyPrepareUploadError(throwable, result)
                                }
                            }
            }
        }

        /**
         * The helpers below only forward to result.success or result.error, and are called inside
         * the runOnUiThread blocks above.
         */
        @JvmStatic
        fun replyTrue(result: MethodChannel.Result) = result.success(true)

        @JvmStatic
        fun replyString(result: MethodChannel.Result, text: String) = result.success(text)

        @JvmStatic
        fun replyFilePath(result: MethodChannel.Result, file: File) = result.success(file.path)

        /**
         * temporary false marks a path that prepareMediaUpload did not create by copying.
         */
        @JvmStatic
        fun replyLocalPath(result: MethodChannel.Result, path: String) =
            result.success(mapOf("path" to path, "temporary" to false))

        /**
         * temporary true marks a copy in the upload cache folder.
         */
        @JvmStatic
        fun replyTemporaryFile(result: MethodChannel.Result, file: File) =
            result.success(mapOf("path" to file.absolutePath, "temporary" to true))

        @JvmStatic
        fun replyUriPath(result: MethodChannel.Result, uri: Uri) = result.success(uri.toString())

        @JvmStatic
        fun replyBytes(result: MethodChannel.Result, bytes: ByteArray) = result.success(bytes)

        @JvmStatic
        fun replyStatisticsJson(result: MethodChannel.Result, statistics: JSONObject) =
            result.success(statistics.toString())

        @JvmStatic
        fun replyStatisticsPdfPath(result: MethodChannel.Result, path: String?) = result.success(path)

        @JvmStatic
        fun replyAnalysisResult(result: MethodChannel.Result, reply: String) = result.success(reply)

        @JvmStatic
        fun replyMapResult(result: MethodChannel.Result, map: Map<*, *>) = result.success(map)

        @JvmStatic
        fun replyModelStatus(result: MethodChannel.Result, status: Map<*, *>) = result.success(status)

        @JvmStatic
        fun replyModelInitResult(result: MethodChannel.Result, reply: Map<*, *>) = result.success(reply)

        @JvmStatic
        fun replyAlipayError(result: MethodChannel.Result, error: Exception) =
            result.error("ALIPAY_ERROR", error.message, null)

        /**
         * The underlying error message is prefixed with fixed text.
         */
        @JvmStatic
        fun replyVideoUnavailable(result: MethodChannel.Result, error: Exception) =
            result.error("VIDEO_UNAVAILABLE", "无法访问回合视频：" + error.message, null)

        /**
         * replyFinalizeLiveError and replyLiveFinishError send the same code. The Dart side
         * therefore sees LIVE_FINISH_FAILED both for the finalize step and for reading the phone
         * analysis file.
         */
        @JvmStatic
        fun replyFinalizeLiveError(error: Throwable, result: MethodChannel.Result) =
            result.error("LIVE_FINISH_FAILED", error.message, null)

        @JvmStatic
        fun replyLiveFinishError(error: Throwable, result: MethodChannel.Result) =
            result.error("LIVE_FINISH_FAILED", error.message, null)

        @JvmStatic
        fun replySourceError(error: Throwable, result: MethodChannel.Result) =
            result.error("SOURCE_FAILED", error.message, null)

        @JvmStatic
        fun replyUvcFinishError(error: Throwable, result: MethodChannel.Result) =
            result.error("UVC_FINISH_FAILED", error.message, null)

        @JvmStatic
        fun replyStatisticsLoadError(error: Throwable, result: MethodChannel.Result) =
            result.error("LOAD_STATISTICS_FAILED", error.message, null)

        @JvmStatic
        fun replyPrepareUploadError(error: Throwable, result: MethodChannel.Result) =
            result.error("PREPARE_UPLOAD_FAILED", error.message, null)

        @JvmStatic
        fun replyStatisticsPdfError(error: Throwable, result: MethodChannel.Result) =
            result.error("STATISTICS_PDF_FAILED", error.message, null)

        @JvmStatic
        fun replyModelStatusError(error: Throwable, result: MethodChannel.Result) =
            result.error("MODEL_STATUS_FAILED", error.message, null)

        @JvmStatic
        fun replyThumbnailError(error: Throwable, result: MethodChannel.Result) =
            result.error("THUMBNAIL_FAILED", error.message, null)

        @JvmStatic
        fun replyAnalysisError(error: Throwable, result: MethodChannel.Result) =
            result.error("ANALYSIS_FAILED", error.message, null)

        @JvmStatic
        fun replyModelInitError(error: Throwable, result: MethodChannel.Result) =
            result.error("MODEL_INIT_FAILED", error.message, null)
    }
}
