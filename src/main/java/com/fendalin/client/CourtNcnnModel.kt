/*
 * Exposes a native NCNN model through CourtFallback, whose current Engine supplies the handle that
 * predict uses. A GPU failure makes later runs use a CPU engine, and provider reports which
 * backend is active.
 */
package com.fendalin.client

import android.util.Log
import java.io.Closeable

class CourtNcnnModel(
  private val directory: String,
  private val width: Int,
  private val height: Int,
  private val outputs: Int,
  private val threads: Int,
  gpu: Boolean = true,
) : Closeable {
  /**
   * Engine is an inner class, so it opens the model with the outer class's directory, sizes,
   * outputs and threads. A zero handle throws, and on GPU that triggers the CPU fallback.
   */
  inner class Engine(gpu: Boolean) : Closeable {
    var handle: Long = open(directory, width, height, outputs, threads, gpu)
    init {
      check(handle != 0L) { "Court model returned null handle" }
      Log.i("YuJianCourt", "NCNN_READY gpu=$gpu ${describe(handle)}")
    }

    override fun close() {
      if (handle != 0L) destroy(handle)
      // Zeroing the handle keeps a repeated close from calling destroy again.
      handle = 0L
    }
  }

  /**
   * Creating backend builds the first engine while CourtNcnnModel is being constructed.
   */
  private val backend = CourtFallback(
    this::Engine,
    gpu,
    { error -> logGpuFallback(error) },
  )

  fun run(input: FloatArray): FloatArray = backend.run { predict(it.handle, input) }
  /**
   * The value changes from the Vulkan name to ncnn_cpu after a fallback.
   */
  val provider get() = if (backend.usingGpu) "ncnn_vulkan_mixed" else "ncnn_cpu"
  override fun close() = backend.close()

  private external fun open(dir: String, width: Int, height: Int, outputs: Int, threads: Int, gpu: Boolean): Long
  private external fun predict(handle: Long, input: FloatArray): FloatArray
  private external fun describe(handle: Long): String
  private external fun destroy(handle: Long)

  companion object {
    init {
      System.loadLibrary("yujian_tracknet")
    }

    @JvmStatic fun logGpuFallback(error: Exception): Any =
      Unit.also { Log.w("YuJianCourt", "NCNN_GPU_FAILED: released GPU; switching to ncnn CPU", error) }
  }
}
