/*
 * Runs an offline rally analysis over one video and returns the outcome as a JSON string. analyze
 * holds the model lease and calls analyzeExclusive, which loads the model and deploy config, reads
 * the PTS timeline and plans anchor windows. A producer thread decodes frames in timestamp order,
 * shrinks the needed ones to RGB byte buffers and queues each window once all its frames are
 * ready. The calling thread packs each queued window, runs ONNX Runtime or the ncnn Vulkan model,
 * and frees frame bytes once no pending window needs them. The predictions are post-processed,
 * their frame numbers re-aligned to the timeline, and the result is persisted. A shared cancel
 * flag is checked in both threads and during persisting.
 */
package com.fendalin.client

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import ai.onnxruntime.providers.NNAPIFlags
import android.content.Context
import android.os.SystemClock
import android.util.Log
import org.opencv.core.Size
import java.io.File
import java.nio.FloatBuffer
import java.util.EnumSet
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Core
import org.opencv.core.Mat
import org.opencv.imgproc.Imgproc

/**
 * 本地回合离线分析：解码视频帧 + 回合模型逐窗口推理 + 后处理，并写入结果存储。
 */
class YuJianLocalAnalyzer(
  private val context: Context,
  private val progress: ((JSONObject) -> Unit)? = null,
) {
  /**
   * Set by cancel and never reset, so once an instance is cancelled every later analyze call on it
   * also stops at its first check.
   */
  private val cancelled = AtomicBoolean(false)

  /**
   * 全流程推理。
   * 返回结果 JSON 字符串；分析失败或被用户停止时同样返回 success=false 的 JSON。
   *
   * @param videoPath 视频的绝对路径
   * @param modelType 指定使用哪个模型推理，"x3d" 或 "resnet18_tsm_vulkan"
   */
  fun analyze(videoPath: String, limit: Int? = null, modelType: String = "x3d"): String {
    // This check runs before the lease is taken and outside any try, so an unknown modelType
    // throws IllegalArgumentException instead of returning failure JSON.
    require(modelType == "x3d" || modelType == "resnet18_tsm_vulkan")
    // ★ 本地模型只允许存在一份，当前入口拥有独占使用权。
    return YuJianModelLease.INSTANCE.acquire("回合离线分析").use {
      Log.i("YuJianModelLifecycle", "ACQUIRED rally offline")
      try {
        // Only the exact string "resnet18_tsm_vulkan" selects the GPU path; "x3d" selects the ONNX
        // model.
        analyzeExclusive(videoPath, limit, resnetRequested = modelType == "resnet18_tsm_vulkan")
      } finally {
        Log.i("YuJianModelLifecycle", "CLEANED rally offline")
      }
    }
  }

  /**
   * Only raises the flag; work stops at the next ensureNotCancelled call in the producer loop, the
   * inference loop, timeline reading or persisting.
   */
  fun cancel() { cancelled.set(true) }

  private fun ensureNotCancelled() {
    // Thrown from either thread; the outer catch in analyzeExclusive turns it into the cancelled
    // JSON.
    if (cancelled.get()) throw AnalysisCancelledException()
  }

  private fun analyzeExclusive(videoPath: String, limit: Int?, resnetRequested: Boolean): String {
    val started = SystemClock.elapsedRealtimeNanos()
    val assetModelDir = if (resnetRequested) "assets/rally_resnet18_tsm" else "assets/yujian_model"
    val modelFile = if (resnetRequested) {
      copyFlutterAssetToFile("$assetModelDir/rally.param")
    } else {
      val onnxFile = LocalModelManager(context).file("rally", "best.onnx")
      if (!onnxFile.isFile) {
        error("本地回合模型尚未初始化")
      }
      onnxFile
    }
    // rally.bin must be copied before RallyVulkanModel is built from modelFile.parent, because
    // both files land in the same directory under filesDir.
    if (resnetRequested) copyFlutterAssetToFile("$assetModelDir/rally.bin")
    val configFile = copyFlutterAssetToFile("$assetModelDir/config.json")
    val configJson = org.json.JSONObject(configFile.readText())
    val config = DeployConfig.fromJson(configJson)
    val modelName = configJson.getJSONObject("model").optString("type")
    val onnxHash = configJson.optJSONObject("artifacts")?.optString("onnx_sha256")
    Log.i("YuJianAnalyzer", "MODEL type=$modelName sha256=$onnxHash input=B,${config.channels},${config.frames},${config.height},${config.width}")
    // On the GPU path the config must contain artifacts.ncnn_bin_sha256, otherwise
    // getJSONObject/getString throws here, outside the JSON error handling.
    if (resnetRequested) Log.i("YuJianAnalyzer", "GPU_MODEL bin_sha256=${configJson.getJSONObject("artifacts").getString("ncnn_bin_sha256")}")
    // ★ 全局异常捕获：任何错误都返回结构化 JSON，用户停止时标记 cancelled。
    var backend = "准备中"
    return try {
      ensureNotCancelled()
      ensureOpenCvReady()
      // Builds the PTS index first; the lambda lets a long index scan stop on cancel.
      val timeline = VideoTimeline.read(videoPath) { ensureNotCancelled() }
      val reader = PtsVideoReader(videoPath)
      try {
        val fps = timeline.averageFps
        val totalFrames = timeline.size
        val durationSec = timeline.durationSec
        val cores = Runtime.getRuntime().availableProcessors()
        // Uses all but one core, kept between 1 and 4: 8 cores give 4 threads, 2 cores give 1, and
        // 1 core gives 1.
        val intraThreads = maxOf(1, cores - 1).coerceAtMost(4)
        val windows = buildWindows(config, timeline)
        // windowsByFrame maps a frame index to every window that needs it; frameWindowCounts holds
        // how many windows still need that frame and drives releaseWindowFrames. Both use
        // uniqueIndices, so a frame repeated inside one window is counted once for it.
        val windowsByFrame = HashMap<Int, MutableList<Int>>()
        val frameWindowCounts = HashMap<Int, Int>()
        windows.forEachIndexed { windowIndex, window ->
          window.uniqueIndices.forEach { frameIndex ->
            windowsByFrame.getOrPut(frameIndex) { mutableListOf() }.add(windowIndex)
            frameWindowCounts[frameIndex] = (frameWindowCounts[frameIndex] ?: 0) + 1
          }
        }
        Log.i("YuJianAnalyzer", "opencv offline windows=${windows.size} needed_frames=${windowsByFrame.size} total_frames=$totalFrames fps=$fps")
        emitProgress("准备推理", 0, windows.size, started, 0L, 0L, 0L, 0L, 0L, fps, 0.0, backend)

        val env = OrtEnvironment.getEnvironment()

        val sessionOptions = OrtSession.SessionOptions().apply {
          if (!resnetRequested) {
            try {
              setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
              setIntraOpNumThreads(intraThreads)
              val requestedBackend = config.inferenceBackend.lowercase()
              // "cpu" adds no provider, "xnnpack" lets any failure propagate, and every other
              // value tries NNAPI first.
              when (requestedBackend) {
                "cpu" -> backend = "ONNX Runtime Android CPU + PTS prefetch decode"
                "xnnpack" -> {
                  backend = addXnnpackBackend(this, intraThreads)
                  Log.i("YuJianAnalyzer", "XNNPACK explicitly enabled")
                }
                else -> {
                  // 先尝试 NNAPI；非显式 nnapi 时失败依次回退到 XNNPACK、CPU。
                  try {
                    addNnapi(
                      if (config.nnapiUseFp16) EnumSet.of(NNAPIFlags.USE_FP16)
                      else EnumSet.noneOf(NNAPIFlags::class.java),
                    )
                    backend = if (config.nnapiUseFp16) "ONNX Runtime Android NNAPI FP16 + PTS prefetch decode"
                              else "ONNX Runtime Android NNAPI FP32 + PTS prefetch decode"
                    Log.i("YuJianAnalyzer", "NNAPI enabled fp16=${config.nnapiUseFp16}")
                  } catch (error: Throwable) {
                    // An explicitly requested "nnapi" must not silently fall back, so its failure
                    // aborts the analysis.
                    if (requestedBackend == "nnapi") throw error
                    try {
                      backend = addXnnpackBackend(this, intraThreads)
                      Log.i("YuJianAnalyzer", "XNNPACK enabled after NNAPI failed: ${error.message}")
                    } catch (xnnError: Throwable) {
                      backend = "ONNX Runtime Android CPU + PTS prefetch decode"
                      Log.w("YuJianAnalyzer", "NNAPI/XNNPACK unavailable, fallback to CPU: nnapi=${error.message}, xnnpack=${xnnError.message}")
                    }
                  }
                }
              }
            } catch (error: Throwable) {
              // Options are closed before rethrowing, because the sessionOptions.use block below
              // that would normally close them is never reached.
              close()
              throw error
            }
          }
        }

        val inputNanos = NanoCounter()
        val decodeNanos = NanoCounter()
        val resizeNanos = NanoCounter()
        val packNanos = NanoCounter()
        val modelNanos = NanoCounter()
        val predictions = ArrayList<org.json.JSONObject>()
        // Preprocessed RGB bytes keyed by frame index, written by the producer and read and
        // removed by the inference thread.
        val rawFrameBytes = ConcurrentHashMap<Int, ByteArray>()
        // framesDone, windowDone and readyWindowIndices are only touched on the producer thread.
        val framesDone = IntArray(windows.size)
        val windowDone = BooleanArray(windows.size)
        val readyWindowIndices = mutableListOf<Int>()
        val frame = Mat()
        // Starts at 1 because the first frame is decoded below before the producer starts; the
        // producer then stores the count of frames it has handled.
        val decodedFrames = AtomicInteger(1)
        val decodeFailure = AtomicReference<String?>(null)
        val firstFrame = Mat()
        var partialWarning: String? = null
        val firstDecodeStart = SystemClock.elapsedRealtimeNanos()
        // The first frame is read and checked against the first timeline PTS before any model is
        // created, so a mismatched index fails fast; every native object made so far is freed by
        // hand because the try below is not entered yet.
        if (reader.read(firstFrame) != timeline.ptsUs[0] || firstFrame.empty()) {
          sessionOptions.close(); frame.release(); firstFrame.release()
          throw IllegalStateException("视频首帧与时间戳索引不一致")
        }
        decodeNanos.value += SystemClock.elapsedRealtimeNanos() - firstDecodeStart
        try {
          val model = if (resnetRequested) {
            sessionOptions.close()
            OfflineRallyModel(gpu = RallyVulkanModel(modelFile.parent!!))
          } else {
            // use closes the session options once createSession returns, whether or not it
            // succeeds.
            OfflineRallyModel(ort = sessionOptions.use { env.createSession(modelFile.absolutePath, it) })
          }
          model.use {
            model.gpu?.let {
              backend = "ncnn Vulkan GPU · ${it.device} · FP16 storage/FP32 accumulation · no CPU fallback"
              Log.i("YuJianAnalyzer", "GPU_READY $backend")
            }
            // The packer and the byte buffers from preprocessBgrFrame assume 3 channels.
            require(config.channels == 3)
            val packer = X3dInputPacker(config.width, config.height, config.frames, config.scale, config.mean, config.std)
            // Bytes for one window of floats; multiplyExact throws ArithmeticException instead of
            // wrapping if the size overflows Int.
            val batchBytes = Math.multiplyExact(Math.multiplyExact(1, packer.windowFloats), Float.SIZE_BYTES)
            // One native float buffer is reused for every batch, so inferBatch must reset its
            // position and limit each time.
            NativeInputBuffer(batchBytes).use { inputBuffer ->
              val inputFloats = inputBuffer.floats()
              Log.i("YuJianAnalyzer", "INPUT_BUFFER native reusable bytes=$batchBytes batch=${1} direct=${inputFloats.isDirect}")
              Log.i("YuJianAnalyzer", "MEMORY_BEFORE_FIRST_RUN nativeHeapMiB=${android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024)} javaUsedMiB=${(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / (1024 * 1024)}")
              emitProgress("模型已加载", 0, windows.size, started, inputNanos.value, decodeNanos.value, resizeNanos.value, packNanos.value, modelNanos.value, fps, 0.0, backend)
              // Capacity 2 keeps decoding at most two queued batches ahead of inference; put
              // blocks the producer when the queue is full.
              val batchQueue = ArrayBlockingQueue<List<Int>>(2)
              val producerFailure = AtomicReference<Throwable?>(null)
              // The empty list marks the end of the stream; the consumer stops when it takes an
              // empty batch.
              val batchSentinel = emptyList<Int>()
              val stopProducer = AtomicBoolean(false)
              // 解码线程：按时间戳顺序读帧、预处理，并把凑齐帧的窗口送入队列。
              val producer = Thread({
                try {
                  var frameIndex = 0
                  // The loop ends at end of stream through break, when stopProducer is raised, or
                  // by an exception.
                  while (!stopProducer.get()) {
                    ensureNotCancelled()
                    val hitWindowIndices = windowsByFrame[frameIndex]
                    // Frame 0 was already decoded and validated, so it is copied instead of read
                    // again.
                    if (frameIndex == 0) {
                      firstFrame.copyTo(frame)
                    } else {
                      val decodeStart = SystemClock.elapsedRealtimeNanos()
                      val ptsUs = reader.read(frame)
                      // A negative PTS means end of stream, which is only accepted when exactly
                      // totalFrames frames were decoded.
                      if (ptsUs < 0L) {
                        if (frameIndex != totalFrames) {
                          throw IllegalStateException("视频实际解码帧数 $frameIndex 与时间戳索引 $totalFrames 不一致")
                        }
                        break
                      }
                      // The bounds test comes first so a stream longer than the index fails with a
                      // message instead of an index error.
                      if (frameIndex >= totalFrames || ptsUs != timeline.ptsUs[frameIndex]) {
                        throw IllegalStateException("视频第 $frameIndex 帧的解码时间戳与索引不一致")
                      }
                      decodeNanos.value += SystemClock.elapsedRealtimeNanos() - decodeStart
                    }
                    frameIndex++
                    decodedFrames.set(frameIndex)
                    if (hitWindowIndices != null) {
                      val timing = WindowTiming()
                      // frameIndex was already incremented, so frameIndex - 1 is the frame just
                      // decoded. Only frames that some window needs are converted; the others are
                      // decoded and dropped.
                      rawFrameBytes[frameIndex - 1] = preprocessBgrFrame(frame, config, timing)
                      resizeNanos.value += timing.resizeNanos
                      packNanos.value += timing.packNanos
                      hitWindowIndices.forEach { windowIndex ->
                        framesDone[windowIndex]++
                        if (framesDone[windowIndex] == windows[windowIndex].uniqueIndices.size && !windowDone[windowIndex]) {
                          readyWindowIndices += windowIndex
                          windowDone[windowIndex] = true
                        }
                      }
                    }
                    // take(1) makes every batch hold a single window, matching the batch of 1 used
                    // for the input buffer size.
                    while (readyWindowIndices.size >= 1) {
                      val batch = readyWindowIndices.take(1)
                      repeat(batch.size) { readyWindowIndices.removeAt(0) }
                      batchQueue.put(batch)
                    }
                  }
                  while (readyWindowIndices.isNotEmpty()) {
                    val batch = readyWindowIndices.take(minOf(1, readyWindowIndices.size))
                    repeat(batch.size) { readyWindowIndices.removeAt(0) }
                    batchQueue.put(batch)
                  }
                } catch (error: Throwable) {
                  // Errors after stopProducer is set come from the shutdown itself, for example an
                  // interrupt, and are ignored.
                  if (!stopProducer.get()) producerFailure.set(error)
                } finally {
                  frame.release()
                  // The sentinel is skipped during shutdown because nobody is taking from the
                  // queue any more and put could block.
                  try { if (!stopProducer.get()) batchQueue.put(batchSentinel) } catch (error: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // An interrupt while not cancelled is recorded so the consumer side can report
                    // it.
                    if (!cancelled.get()) producerFailure.compareAndSet(null, error)
                  }
                }
              }, "YuJianFrameProducer").apply { start() }
              try {
                while (true) {
                  val batch = batchQueue.take()
                  if (batch.isEmpty()) break
                  try {
                    inferBatch(inputFloats, packer, inputNanos, config, model, modelNanos, env, windows, predictions, started, decodeNanos, resizeNanos, packNanos, fps, backend, rawFrameBytes, timeline, frameWindowCounts, batch)
                  } catch (error: Throwable) {
                    // A failure before any prediction, or a cancel, aborts the run; after at least
                    // one prediction the run ends early and keeps what it has.
                    if (error is AnalysisCancelledException || predictions.isEmpty()) throw error
                    partialWarning = "尾部推理批次失败，已保留前 ${predictions.size} 个预测：${error.message ?: error.javaClass.simpleName}"
                    Log.e("YuJianAnalyzer", partialWarning, error)
                    break
                  }
                }
              } finally {
                // Stopping, interrupting and joining in this order ends the producer even if it is
                // blocked in put on a full queue, and the join guarantees frame is no longer used
                // when it is released below.
                stopProducer.set(true)
                if (producer.isAlive) producer.interrupt()
                producer.join()
                rawFrameBytes.clear()
              }
              // Decode errors are handled after the join: cancel wins, no predictions rethrows the
              // error, and otherwise the result is marked partial with a warning.
              producerFailure.get()?.let { error ->
                if (cancelled.get()) throw AnalysisCancelledException()
                if (predictions.isEmpty()) throw error
                decodeFailure.set("视频解码提前结束，已保留前 ${predictions.size} 个预测：${error.message ?: error.javaClass.simpleName}")
                Log.w("YuJianAnalyzer", decodeFailure.get(), error)
              }
            }
            Log.i("YuJianAnalyzer", "INPUT_BUFFER released")
          }
        } finally {
          // frame is released here too when the producer never started.
          frame.release()
          firstFrame.release()
          Log.i("YuJianModelLifecycle", "CLEANED X3D before rally slicing; TrackNet not initialized")
        }
        // With zero planned windows the run still succeeds with empty predictions; only
        // planned-but-missing results are an error.
        if (predictions.isEmpty() && windows.isNotEmpty()) throw IllegalStateException("没有可保存的有效推理结果")
        predictions.sortBy { it.optDouble("anchorSec") }
        val logic = YuJianLogic.INSTANCE.postprocess(configFile.absolutePath, fps, predictions)
        // Post-processing works in seconds, so event frame numbers are recomputed against the real
        // PTS timeline.
        normalizeEventFrames(logic, timeline)
        val serveEvents = logic.getJSONArray("serve_events")
        val endEvents = logic.getJSONArray("rally_end_events")
        val rallies = logic.getJSONArray("rallies")

        val elapsed = (SystemClock.elapsedRealtimeNanos() - started) / 1e9
        val modelSec = modelNanos.value / 1e9
        // The rates are windows per second: modelFps over model time, pipelineFps over wall time,
        // and inputFps over the packing time measured in inferBatch.
        val fpsModel = if (modelSec > 0.0) predictions.size / modelSec else 0.0
        val fpsE2e = if (elapsed > 0.0) predictions.size / elapsed else 0.0
        val decodeFps = if (inputNanos.value > 0L) predictions.size / (inputNanos.value / 1e9) else 0.0
        val warnings = listOfNotNull(decodeFailure.get(), partialWarning)
        val decodedFrameCount = decodedFrames.get()
        emitProgress("后处理完成", predictions.size, predictions.size, started, inputNanos.value, decodeNanos.value, resizeNanos.value, packNanos.value, modelNanos.value, fps, predictions.lastOrNull()?.optDouble("anchorSec") ?: 0.0, backend)

        val result = org.json.JSONObject().apply {
          put("success", true)
          put("model", modelFile.name)
          put("backend", backend)
          put("videoPath", videoPath)
          put("videoFps", fps)
          put("timelineVersion", 1)
          put("timeBase", "source_video_pts")
          put("durationSec", durationSec)
          put("predictionCount", predictions.size)
          put("plannedPredictionCount", windows.size)
          put("serveEventCount", serveEvents.length())
          put("endEventCount", endEvents.length())
          put("rallyCount", rallies.length())
          put("elapsedSec", elapsed)
          put("inputSec", inputNanos.value / 1e9)
          put("decodeSec", decodeNanos.value / 1e9)
          put("resizeSec", resizeNanos.value / 1e9)
          put("packSec", packNanos.value / 1e9)
          put("modelSec", modelSec)
          put("modelFps", fpsModel)
          put("inputFps", decodeFps)
          put("pipelineFps", fpsE2e)
          // Counts only needed frames that were actually decoded, so an early decode stop lowers
          // it.
          val neededFrames = windowsByFrame.keys.count { it < decodedFrameCount }
          put("inputShape", org.json.JSONArray(listOf(1, config.channels, config.frames, config.height, config.width)))
          put("neededFrames", neededFrames)
          put("totalFrames", decodedFrameCount)
          put("plannedTotalFrames", totalFrames)
          put("partial", warnings.isNotEmpty())
          if (warnings.isNotEmpty()) put("warning", warnings.joinToString("；"))
          put("serves", serveEvents)
          put("ends", endEvents)
          put("rallies", rallies)
          put("scoring", logic.getJSONObject("scoring"))
          put("logicVersion", logic.getJSONObject("scoring").optString("logic_version", "yujian-cpp-1"))
          put("samplePredictions", org.json.JSONArray(predictions.take(8)))
        }
        val resultStore = YuJianResultStore(context)
        // The callback turns store progress into the same event shape; maxOf(1, total) avoids
        // dividing by zero when there are no rallies.
        resultStore.persist(videoPath, result, rallies, durationSec, System.currentTimeMillis(), null, false, { processed, total ->
          progress?.invoke(JSONObject().put("stage", "切回合中").put("processed", processed).put("total", total).put("percent", processed.toDouble() / maxOf(1, total)).put("elapsedSec", (SystemClock.elapsedRealtimeNanos() - started) / 1e9))
        }, ::ensureNotCancelled)
        result.toString()
      } finally {
        // The reader is closed on success, failure and cancel alike.
        reader.close()
      }
    } catch (error: AnalysisCancelledException) {
      Log.i("YuJianAnalyzer", "analysis cancelled by user")
      org.json.JSONObject().apply {
        put("success", false)
        put("cancelled", true)
        // The failure JSON reports best.onnx as the model name on both paths.
        put("model", "best.onnx")
        put("backend", backend)
        put("error", "用户停止分析")
        put("videoPath", videoPath)
        put("elapsedSec", (SystemClock.elapsedRealtimeNanos() - started) / 1e9)
      }.toString()
    } catch (error: Throwable) {
      Log.e("YuJianAnalyzer", "analyze failed", error)
      org.json.JSONObject().apply {
        put("success", false)
        put("model", "best.onnx")
        put("backend", backend)
        put("error", error.message ?: error.toString())
        put("videoPath", videoPath)
        put("elapsedSec", (SystemClock.elapsedRealtimeNanos() - started) / 1e9)
      }.toString()
    }
  }

  /** 解码线程与推理线程共同累计的各阶段耗时（纳秒）。 */
  private class NanoCounter(var value: Long = 0L)

  /**
   * Passes the same thread count to XNNPACK as to ONNX Runtime intra-op threads and returns the
   * label used for backend.
   */
  private fun addXnnpackBackend(options: OrtSession.SessionOptions, intraThreads: Int): String {
    val xnnOptions = mapOf("intra_op_num_threads" to intraThreads.toString())
    options.addXnnpack(xnnOptions)
    return "ONNX Runtime Android XNNPACK + PTS prefetch decode"
  }

  private fun inferBatch(
    inputFloats: FloatBuffer,
    packer: X3dInputPacker,
    inputNanos: NanoCounter,
    config: DeployConfig,
    model: OfflineRallyModel,
    modelNanos: NanoCounter,
    env: OrtEnvironment,
    windows: List<OfflineWindow>,
    predictions: ArrayList<org.json.JSONObject>,
    started: Long,
    decodeNanos: NanoCounter,
    resizeNanos: NanoCounter,
    packNanos: NanoCounter,
    fps: Double,
    backend: String,
    rawFrameBytes: ConcurrentHashMap<Int, ByteArray>,
    timeline: VideoTimeline,
    frameWindowCounts: HashMap<Int, Int>,
    batch: List<Int>,
  ) {
    // Checked before packing so a cancel stops the consumer between windows.
    ensureNotCancelled()
    if (batch.isEmpty()) return
    val inputStart = SystemClock.elapsedRealtimeNanos()
    // clear resets position to 0, and the limit then covers exactly batch.size windows of floats.
    inputFloats.clear()
    inputFloats.limit(packer.windowFloats * batch.size)
    batch.forEachIndexed { batchPosition, windowIndex ->
      packer.putWindow(inputFloats, batchPosition) { index ->
        val frameIndex = windows[windowIndex].frameIndices[index]
        // Uses frameIndices, which may repeat a frame, so the packed window keeps the configured
        // time order; the bytes must still be present, which releaseWindowFrames guarantees until
        // the last window using them is done.
        rawFrameBytes[frameIndex] ?: throw IllegalStateException("缺少已预处理帧: $frameIndex")
      }
    }
    // The packer advanced the position, so it is reset before the buffer is handed to a model.
    inputFloats.position(0)
    inputNanos.value += SystemClock.elapsedRealtimeNanos() - inputStart
    val gpu = model.gpu
    val outputs = if (gpu != null) {
      val inferenceStart = SystemClock.elapsedRealtimeNanos()
      val result = gpu.run(inputFloats, batch.size)
      modelNanos.value += SystemClock.elapsedRealtimeNanos() - inferenceStart
      result
    } else {
      // Input tensor shape is batch × channels × frames × height × width.
      val inputShape = longArrayOf(batch.size.toLong(), config.channels.toLong(), config.frames.toLong(), config.height.toLong(), config.width.toLong())
      OnnxTensor.createTensor(env, inputFloats, inputShape).use { inputTensor ->
        val inferenceStart = SystemClock.elapsedRealtimeNanos()
        val ort = checkNotNull(model.ort)
        ort.run(mapOf(config.inputName to inputTensor)).use { result ->
          modelNanos.value += SystemClock.elapsedRealtimeNanos() - inferenceStart
          // Output 0 is taken as the serve logits and output 1 as the end logits; the tensors are
          // read before the result is closed by use.
          extractBatchFloatArrays(result.get(0).value) to extractBatchFloatArrays(result.get(1).value)
        }
      }
    }
    val serveLogits = outputs.first
    val endLogits = outputs.second
    // Each window needs exactly one serve row and one end row.
    if (serveLogits.size != batch.size || endLogits.size != batch.size) {
      throw IllegalStateException("Model batch output size mismatch: input=${batch.size} serve=${serveLogits.size} end=${endLogits.size}")
    }
    batch.forEachIndexed { batchPosition, windowIndex ->
      val window = windows[windowIndex]
      predictions += org.json.JSONObject().apply { put("anchorSec", window.anchorSec);put("anchorFrame", timeline.nearest(window.anchorSec));put("serve_logits", org.json.JSONArray(serveLogits[batchPosition].toList()));put("end_logits", org.json.JSONArray(endLogits[batchPosition].toList())) }
      // Frame bytes are released right after the prediction is stored so memory follows only
      // windows still pending.
      releaseWindowFrames(frameWindowCounts, rawFrameBytes, window)
    }
    val processed = predictions.size
    // With one window per batch, progress is emitted for the first window, every tenth, and the
    // last; for 25 windows that is 1, 10, 20 and 25.
    if (processed == batch.size || processed % 10 == 0 || processed == windows.size) {
      emitProgress("正在分析", processed, windows.size, started, inputNanos.value, decodeNanos.value, resizeNanos.value, packNanos.value, modelNanos.value, fps, windows[batch.last()].anchorSec, backend)
      Log.i("YuJianAnalyzer", "opencv offline batch size=${batch.size} windows=$processed/${windows.size} frame_buffer=${rawFrameBytes.size}")
    }
  }

  /**
   * Decrements the remaining-use count for each unique frame of the window and drops the bytes at
   * zero; a frame shared by 3 windows is freed after the third of them.
   */
  private fun releaseWindowFrames(counts: HashMap<Int, Int>, frameBytes: ConcurrentHashMap<Int, ByteArray>, window: OfflineWindow) {
    for (frame in window.uniqueIndices) {
      val remaining = (counts[frame] ?: 0) - 1
      if (remaining <= 0) { counts.remove(frame); frameBytes.remove(frame) }
      else counts[frame] = remaining
    }
  }

  /**
   * Anchors are spaced inferStrideFrames / averageFps seconds apart, starting maxPreSec after the
   * first frame and ending maxPostSec before the last. Example: 30 fps, stride 15 frames gives 0.5
   * s; a video from 0 to 10 s with 1 s pre and post gives floor((9 - 1) / 0.5) + 1 = 17 anchors at
   * 1.0, 1.5, …, 9.0.
   */
  private fun buildAnchors(config: DeployConfig, timeline: VideoTimeline): List<Double> {
    val preSec = config.maxPreSec
    val postSec = config.maxPostSec
    val stride = config.inferStrideFrames / timeline.averageFps
    val anchorStart = timeline.seconds(0) + preSec
    val anchorEnd = timeline.seconds(timeline.size - 1) - postSec
    // A video shorter than pre plus post gives a negative span, and the count is clamped to 0
    // windows.
    val count = (kotlin.math.floor((anchorEnd - anchorStart) / stride).toInt() + 1).coerceAtLeast(0)
    return List(count) { index -> anchorStart + index * stride }
  }

  private fun buildWindows(config: DeployConfig, timeline: VideoTimeline): List<OfflineWindow> =
    buildAnchors(config, timeline).map { anchor ->
      val offsets = config.preTimes.map { -it.toDouble() } + config.postTimes
      val indices = offsets.map { timeline.nearest(anchor + it) }.toIntArray()
      // The unique set removes frames that two offsets snapped to, so they are decoded, counted
      // and released once.
      OfflineWindow(anchor, indices, indices.toSet())
    }

  /** Flutter 的 pubspec assets 在 APK 里都存放在 "flutter_assets/" 目录下。 */
  private fun copyFlutterAssetToFile(assetPath: String): File {
    val modelDir = File(context.filesDir, assetPath.substringBeforeLast('/').substringAfterLast('/'))
    modelDir.mkdirs()
    val target = File(modelDir, assetPath.substringAfterLast('/'))
    context.assets.open("flutter_assets/$assetPath").use { input ->
      target.outputStream().use { out -> input.copyTo(out) }
    }
    return target
  }


  /** 向进度回调发 JSON 事件，各阶段耗时以纳秒传入。 */
  private fun emitProgress(
    stage: String,
    processed: Int,
    total: Int,
    startedNanos: Long,
    inputNanos: Long,
    decodeNanos: Long,
    resizeNanos: Long,
    packNanos: Long,
    modelNanos: Long,
    videoFps: Double,
    anchorSec: Double,
    backend: String,
  ) {
    // Every rate divides processed windows by the matching seconds and is 0 when no time has been
    // recorded; percent is a fraction, e.g. 50 of 200 gives 0.25.
    val elapsed = (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1e9
    val inputSec = inputNanos / 1e9
    val decodeSec = decodeNanos / 1e9
    val resizeSec = resizeNanos / 1e9
    val packSec = packNanos / 1e9
    val modelSec = modelNanos / 1e9
    val inputFps = if (inputSec > 0.0) processed / inputSec else 0.0
    val modelFps = if (modelSec > 0.0) processed / modelSec else 0.0
    val e2eFps = if (elapsed > 0.0) processed / elapsed else 0.0
    val percent = if (total > 0) processed.toDouble() / total else 0.0
    val event = org.json.JSONObject().apply {
      put("stage", stage)
      put("processed", processed)
      put("total", total)
      put("percent", percent)
      put("elapsedSec", elapsed)
      put("inputSec", inputSec)
      put("decodeSec", decodeSec)
      put("resizeSec", resizeSec)
      put("packSec", packSec)
      put("modelSec", modelSec)
      put("inputFps", inputFps)
      put("modelFps", modelFps)
      put("pipelineFps", e2eFps)
      put("videoFps", videoFps)
      put("currentAnchorSec", anchorSec)
      put("backend", backend)
      put("model", "best.onnx")
    }
    Log.i("YuJianAnalyzer", event.toString())
    progress?.invoke(event)
  }

  /** 加载 OpenCV 本地库，失败时抛出异常。 */
  private fun ensureOpenCvReady() {
    Log.d("OpenCV/StaticHelper", "First attempt to load libs")
    Log.d("OpenCV/StaticHelper", "Trying to load library opencv_java4")
    try {
      // UnsatisfiedLinkError is turned into an IllegalStateException by error, which the caller's
      // catch reports as failure JSON.
      System.loadLibrary("opencv_java4")
      Log.d("OpenCV/StaticHelper", "Library opencv_java4 loaded")
    } catch (e: UnsatisfiedLinkError) {
      Log.d("OpenCV/StaticHelper", "Cannot load library \"opencv_java4\"")
      e.printStackTrace()
      Log.d("OpenCV/StaticHelper", "First attempt to load libs fails")
      error("OpenCV initLocal failed")
    }
    Log.d("OpenCV/StaticHelper", "First attempt to load libs is OK")
    // 加载成功后逐行打印 OpenCV 信息
    Core.getBuildInformation().split(System.getProperty("line.separator").toRegex()).dropLastWhile { it.isEmpty() }.forEach { line ->
      Log.i("OpenCV/StaticHelper", line)
    }
  }

  // ── 提取 ORT 输出 ──

  private fun extractBatchFloatArrays(value: Any): Array<FloatArray> {
    // Turns an ORT output into one FloatArray per batch row: a 2-D float output gives its rows
    // directly, a bare FloatArray becomes a single row, and a deeper array reduces each row with
    // single, which throws unless that row holds exactly one inner array.
    return when (value) {
      is Array<*> -> {
        if (value.isEmpty()) error("empty tensor output")
        Array(value.size) { index ->
          when (val row = value[index]) {
            is FloatArray -> row
            is Array<*> -> extractBatchFloatArrays(row).single()
            else -> error("unsupported output row type: ${row!!::class.java}")
          }
        }
      }
      is FloatArray -> arrayOf(value)
      else -> error("unsupported output type: ${value::class.java}")
    }
  }

  /**
   * Descends through first elements until it reaches a FloatArray, failing on an empty or
   * non-float level.
   */
  private fun extractFirstFloatArray(value: Any): FloatArray {
    return when (value) {
      is Array<*> -> {
        val first = if (value.isEmpty()) null else value[0]
        when {
          first == null -> error("empty tensor output")
          first is FloatArray -> first
          first is Array<*> -> extractFirstFloatArray(first)
          else -> error("unsupported output row type: ${first::class.java}")
        }
      }
      is FloatArray -> value
      else -> error("unsupported output type: ${value::class.java}")
    }
  }

  /** 按事件里的时间把帧号对齐到视频时间轴，递归处理嵌套的对象和数组。 */
  private fun normalizeEventFrames(value: Any, timeline: VideoTimeline) {
    when (value) {
      is org.json.JSONArray -> {
        for (index in 0 until value.length()) normalizeEventFrames(value.get(index), timeline)
      }
      is org.json.JSONObject -> {
        // Only objects with both keys are rewritten, and the frame is always recomputed from time.
        if (value.has("frame") && value.has("time")) {
          value.put("frame", timeline.nearest(value.getDouble("time")))
        }
        // serve_time and end_time gain matching serve_frame and end_frame keys, created if absent.
        listOf("serve", "end").forEach { prefix ->
          if (value.has("${prefix}_time")) {
            value.put("${prefix}_frame", timeline.nearest(value.getDouble("${prefix}_time")))
          }
        }
        // The keys are copied to a list before recursing, so the object is walked only over a
        // fixed key set.
        value.keys().asSequence().toList().forEach { key ->
          normalizeEventFrames(value.get(key), timeline)
        }
      }
    }
  }

  /** 单帧预处理耗时统计。 */
  private class WindowTiming {
    var resizeNanos = 0L
    var packNanos = 0L
  }

  /**
   * 单帧预处理：resize 到 config 尺寸，保留原始像素字节（尺寸 = H×W×3 UINT8）。
   * 归一化在 batch 打包时完成，一帧若被多个窗口命中，本函数只做一次，多窗口复用字节缓冲。
   */
  private fun preprocessBgrFrame(
    frameBgr: Mat,
    config: DeployConfig,
    timing: WindowTiming,
  ): ByteArray {
    val height = config.height
    val width = config.width
    val channels = 3
    // At 224×224 this is 224 × 224 × 3 = 150528 bytes per frame.
    val byteCount = height * width * channels
    val resized = Mat()
    val rgb = Mat()
    var phaseStart = SystemClock.elapsedRealtimeNanos()
    return try {
      // Resize happens before colour conversion so cvtColor only touches the small image; both
      // steps are counted as resize time.
      Imgproc.resize(frameBgr, resized, Size(width.toDouble(), height.toDouble()))
      Imgproc.cvtColor(resized, rgb, Imgproc.COLOR_BGR2RGB)
      val packed = ByteArray(byteCount)
      timing.resizeNanos += (SystemClock.elapsedRealtimeNanos() - phaseStart)
      phaseStart = SystemClock.elapsedRealtimeNanos()
      // Copies the RGB pixels row by row into the array, so the Mat must be 8-bit with 3 channels
      // at the configured size.
      rgb.get(0, 0, packed)
      timing.packNanos += (SystemClock.elapsedRealtimeNanos() - phaseStart)
      packed
    } finally {
      // The temporary Mats are released even if resize or the copy throws; the input frame stays
      // owned by the caller.
      resized.release()
      rgb.release()
    }
  }
}
