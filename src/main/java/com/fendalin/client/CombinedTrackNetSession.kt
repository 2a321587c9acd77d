/*
 * Runs one native TrackNet session over a video and also reads background frames from that video.
 * The constructor copies the config and the model files into app storage, then creates the native
 * handle. Callers push decoded BGR frames with pushBgr and call finish once to get the JSON
 * result, which destroys the handle. loadBackgroundFrame reads frames through the retriever on its
 * own and returns packed RGB bytes. cancel only signals the native side, while close destroys any
 * live handle and always releases the retriever.
 */
package com.fendalin.client

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import org.json.JSONObject
import org.opencv.core.Mat

/** Native TrackNet session fed with decoded BGR frames; also samples background frames from the video. */
class CombinedTrackNetSession @Throws(IOException::class) constructor(
  context: Context,
  private val videoPath: String,
  private val totalFrames: Long,
  private val sourceWidth: Int,
  private val sourceHeight: Int,
) : Closeable {
  /**
   * The native library loads when the companion object is initialized, so it is in place before
   * the first external call.
   */
  companion object {
    init {
      System.loadLibrary("yujian_tracknet")
    }
  }

  /**
   * Zero means there is no live native session: nativeCreate sets the handle, and both finish and
   * close reset it to zero.
   */
  private var handle = 0L
  private var finished = false
  private val retriever = MediaMetadataRetriever().apply { setDataSource(videoPath) }
  /**
   * Duration in milliseconds, or 0 when the metadata is missing or not numeric; only the pre-P
   * path in loadBackgroundFrame reads it.
   */
  private val videoDurationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
    ?.toLongOrNull()
    ?: 0L

  /**
   * The model files are copied into app storage on every construction, overwriting earlier copies.
   * The config comes from the bundled assets; the param and bin files come from LocalModelManager.
   * If this fails, the retriever opened above is released before the error is rethrown.
   */
  init {
    try {
    val modelDir = File(context.filesDir, "tracknet_combined").apply { mkdirs() }
    listOf("config.json", "tracknet.param", "tracknet.bin").forEach { name ->
      val input = if (name == "config.json") {
        context.assets.open("flutter_assets/assets/tracknetv3_mobile/$name")
      } else {
        FileInputStream(LocalModelManager(context).file("tracknet", name))
      }
      input.use { stream ->
        File(modelDir, name).outputStream().use(stream::copyTo)
      }
    }
    handle = nativeCreate(
      modelDir.absolutePath,
      File(modelDir, "config.json").absolutePath,
      totalFrames,
      sourceWidth,
      sourceHeight,
    )
    } catch (error: Throwable) {
      retriever.release()
      throw error
    }
  }

  fun pushBgr(mat: Mat, frameIndex: Long) {
    val active = handle
    // After finish, finished is true and handle is zero, so any later push fails here before
    // reaching native code.
    check(active != 0L && !finished) { "TrackNet 联合会话已经结束" }
    nativePushBgr(active, mat.nativeObj, frameIndex)
  }

  fun loadBackgroundFrame(frameIndex: Long, width: Int, height: Int): ByteArray? {
    // The requested size must equal the source size; toRgb checks the decoded bitmap against the
    // same size.
    require(width == sourceWidth && height == sourceHeight)
    val bitmap =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        require(frameIndex <= Int.MAX_VALUE)
        retriever.getFrameAtIndex(frameIndex.toInt())
      } else {
        require(videoDurationMs > 0 && totalFrames > 0)
        // The timestamp is in microseconds: durationMs × frameIndex × 1000 / totalFrames. For
        // example, a 10000 ms clip with 300 frames maps frame 150 to 10000×150×1000/300 = 5000000
        // µs.
        retriever.getFrameAtTime(
          videoDurationMs * frameIndex * 1_000 / totalFrames,
          MediaMetadataRetriever.OPTION_CLOSEST,
        )
      }
        ?: error("无法读取 TrackNet 背景采样帧 $frameIndex")
    return bitmap.toRgb(width, height)
  }

  fun finish(): JSONObject? {
    val active = handle
    check(active != 0L && !finished) { "TrackNet 联合会话已经结束" }
    try {
      return JSONObject(nativeFinish(active))
    } finally {
      // Because this runs in finally, the handle is destroyed and cleared even when nativeFinish
      // or JSON parsing throws.
      nativeDestroy(active)
      finished = true
      handle = 0
    }
  }

  fun cancel() {
    val active = handle
    // The handle is neither destroyed nor marked finished here, so finish or close is still
    // needed.
    if (active != 0L) nativeCancel(active)
  }

  override fun close() {
    try {
      val active = handle
      // After finish the handle is zero, so close does not destroy it a second time.
      if (active != 0L) nativeDestroy(active)
    } finally {
      handle = 0
      retriever.release()
    }
  }

  /**
   * The bitmap is recycled on every path, including a size mismatch, so callers must not use it
   * afterward.
   */
  private fun Bitmap.toRgb(width: Int, height: Int): ByteArray {
    try {
      require(this.width == width && this.height == height) {
        "背景与视频解码尺寸不一致：${this.width}x${this.height} / ${width}x$height"
      }
      val pixels = IntArray(width * height)
      getPixels(pixels, 0, width, 0, 0, width, height)
      val rgb = ByteArray(pixels.size * 3)
      // A packed ARGB int holds red in bits 16–23, green in 8–15 and blue in 0–7, and toByte keeps
      // the low 8 bits. For example, 0xFF112233 becomes 0x11, 0x22, 0x33, and alpha is dropped.
      pixels.forEachIndexed { index, color ->
        rgb[index * 3] = (color shr 16).toByte()
        rgb[index * 3 + 1] = (color shr 8).toByte()
        rgb[index * 3 + 2] = color.toByte()
      }
      return rgb
    } finally {
      recycle()
    }
  }

  private external fun nativeCreate(
    modelDir: String,
    configPath: String,
    totalFrames: Long,
    width: Int,
    height: Int,
  ): Long

  private external fun nativePushBgr(handle: Long, matAddr: Long, frameIndex: Long)
  private external fun nativeFinish(handle: Long): String
  private external fun nativeDestroy(handle: Long)
  private external fun nativeCancel(handle: Long)
}
