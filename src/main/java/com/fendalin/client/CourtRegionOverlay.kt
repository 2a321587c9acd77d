/*
 * Renders each court polygon into its own tightly cropped bitmap when the overlay is built. For a
 * presentation time, state adds up the segment durations to find the current segment. That
 * segment's region picks the bitmap, and its serve highlight level sets the overlay alpha. release
 * recycles every bitmap after the base release.
 */
package com.fendalin.client

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.Pair
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.v1_2
import kotlin.math.max
import overlay.OverlayPresets

/** Overlays the court region of the current montage segment, with opacity from its serve highlight level. */
class CourtRegionOverlay(
  regions: CourtRegions,
  private val segments: List<MontageSegment>,
  width: Int,
  height: Int,
  palette: ServeRegionPalette,
) : BitmapOverlay() {
  data class Region(val bitmap: Bitmap, val x: Float, val y: Float)

  private val regions = regions.polygons.mapIndexed { index, polygon ->
    val region = index + 1
    val left = polygon.minOf { it.x }.let { kotlin.math.floor(it * width).toInt() }
    val top = polygon.minOf { it.y }.let { kotlin.math.floor(it * height).toInt() }
    val right = polygon.maxOf { it.x }.let { kotlin.math.ceil(it * width).toInt() }
    val bottom = polygon.maxOf { it.y }.let { kotlin.math.ceil(it * height).toInt() }
    /**
     * Each side is at least 1 pixel, so a degenerate polygon still gets a valid bitmap.
     */
    val bitmap = Bitmap.createBitmap(
      max(1, right - left),
      max(1, bottom - top),
      Bitmap.Config.ARGB_8888,
    )
    val path = Path()
    polygon.forEachIndexed { index, point ->
      val px = (point.x * width - left).toFloat()
      val py = (point.y * height - top).toFloat()
      if (index == 0) path.moveTo(px, py) else path.lineTo(px, py)
    }
    path.close()
    Canvas(bitmap).drawPath(path, Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = palette.argb(region, 16)
    })
    /**
     * The top-left pixel corner becomes a normalized position: x runs from -1 to 1 left to right,
     * and y from 1 to -1 top to bottom. For example, left 480 at width 1920 gives 480×2/1920−1 =
     * -0.5.
     */
    Region(bitmap, left * 2f / width - 1f, 1f - top * 2f / height)
  }

  private fun state(timeUs: Long): kotlin.Pair<Int, Int> {
    var remaining = timeUs / 1_000_000.0
    var index = 0
    // Full segment durations are subtracted while the time passes them, and the last segment
    // absorbs any overrun. For example, with segments of 2 s and 3 s, 2.5 s gives index 1 with 0.5
    // s remaining.
    while (index < segments.lastIndex && remaining >= segments[index].end - segments[index].start) {
      remaining -= segments[index].end - segments[index].start
      index++
    }
    val segment = segments[index]
    // The region index is clamped to 0..3, and the level is computed at the segment's own start
    // plus the offset.
    return (segment.region - 1).coerceIn(0, 3) to serveHighlightLevel(
      segment.start + remaining, segment.serve, segment.rallyEnd, segment.region,
    )
  }

  override fun getBitmap(timeUs: Long): Bitmap = regions[state(timeUs).first].bitmap

  override fun getOverlaySettings(timeUs: Long): v1_2 {
    val (region, level) = state(timeUs)
    val target = regions[region]
    // The bitmap's top-left corner (-1, 1) is placed at the region's background anchor.
    val overlayAnchor = Pair.create(-1f, 1f)
    val x = target.x
    val y = target.y
    require(-1f <= x && x <= 1f)
    require(-1f <= y && y <= 1f)
    val backgroundAnchor = Pair.create(x, y)
    // Alpha scales linearly with level: level 16 gives 0.2 and level 0 is fully transparent.
    val alphaScale = level * 0.2f / 16f
    require(0f <= alphaScale) { "alphaScale needs to be greater than or equal to zero." }
    return v1_2(
      alphaScale,
      backgroundAnchor,
      overlayAnchor,
      OverlayPresets.DEFAULT_SCALE,
      1f,
    )
  }

  override fun release() {
    try {
      super.release()
    } finally {
      regions.forEach { it.bitmap.recycle() }
    }
  }
}
