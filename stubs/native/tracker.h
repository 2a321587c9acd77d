/* Stand-in for TrackNet's shuttle detection (libyujian_tracknet.so): frames are scaled to the
 * 512x288 model plane, a background is the per-pixel median of up to 32 sampled frames, and the
 * ball is the 3x3 spot that differs most from the background when it differs enough. */
#ifndef YUJIAN_TRACKER_H
#define YUJIAN_TRACKER_H

#include "jni_util.h"

#define TRACK_W 512
#define TRACK_H 288
#define TRACK_PLANE (TRACK_W * TRACK_H * 3)
#define BG_SAMPLES 32
#define BALL_THRESHOLD 60.0   /* mean summed RGB difference of the 3x3 spot */

/* Nearest-pixel scaling of an interleaved 3-channel image to the RGB model plane. */
static inline void track_scale(const unsigned char *src, int w, int h, size_t step, int bgr, unsigned char *dst) {
  for (int y = 0; y < TRACK_H; y++) {
    const unsigned char *row = src + (size_t)((long)y * h / TRACK_H) * step;
    for (int x = 0; x < TRACK_W; x++, dst += 3) {
      const unsigned char *p = row + (size_t)((long)x * w / TRACK_W) * 3;
      dst[0] = p[bgr ? 2 : 0]; dst[1] = p[1]; dst[2] = p[bgr ? 0 : 2];
    }
  }
}

static inline void track_median(unsigned char **samples, int n, unsigned char *bg) {
  unsigned char v[BG_SAMPLES];
  for (int i = 0; i < TRACK_PLANE; i++) {
    for (int k = 0; k < n; k++) {
      unsigned char x = samples[k][i];
      int j = k;
      for (; j > 0 && v[j - 1] > x; j--) v[j] = v[j - 1];
      v[j] = x;
    }
    bg[i] = n > 0 ? v[n / 2] : 0;
  }
}

/* Ball position in model-plane pixels; returns 1 when visible. */
static inline int track_detect(const unsigned char *f, const unsigned char *bg, double *bx, double *by) {
  float *diff = malloc(sizeof(float) * TRACK_W * TRACK_H);
  for (int i = 0; i < TRACK_W * TRACK_H; i++)
    diff[i] = abs(f[i * 3] - bg[i * 3]) + abs(f[i * 3 + 1] - bg[i * 3 + 1]) + abs(f[i * 3 + 2] - bg[i * 3 + 2]);
  double best = -1;
  *bx = *by = 0;
  for (int y = 1; y < TRACK_H - 1; y++)
    for (int x = 1; x < TRACK_W - 1; x++) {
      double sum = 0;
      for (int dy = -1; dy <= 1; dy++)
        for (int dx = -1; dx <= 1; dx++) sum += diff[(y + dy) * TRACK_W + x + dx];
      if (sum > best) { best = sum; *bx = x + 0.5; *by = y + 0.5; }
    }
  free(diff);
  return best / 9.0 >= BALL_THRESHOLD;
}

static inline void track_point(sb_t *b, long frame, double time_sec, int visible, double x, double y, int first) {
  sb_printf(b, "%s{\"frame\":%ld,\"timeSec\":", first ? "" : ",", frame);
  sb_num(b, time_sec);
  sb_printf(b, ",\"visible\":%s,\"x\":%.2f,\"y\":%.2f}", visible ? "true" : "false", visible ? x : 0.0, visible ? y : 0.0);
}

#endif
