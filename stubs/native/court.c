/* Stand-in for the app's libyujian_court.so (YuJianCourtCalibration.nativeProcess): one NV21 or
 * RGBA frame is turned upright, scaled into the court model's input tensor and run through the
 * caller's runModel; the per-class score maps give each pixel a class, each class present becomes
 * a polygon (the convex hull of its pixels) in upright image pixels, and the frame is returned with
 * the classes painted over it in the caller's colors (a 24-bit BMP, mirrored when asked, for
 * display only) together with the result JSON. */
#include "jni_util.h"

/* Upright pixel (x, y) of a frame rotated clockwise by rotation, as RGB. */
static void pixel(const unsigned char *in, int w, int h, int rgba, int rotation, int x, int y, unsigned char *rgb) {
  int sx = x, sy = y;
  if (rotation == 90) { sx = y; sy = h - 1 - x; }
  else if (rotation == 180) { sx = w - 1 - x; sy = h - 1 - y; }
  else if (rotation == 270) { sx = w - 1 - y; sy = x; }
  if (rgba) { memcpy(rgb, in + ((size_t)sy * w + sx) * 4, 3); return; }
  int Y = in[(size_t)sy * w + sx];
  const unsigned char *vu = in + (size_t)w * h + (size_t)(sy / 2) * w + (sx / 2) * 2;
  int V = vu[0] - 128, U = vu[1] - 128;
  int c[3] = {Y + (int)(1.402 * V), Y - (int)(0.344 * U + 0.714 * V), Y + (int)(1.772 * U)};
  for (int i = 0; i < 3; i++) rgb[i] = c[i] < 0 ? 0 : c[i] > 255 ? 255 : c[i];
}

typedef struct { double x, y; } pt_t;

static double cross(pt_t o, pt_t a, pt_t b) { return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x); }

static int pt_cmp(const void *a, const void *b) {
  const pt_t *p = a, *q = b;
  return p->x < q->x ? -1 : p->x > q->x ? 1 : p->y < q->y ? -1 : p->y > q->y;
}

/* Monotone chain; the hull replaces the first entries of p, its size is returned. */
static int hull(pt_t *p, int n) {
  if (n < 3) return n;
  qsort(p, n, sizeof(pt_t), pt_cmp);
  pt_t *h = malloc(sizeof(pt_t) * 2 * n);
  int k = 0;
  for (int i = 0; i < n; i++) {
    while (k >= 2 && cross(h[k - 2], h[k - 1], p[i]) <= 0) k--;
    h[k++] = p[i];
  }
  for (int i = n - 2, t = k + 1; i >= 0; i--) {
    while (k >= t && cross(h[k - 2], h[k - 1], p[i]) <= 0) k--;
    h[k++] = p[i];
  }
  memcpy(p, h, sizeof(pt_t) * (k - 1));
  free(h);
  return k - 1;
}

static jbyteArray bytes_of(JNIEnv *env, const void *p, size_t n) {
  jbyteArray a = (*env)->NewByteArray(env, (jsize)n);
  if (a) (*env)->SetByteArrayRegion(env, a, 0, (jsize)n, p);
  return a;
}

