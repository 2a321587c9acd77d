/*
 * Draws a semi-transparent score card into one reused bitmap for a montage built from consecutive
 * clip segments. getBitmap maps the presentation time onto a segment and a time inside it, and
 * asks serveHighlightLevel how strongly to light the serve region. It switches to the post-point
 * score once the rally has ended. A key of segment, level and phase lets unchanged frames return
 * the previous bitmap without redrawing. The same settings object is returned for every frame, and
 * release frees the bitmap.
 */
package com.fendalin.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.Pair;

import androidx.media3.effect.BitmapOverlay;
import androidx.media3.effect.v1_2;

import c1.p0_2;

import com.google.common.base.Preconditions;

import java.util.List;

/** Montage 比分板叠加层：远端 / 近端比分 + 发球区域高亮格。 */
final class MontageOverlay extends BitmapOverlay {
  private final List<MontageSegment> segments;
  private final ServeRegionPalette palette;
  /**
   * Drawing happens in 324×148 units scaled by 0.75, which gives the 243×111 area this bitmap
   * holds.
   */
  private final Bitmap bitmap = Bitmap.createBitmap(244, 111, Bitmap.Config.ARGB_8888);
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final v1_2 settings;
  private String lastKey = "";

  public MontageOverlay(List<MontageSegment> segments, ServeRegionPalette palette) {
    this.segments = segments;
    this.palette = palette;
    Preconditions.checkArgument(-1.0f <= -0.99f && -0.99f <= 1.0f);
    Preconditions.checkArgument(-1.0f <= 0.986f && 0.986f <= 1.0f);
    // 锚点：靠近画面左上角
    Pair<Float, Float> anchor = Pair.create(-0.99f, 0.986f);
    Pair<Float, Float> overlayAnchor = Pair.create(-1f, 1f);
    this.settings = new v1_2(1f, anchor, overlayAnchor, p0_2.c, 1f);
  }

  @Override
  public Bitmap getBitmap(long presentationTimeUs) {
    double t = presentationTimeUs / 1_000_000.0;
    // 按各段时长定位当前段
    int i = 0;
    // Subtracts whole segment durations until t falls inside one: with durations of 3 s and 5 s,
    // t=4 lands in segment 1 at 1 s. The last segment absorbs any time beyond the total, and the
    // list must not be empty, because get(0) would throw.
    while (i < segments.size() - 1
        && t >= segments.get(i).getEnd() - segments.get(i).getStart()) {
      t -= segments.get(i).getEnd() - segments.get(i).getStart();
      i++;
    }
    MontageSegment seg = segments.get(i);
    // Converts back to the segment's own clock, because rally end is compared on that scale.
    double localT = seg.getStart() + t;   // 段内时间（秒）
    int level = YuJianMontageKt.serveHighlightLevel(localT, seg.getServe(), seg.getRallyEnd(), seg.getRegion());
    // 回合结束后显示得分后的比分
    boolean pointAwardPhase = localT >= seg.getRallyEnd();
    String key = i + ":" + level + ":" + pointAwardPhase;
    if (key.equals(this.lastKey)) {   // 状态未变：复用上次的 bitmap
      return this.bitmap;
    }
    this.lastKey = key;
    Canvas canvas = new Canvas(this.bitmap);
    // Clears the earlier drawing, because the same bitmap is reused across states.
    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    canvas.scale(0.75f, 0.75f);
    // 半透明深色圆角底板
    this.paint.setColor(Color.argb(76, 10, 20, 24));
    this.paint.setStyle(Paint.Style.FILL);
    canvas.drawRoundRect(0f, 0f, 324f, 148f, 12f, 12f, this.paint);
    this.paint.setColor(0xFFFFFFFF);
    this.paint.setTextSize(48f);
    this.paint.setTextAlign(Paint.Align.LEFT);
    this.paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    this.paint.setFakeBoldText(false);
    this.paint.setStyle(Paint.Style.FILL);
    float off = (this.paint.getFontMetrics().ascent + this.paint.getFontMetrics().descent) / 2; // 文字垂直居中
    canvas.drawText("远端", 14f, 43f - off, this.paint);
    canvas.drawText("近端", 14f, 105f - off, this.paint);
    // 比分：粗体等宽字 + 描边
    this.paint.setTypeface(Typeface.create("monospace", Typeface.BOLD));
    this.paint.setFakeBoldText(true);
    this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
    this.paint.setStrokeWidth(1.5f);
    off = (this.paint.getFontMetrics().ascent + this.paint.getFontMetrics().descent) / 2;
    this.paint.setTextAlign(Paint.Align.RIGHT);   // 比分右对齐
    canvas.drawText(String.valueOf(pointAwardPhase ? seg.getAfterTop() : seg.getTop()), 174f, 43f - off, this.paint);
    canvas.drawText(String.valueOf(pointAwardPhase ? seg.getAfterBot() : seg.getBot()), 174f, 105f - off, this.paint);
    this.paint.setTextAlign(Paint.Align.LEFT);
    this.paint.setStyle(Paint.Style.FILL);
    for (int s = 1; s < 5; s++) {
      if (s != seg.getRegion()) continue;
      if (level <= 0) continue;   // 未到高亮时刻：不画底色
      int c = s - 1;
      // Region 1 to 4 maps to column (s−1)%2 and row (s−1)/2 of the 60-unit grid; for example,
      // region 3 gives the cell at (190, 74).
      float cx = (c % 2) * 60 + 190f, cy = (c / 2) * 60 + 14f;   // 2×2 发球格
      // 底色透明度随高亮级别变化
      int alpha = level * 255 / 16;
      this.paint.setColor((alpha << 24) | (palette.argb(s, 16) & 0xFFFFFF));
      canvas.drawRect(cx, cy, cx + 60, cy + 60, this.paint);
    }
    // 发球区 2×2 网格线
    this.paint.setColor(0xDCFFFFFF);
    this.paint.setStyle(Paint.Style.STROKE);
    this.paint.setStrokeWidth(2f);
    // The outline and center lines split 190..310 × 14..134 into the same four 60-unit cells that
    // the highlight fills.
    canvas.drawRect(190f, 14f, 310f, 134f, this.paint);
    canvas.drawLine(250f, 14f, 250f, 134f, this.paint);
    canvas.drawLine(190f, 74f, 310f, 74f, this.paint);
    this.paint.setStyle(Paint.Style.FILL);
    return this.bitmap;
  }

  @Override
  public void release() {
    super.release();
    this.bitmap.recycle();
  }

  @Override
  public v1_2 getOverlaySettings(long presentationTimeUs) {
    return this.settings;
  }
}
