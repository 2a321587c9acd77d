/*
 * Produces court regions for a video, reusing a per-label JSON cache when the stored key matches
 * and otherwise running segmentation and saving the outcome. The key hashes the label, path, file
 * size, modification time, target dimensions and model config, so a change to any of them forces a
 * fresh run. abort is polled between the costly steps and raises InterruptedException, and other
 * failures are logged and give null.
 */
package com.fendalin.client

import android.content.Context
import com.fendalin.client.TaskCourtKt.parseCourtRegions
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import kotlin.math.abs

object TaskCourt {
    fun prepare(
        context: Context,
        label: String,
        file: File,
        sampleSec: Double,
        width: Int,
        height: Int,
        abort: () -> Boolean,
    ): CourtRegions? {
        // Also called inside each catch, so a cancellation surfaces as an exception instead of a
        // null result.
        fun checkCancelled() { if (abort()) throw InterruptedException("已取消合辑") }
        checkCancelled()
        val startedAt = System.nanoTime()
        val configJson = try {
            context.assets.open("flutter_assets/assets/court_seg_model/config.json").bufferedReader()
                .use { it.readText() }
        } catch (e: Exception) {
            checkCancelled(); android.util.Log.w("YuJianTaskCourt", "FALLBACK grid only", e); return null
        }
        return try {
            val inputKey = "task-court-v1|$label|${file.path}|${file.length()}|${file.lastModified()}|$width|$height|$configJson".hash()
            val cacheFile = File(File(context.filesDir, "task_court_cache").apply { mkdirs() }, "${label.hash()}.json")
            val cached = runCatching { JSONObject(cacheFile.readText()) }.getOrNull()
            val cachedGeometry = cached?.takeIf { it.optString("key") == inputKey }?.optJSONObject("geometry")?.let(::parseCourtRegions)
            // A matching entry stored as incomplete is also a hit: it returns null without
            // segmenting the same inputs again.
            if (cachedGeometry != null || cached?.takeIf { it.optString("key") == inputKey }?.optString("status") == "incomplete") {
                android.util.Log.i("YuJianTaskCourt", "CACHE_HIT complete=${cachedGeometry != null}")
                return cachedGeometry
            }
            checkCancelled()
            val geometry = YuJianCourtCalibration(context).segmentVideo(file, sampleSec)
            checkCancelled()
            // Geometry is only usable when its aspect ratio matches the video's.
            val complete = abs(geometry.getDouble("width") / geometry.getDouble("height") / (width.toDouble() / height) - 1.0) < 0.02
            val regions = if (complete) parseCourtRegions(geometry) else null
            val entry = JSONObject().put("key", inputKey).put("sampleSec", sampleSec)
                .put("status", if (regions != null) "complete" else "incomplete")
                .apply { if (regions != null) put("geometry", geometry) }
            // AtomicFile keeps the previous cache file intact if this write fails, and write
            // errors are only logged.
            runCatching {
                val atomic = android.util.AtomicFile(cacheFile)
                val output = atomic.startWrite()
                try {
                    output.write(entry.toString().toByteArray())
                    atomic.finishWrite(output)
                } catch (e: Exception) {
                    atomic.failWrite(output)
                    throw e
                }
            }.onFailure { android.util.Log.w("YuJianTaskCourt", "CACHE_WRITE_FAILED", it) }
            android.util.Log.i("YuJianTaskCourt", "SEGMENT_DONE complete=${regions != null} sample=$sampleSec seconds=${(System.nanoTime() - startedAt) / 1_000_000_000.0}; model released")
            regions
        } catch (e: Exception) {
            checkCancelled(); android.util.Log.w("YuJianTaskCourt", "FALLBACK grid only", e); null
        }
    }

    private fun String.hash(): String = MessageDigest.getInstance("SHA-256")
        .digest(toByteArray()).joinToString("") { toHexString(it) }

    /**
     * Formats a byte as two lowercase hex digits; e.g. -1 becomes ff.
     */
    @JvmStatic fun toHexString(value: Byte) = "%02x".format(value)
}