JNIEXPORT jobjectArray JNICALL Java_com_fendalin_client_YuJianCourtCalibration_nativeProcess(
    JNIEnv *env, jobject self, jstring config_path, jbyteArray data, jint w, jint h, jint rotation,
    jboolean mirror, jintArray colors) {
  double t0 = now_sec();
  char *path = jstr_dup(env, config_path);
  jobject cfg = json_load(env, path);
  free(path);
  int iw = (int)json_num(env, cfg, "input_width", 0), ih = (int)json_num(env, cfg, "input_height", 0);
  long outputs = (long)json_num(env, cfg, "output_elements", 0);
  jobject classes = json_arr(env, cfg, "classes");
  int nclasses = json_len(env, classes);
  if ((*env)->ExceptionCheck(env)) return NULL;
  long plane = (long)iw * ih;
  int maps = plane > 0 ? (int)(outputs / plane) : 0;
  jsize len = (*env)->GetArrayLength(env, data);
  int rgba = len == w * h * 4;
  if (w <= 0 || h <= 0 || (!rgba && len != w * h * 3 / 2) || (rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270)) {
    throw_java(env, "java/lang/IllegalArgumentException", "frame must be NV21 or RGBA of the given size, rotation 0/90/180/270");
    return NULL;
  }
  if (plane <= 0 || outputs != (long)maps * plane || (maps != nclasses && maps != nclasses + 1) ||
      (*env)->GetArrayLength(env, colors) < nclasses) {
    throw_java(env, "java/lang/IllegalStateException", "court config: output_elements must be one input-size map per class (plus background)");
    return NULL;
  }
  int uw = rotation % 180 ? h : w, uh = rotation % 180 ? w : h;
  unsigned char *in = (unsigned char *)(*env)->GetByteArrayElements(env, data, NULL);
  unsigned char *upright = malloc((size_t)uw * uh * 3);
  for (int y = 0; y < uh; y++)
    for (int x = 0; x < uw; x++) pixel(in, w, h, rgba, rotation, x, y, upright + ((size_t)y * uw + x) * 3);
  (*env)->ReleaseByteArrayElements(env, data, (jbyte *)in, JNI_ABORT);
  float *tensor = malloc(sizeof(float) * 3 * plane);
  for (int y = 0; y < ih; y++)
    for (int x = 0; x < iw; x++) {
      const unsigned char *p = upright + ((size_t)((long)y * uh / ih) * uw + (long)x * uw / iw) * 3;
      for (int c = 0; c < 3; c++) tensor[c * plane + (long)y * iw + x] = p[c] / 255.0f;
    }
  jfloatArray jin = (*env)->NewFloatArray(env, 3 * plane);
  (*env)->SetFloatArrayRegion(env, jin, 0, 3 * plane, tensor);
  free(tensor);
  double t1 = now_sec();
  jmethodID run = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "runModel", "([F)[F");
  jfloatArray jout = run ? (jfloatArray)(*env)->CallObjectMethod(env, self, run, jin) : NULL;
  if ((*env)->ExceptionCheck(env) || !jout || (*env)->GetArrayLength(env, jout) != outputs) {
    throw_java(env, "java/lang/IllegalStateException", "court model output does not match the config");
    free(upright);
    return NULL;
  }
  double t2 = now_sec();

  /* Each map pixel takes its best class; with no background map a class needs a positive score. */
  float *out = (*env)->GetFloatArrayElements(env, jout, NULL);
  int first = maps - nclasses;
  int *label = malloc(sizeof(int) * plane);
  long *count = calloc(nclasses, sizeof(long));
  for (long i = 0; i < plane; i++) {
    int best = -1;
    float score = first ? out[i] : 0.0f;
    for (int k = 0; k < nclasses; k++)
      if (out[(first + k) * plane + i] > score) { score = out[(first + k) * plane + i]; best = k; }
    label[i] = best;
    if (best >= 0) count[best]++;
  }
  (*env)->ReleaseFloatArrayElements(env, jout, out, JNI_ABORT);
  long min_pixels = plane / 1000 > 1 ? plane / 1000 : 1;
  int complete = nclasses > 0;
  sb_t b = {0};
  sb_printf(&b, "{\"width\":%d,\"height\":%d,\"model_input\":[%d,%d],\"regions\":{", uw, uh, iw, ih);
  pt_t *pts = malloc(sizeof(pt_t) * 4 * (ih + 1));
  int written = 0;
  for (int k = 0; k < nclasses; k++) {
    int n = 0;
    for (int y = 0; y < ih && count[k] >= min_pixels; y++) {
      int lo = -1, hi = -1;
      for (int x = 0; x < iw; x++) if (label[(long)y * iw + x] == k) { if (lo < 0) lo = x; hi = x; }
      if (lo < 0) continue;
      /* the outer corners of the row's first and last pixel, in upright image pixels */
      double sx = (double)uw / iw, sy = (double)uh / ih;
      pts[n++] = (pt_t){lo * sx, y * sy};
      pts[n++] = (pt_t){lo * sx, (y + 1) * sy};
      pts[n++] = (pt_t){(hi + 1) * sx, y * sy};
      pts[n++] = (pt_t){(hi + 1) * sx, (y + 1) * sy};
    }
    n = hull(pts, n);
    if (n < 3) { complete = 0; continue; }
    char *name = json_at_str(env, classes, k);
    sb_printf(&b, "%s", written++ ? "," : "");
    sb_json_str(&b, name);
    sb_printf(&b, ":[");
    for (int i = 0; i < n; i++) sb_printf(&b, "%s[%.2f,%.2f]", i ? "," : "", pts[i].x, pts[i].y);
    sb_printf(&b, "]");
    free(name);
  }
  free(pts);
  sb_printf(&b, "},\"region_pixels\":{");
  for (int k = 0; k < nclasses; k++) {
    char *name = json_at_str(env, classes, k);
    sb_printf(&b, "%s", k ? "," : "");
    sb_json_str(&b, name);
    sb_printf(&b, ":%ld", count[k]);
    free(name);
  }
  double t3 = now_sec();

  /* Classes painted half over the frame, in the caller's ARGB colors. */
  jint *argb = (*env)->GetIntArrayElements(env, colors, NULL);
  int row = (uw * 3 + 3) & ~3;
  size_t image_size = (size_t)row * uh;
  unsigned char *bmp = calloc(54 + image_size, 1);
  for (int y = 0; y < uh; y++)
    for (int x = 0; x < uw; x++) {
      const unsigned char *p = upright + ((size_t)y * uw + x) * 3;
      int k = label[(long)((long)y * ih / uh) * iw + (long)x * iw / uw];
      int ox = mirror ? uw - 1 - x : x;
      unsigned char *d = bmp + 54 + (size_t)(uh - 1 - y) * row + (size_t)ox * 3;
      for (int c = 0; c < 3; c++) {
        int v = p[c];
        if (k >= 0) v = (v + ((argb[k] >> (16 - 8 * c)) & 0xff)) / 2;
        d[2 - c] = (unsigned char)v;
      }
    }
  (*env)->ReleaseIntArrayElements(env, colors, argb, JNI_ABORT);
  double t4 = now_sec();
  unsigned int file_size = 54 + (unsigned int)image_size, header[13] = {
    file_size, 0, 54, 40, (unsigned int)uw, (unsigned int)uh, 1 | (24 << 16), 0, (unsigned int)image_size, 2835, 2835, 0, 0};
  bmp[0] = 'B'; bmp[1] = 'M';
  memcpy(bmp + 2, header, sizeof header);
  jbyteArray image = bytes_of(env, bmp, 54 + image_size);
  double t5 = now_sec();
  sb_printf(&b, "},\"complete\":%d,\"image_format\":\"bmp\",\"timing_ms\":{\"preprocess_ms\":%.3f,"
            "\"inference_bridge_ms\":%.3f,\"postprocess_ms\":%.3f,\"render_ms\":%.3f,\"encode_ms\":%.3f}}",
            complete, (t1 - t0) * 1e3, (t2 - t1) * 1e3, (t3 - t2) * 1e3, (t4 - t3) * 1e3, (t5 - t4) * 1e3);
  jbyteArray json = bytes_of(env, b.p, b.n);
  free(b.p); free(bmp); free(upright); free(label); free(count);
  jobjectArray result = (*env)->NewObjectArray(env, 2, (*env)->GetObjectClass(env, image), NULL);
  (*env)->SetObjectArrayElement(env, result, 0, image);
  (*env)->SetObjectArrayElement(env, result, 1, json);
  return result;
}
