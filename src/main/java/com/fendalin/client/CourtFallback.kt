/*
 * Holds one Closeable engine built by create, whose argument is the GPU flag. If building on GPU
 * fails, or a run block throws while on GPU, the engine is closed, usingGpu turns false,
 * onFallback is told and a CPU engine replaces it. On CPU, errors propagate. run and close are
 * synchronized, so a swap never interleaves with close.
 */
package com.fendalin.client

import java.io.Closeable

/** Owns one model engine and permanently falls back from GPU to CPU after any failure. */
class CourtFallback<T : Closeable>(
  private val create: (Boolean) -> T,
  usingGpu: Boolean = true,
  private val onFallback: (Exception) -> Unit = { ignoreFallbackError(it) },
) : Closeable {
  var usingGpu = usingGpu
    private set
  private var active: T?

  init {
    active = try {
      create(usingGpu)
    } catch (error: Exception) {
      if (!usingGpu) throw error
      this.usingGpu = false
      onFallback(error)
      create(false)
    }
  }

  @Synchronized
  fun <R> run(block: (T) -> R): R {
    val current = active ?: error("Court model closed")
    return try {
      block(current)
    } catch (error: Exception) {
      if (!usingGpu) throw error
      // Active is cleared first, so if close or create(false) throws, later runs fail with "Court
      // model closed".
      active = null
      current.close()
      usingGpu = false
      onFallback(error)
      val fallback = create(false)
      active = fallback
      block(fallback)
    }
  }

  companion object {
    @JvmStatic fun ignoreFallbackError(error: Exception): Any = Unit
  }

  @Synchronized override fun close() {
    val current = active
    active = null
    current?.close()
  }
}
