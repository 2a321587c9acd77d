/* Stand-in for the TrackNet part of the app's libyujian_tracknet.so: YuJianTrackNet's benchmark
 * run, LiveTrackNet and CombinedTrackNetSession. The ncnn/Vulkan network is replaced by the
 * background-difference detector of tracker.h; frames come from ffmpeg (video_io.h), from the
 * caller's OpenCV Mats, and background samples from the callers' loadBackgroundFrame. */
#include <sys/stat.h>
#include "jni_util.h"
#include "mat_access.h"
#include "tracker.h"
#include "video_io.h"

static int has_model(JNIEnv *env, const char *dir) {
  char path[4096];
  struct stat st;
  for (int i = 0; i < 2; i++) {
    snprintf(path, sizeof path, "%s/%s", dir, i ? "tracknet.bin" : "tracknet.param");
    if (stat(path, &st) != 0 || !S_ISREG(st.st_mode)) {
      throw_java(env, "java/io/FileNotFoundException", path);
      return 0;
    }
  }
  return 1;
}

/* inference.window_stride of a TrackNet config (8 when absent); sets *gpu from inference.gpu. */
static int config_stride(JNIEnv *env, jstring config_path, int *gpu) {
  char *path = jstr_dup(env, config_path);
  jobject cfg = json_load(env, path);
  free(path);
  jobject inference = json_obj(env, cfg, "inference");
  int stride = (int)json_num(env, inference, "window_stride", 8);
  if (gpu) *gpu = json_bool(env, inference, "gpu", 1);
  return (*env)->ExceptionCheck(env) ? 0 : stride < 1 ? 1 : stride;
}

/* Up to 32 background samples spread evenly over the frames, asked from owner.loadBackgroundFrame
 * (frame index, width, height) -> RGB bytes; report(i, n) after each. Returns the sample count. */
typedef void (*bg_report_t)(JNIEnv *, jobject, int, int, void *);

static int load_background(JNIEnv *env, jobject owner, long long total, int w, int h, unsigned char *bg,
                           bg_report_t report, void *ctx) {
  jmethodID load = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, owner), "loadBackgroundFrame", "(JII)[B");
  if (!load) return 0;
  int n = total < BG_SAMPLES ? (int)(total > 0 ? total : 1) : BG_SAMPLES;
  unsigned char **samples = calloc(n, sizeof(unsigned char *));
  int got = 0;
  for (int i = 0; i < n; i++) {
    jbyteArray rgb = (jbyteArray)(*env)->CallObjectMethod(env, owner, load, (jlong)(i * total / n), w, h);
    if ((*env)->ExceptionCheck(env)) break;
    if (!rgb || (*env)->GetArrayLength(env, rgb) != w * h * 3) {
      throw_java(env, "java/lang/IllegalStateException", "background frame missing or of the wrong size");
      break;
    }
    jbyte *p = (*env)->GetByteArrayElements(env, rgb, NULL);
    samples[got] = malloc(TRACK_PLANE);
    track_scale((unsigned char *)p, w, h, (size_t)w * 3, 0, samples[got++]);
    (*env)->ReleaseByteArrayElements(env, rgb, p, JNI_ABORT);
    (*env)->DeleteLocalRef(env, rgb);
    if (report) report(env, owner, i + 1, n, ctx);
    if ((*env)->ExceptionCheck(env)) break;
  }
  if (!(*env)->ExceptionCheck(env)) track_median(samples, got, bg);
  for (int i = 0; i < got; i++) free(samples[i]);
  free(samples);
  return (*env)->ExceptionCheck(env) ? 0 : got;
}

/* ---- YuJianTrackNet.nativeBenchmark ---- */

typedef struct { jmethodID progress; double start; } bench_t;

static void bench_bg_report(JNIEnv *env, jobject owner, int i, int n, void *ctx) {
  bench_t *b = ctx;
  (*env)->CallVoidMethod(env, owner, b->progress, i, n, now_sec() - b->start);
}

JNIEXPORT void JNICALL Java_com_fendalin_client_YuJianTrackNet_nativeBenchmark(
    JNIEnv *env, jobject self, jstring video_path, jstring config_path, jlong expected, jstring model_dir) {
  int gpu = 1;
  int stride = config_stride(env, config_path, &gpu);
  if (!stride) return;
  /* The benchmark runs on the GPU only, with no CPU fallback. */
  if (!gpu) { throw_java(env, "java/lang/UnsupportedOperationException", "TrackNet needs the Vulkan GPU; the config turns it off"); return; }
  char *dir = jstr_dup(env, model_dir), *path = jstr_dup(env, video_path);
  jclass cls = (*env)->GetObjectClass(env, self);
  jmethodID on_gpu = (*env)->GetMethodID(env, cls, "onGpuReady", "(Ljava/lang/String;)V");
  jmethodID on_stage = (*env)->GetMethodID(env, cls, "onStageTiming", "(DDDDDD)V");
  jmethodID on_progress = (*env)->GetMethodID(env, cls, "onProgress", "(JJJDDZ)V");
  jmethodID is_cancelled = (*env)->GetMethodID(env, cls, "isCancelled", "()Z");
  bench_t bt = {(*env)->GetMethodID(env, cls, "onBackgroundProgress", "(IID)V"), now_sec()};
  video_info_t info = {0};
  unsigned char *bg = malloc(TRACK_PLANE), *plane = malloc(TRACK_PLANE), *frame = NULL;
  child_t dec = {0};
  if ((*env)->ExceptionCheck(env) || !has_model(env, dir)) goto done;
  if (!video_probe(path, &info)) { throw_java(env, "java/io/IOException", "cannot read video stream"); goto done; }
  long long total = expected > 0 ? expected : info.frames;
  (*env)->CallVoidMethod(env, self, on_gpu, (*env)->NewStringUTF(env, "host stand-in"));
  if ((*env)->ExceptionCheck(env)) goto done;
  double t0 = now_sec();
  if (!load_background(env, self, total, info.width, info.height, bg, bench_bg_report, &bt)) goto done;
  double background = now_sec() - t0, decode = 0, color = 0, model = 0, post = 0, bridge = 0;
  size_t size = (size_t)info.width * info.height * 3;
  frame = malloc(size);
  if (!video_decode(&dec, path, "rgb24")) { throw_java(env, "java/io/IOException", "cannot start ffmpeg"); goto done; }
  long long frames = 0, windows = 0, visible = 0;
  int cancelled = 0;
  for (;;) {
    double t = now_sec();
    cancelled = (*env)->CallBooleanMethod(env, self, is_cancelled);
    bridge += now_sec() - t;
    if (cancelled || (*env)->ExceptionCheck(env)) break;
    t = now_sec();
    if (!video_next(&dec, frame, size)) break;
    decode += now_sec() - t; t = now_sec();
    track_scale(frame, info.width, info.height, (size_t)info.width * 3, 0, plane);
    color += now_sec() - t; t = now_sec();
    double x, y;
    visible += track_detect(plane, bg, &x, &y);
    model += now_sec() - t;
    frames++;
    if (frames % stride == 0) {
      windows++;
      t = now_sec();
      (*env)->CallVoidMethod(env, self, on_stage, background, decode, color, 0.0, model, post);
      if (!(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, self, on_progress, frames, total, windows, now_sec() - bt.start, bridge, JNI_FALSE);
      bridge += now_sec() - t;
      if ((*env)->ExceptionCheck(env)) break;
    }
  }
  if (!(*env)->ExceptionCheck(env)) {
    if (!cancelled && frames % stride) windows++;
    (*env)->CallVoidMethod(env, self, on_stage, background, decode, color, 0.0, model, post);
    if (!(*env)->ExceptionCheck(env))
      (*env)->CallVoidMethod(env, self, on_progress, frames, total, windows, now_sec() - bt.start, bridge, JNI_TRUE);
  }
done:
  child_end(&dec);
  free(info.pts_us);
  free(frame); free(plane); free(bg); free(dir); free(path);
}

/* ---- LiveTrackNet ---- */

#define STALL_SEC 1.0   /* a media clock gap (or step back) this large means the view was interrupted */

typedef struct {
  int stride, gpu, cancelled, samples, rebuilds, motion;
  long long submits, windows;
  double first_sec, last_sec;
  long long *sources;
  int nsources;
} live_t;

JNIEXPORT jlong JNICALL Java_com_fendalin_client_LiveTrackNet_nativeCreate(
    JNIEnv *env, jobject self, jstring directory, jstring config, jdouble fps, jboolean use_gpu) {
  char *dir = jstr_dup(env, directory);
  int ok = has_model(env, dir);
  free(dir);
  int stride = ok ? config_stride(env, config, NULL) : 0;
  if (!stride) return 0;
  live_t *l = calloc(1, sizeof(live_t));
  l->stride = stride;
  l->gpu = use_gpu;
  l->first_sec = -1;
  return (jlong)(intptr_t)l;
}

/* Live frames arrive as (capture time, media clock in seconds, frame index); no pixels reach this
 * entry. The first 32 frames make the background; a media clock gap or step back means the view
 * was interrupted (motion) and the background is rebuilt; once it is ready, every stride frames
 * make a window. */
JNIEXPORT void JNICALL Java_com_fendalin_client_LiveTrackNet_nativeSubmit(
    JNIEnv *env, jobject self, jlong handle, jlong timestamp_us, jdouble media_sec, jlong index) {
  live_t *l = (live_t *)(intptr_t)handle;
  if (l->cancelled) return;
  l->motion = l->submits > 0 && (media_sec < l->last_sec || media_sec - l->last_sec > STALL_SEC);
  l->submits++;
  if (l->first_sec < 0) l->first_sec = media_sec;
  l->last_sec = media_sec;
  if (l->motion) {
    l->rebuilds++;
    l->samples = 0;
  }
  if (l->samples < BG_SAMPLES) l->samples++;
  else if (l->submits % l->stride == 0) l->windows++;
}

static void live_state(sb_t *b, live_t *l) {
  double seconds = l->last_sec - l->first_sec;
  sb_printf(b, "\"failed\":false,\"motion\":%s,\"ready\":%s,\"samples\":%d,\"backgroundRebuilds\":%d,"
            "\"windows\":%lld,\"frames\":%lld,\"gpu\":%s,\"modelFps\":",
            l->motion ? "true" : "false", l->samples >= BG_SAMPLES ? "true" : "false", l->samples,
            l->rebuilds, l->windows, l->submits, l->gpu ? "true" : "false");
  sb_num(b, seconds > 0 ? l->windows * l->stride / seconds : 0.0);
}

JNIEXPORT jstring JNICALL Java_com_fendalin_client_LiveTrackNet_nativeStatus(JNIEnv *env, jobject self, jlong handle) {
  sb_t b = {0};
  sb_printf(&b, "{");
  live_state(&b, (live_t *)(intptr_t)handle);
  sb_printf(&b, "}");
  return sb_take_jstring(env, &b);
}

/* No pixels reach the live session, so its points come only from nativeComplete. */
JNIEXPORT jstring JNICALL Java_com_fendalin_client_LiveTrackNet_nativePause(JNIEnv *env, jobject self, jlong handle) {
  sb_t b = {0};
  sb_printf(&b, "{\"paused\":true,");
  live_state(&b, (live_t *)(intptr_t)handle);
  sb_printf(&b, ",\"points\":[]}");
  return sb_take_jstring(env, &b);
}

/* Keeps the decoded sample times of the recording; they time the points of nativeComplete. */
JNIEXPORT void JNICALL Java_com_fendalin_client_LiveTrackNet_nativeTimeline(
    JNIEnv *env, jobject self, jlong handle, jstring path, jlongArray stamps, jlongArray encoded, jlongArray sources) {
  live_t *l = (live_t *)(intptr_t)handle;
  free(l->sources);
  l->nsources = (*env)->GetArrayLength(env, sources);
  l->sources = malloc(sizeof(long long) * (l->nsources + 1));
  jlong *p = (*env)->GetLongArrayElements(env, sources, NULL);
  for (int i = 0; i < l->nsources; i++) l->sources[i] = p[i];
  (*env)->ReleaseLongArrayElements(env, sources, p, JNI_ABORT);
}

typedef struct { jmethodID progress; } live_bg_t;

static void live_bg_report(JNIEnv *env, jobject owner, int i, int n, void *ctx) {
  (*env)->CallVoidMethod(env, owner, ((live_bg_t *)ctx)->progress, (jlong)i, (jlong)n);
}

/* Tracks the whole recording: a background from 32 decoded frames, then one point per frame. */
JNIEXPORT jstring JNICALL Java_com_fendalin_client_LiveTrackNet_nativeComplete(
    JNIEnv *env, jobject self, jlong handle, jstring video_path, jlong frame_count, jdouble fps) {
  live_t *l = (live_t *)(intptr_t)handle;
  char *path = jstr_dup(env, video_path);
  jclass cls = (*env)->GetObjectClass(env, self);
  live_bg_t bgr = {(*env)->GetMethodID(env, cls, "onBackgroundProgress", "(JJ)V")};
  jmethodID on_progress = (*env)->GetMethodID(env, cls, "onProgress", "(JJ)V");
  video_info_t info = {0};
  child_t dec = {0};
  sb_t b = {0};
  unsigned char *bg = malloc(TRACK_PLANE), *plane = malloc(TRACK_PLANE), *frame = NULL;
  unsigned char **samples = calloc(BG_SAMPLES, sizeof(unsigned char *));
  if ((*env)->ExceptionCheck(env)) goto done;
  if (!video_probe(path, &info)) { throw_java(env, "java/io/IOException", "cannot read video stream"); goto done; }
  long long total = frame_count > 0 ? frame_count : info.frames;
  size_t size = (size_t)info.width * info.height * 3;
  frame = malloc(size);
  int n = total < BG_SAMPLES ? (int)(total > 0 ? total : 1) : BG_SAMPLES, got = 0;
  if (!video_decode(&dec, path, "rgb24")) { throw_java(env, "java/io/IOException", "cannot start ffmpeg"); goto done; }
  for (long long i = 0; got < n && !l->cancelled && video_next(&dec, frame, size); i++) {
    if (i != got * total / n) continue;
    samples[got] = malloc(TRACK_PLANE);
    track_scale(frame, info.width, info.height, (size_t)info.width * 3, 0, samples[got++]);
    live_bg_report(env, self, got, n, &bgr);
    if ((*env)->ExceptionCheck(env)) goto done;
  }
  child_end(&dec);
  track_median(samples, got, bg);
  const long long *times = l->nsources == info.frames ? l->sources : info.pts_us;
  sb_printf(&b, "{\"width\":%d,\"height\":%d,\"sourceWidth\":%d,\"sourceHeight\":%d,\"fps\":",
            TRACK_W, TRACK_H, info.width, info.height);
  sb_num(&b, fps);
  sb_printf(&b, ",\"frameTimesUs\":[");
  for (int i = 0; i < info.frames; i++) sb_printf(&b, "%s%lld", i ? "," : "", times[i]);
  sb_printf(&b, "],\"points\":[");
  long long frames = 0, visible = 0;
  if (!video_decode(&dec, path, "rgb24")) { throw_java(env, "java/io/IOException", "cannot start ffmpeg"); goto done; }
  while (!l->cancelled && video_next(&dec, frame, size)) {
    double x, y;
    track_scale(frame, info.width, info.height, (size_t)info.width * 3, 0, plane);
    int seen = track_detect(plane, bg, &x, &y);
    visible += seen;
    track_point(&b, (long)frames, frames < info.frames ? times[frames] / 1e6 : NAN, seen, x, y, frames == 0);
    frames++;
    if (frames % 30 == 0 || frames == total) {
      (*env)->CallVoidMethod(env, self, on_progress, frames, total);
      if ((*env)->ExceptionCheck(env)) goto done;
    }
  }
  sb_printf(&b, "],\"totalFrames\":%lld,\"trackedFrames\":%lld,\"visibleFrames\":%lld,\"backgroundSamples\":%d,"
            "\"cancelled\":%s,\"complete\":%s}", total, frames, visible, got,
            l->cancelled ? "true" : "false", l->cancelled ? "false" : "true");
done:
  child_end(&dec);
  for (int i = 0; i < BG_SAMPLES; i++) free(samples[i]);
  free(samples); free(frame); free(plane); free(bg); free(path); free(info.pts_us);
  if ((*env)->ExceptionCheck(env)) { free(b.p); return NULL; }
  return sb_take_jstring(env, &b);
}

JNIEXPORT void JNICALL Java_com_fendalin_client_LiveTrackNet_nativeCancel(JNIEnv *env, jobject self, jlong handle) {
  ((live_t *)(intptr_t)handle)->cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_fendalin_client_LiveTrackNet_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
  live_t *l = (live_t *)(intptr_t)handle;
  free(l->sources);
  free(l);
}

/* ---- CombinedTrackNetSession ---- */

typedef struct {
  long long total;
  int w, h, cancelled, background;
  unsigned char *bg, *plane;
  sb_t points;
  long long pushed, visible;
} combined_t;

JNIEXPORT jlong JNICALL Java_com_fendalin_client_CombinedTrackNetSession_nativeCreate(
    JNIEnv *env, jobject self, jstring model_dir, jstring config_path, jlong total, jint w, jint h) {
  char *dir = jstr_dup(env, model_dir);
  int ok = has_model(env, dir) && config_stride(env, config_path, NULL);
  free(dir);
  if (!ok) return 0;
  combined_t *c = calloc(1, sizeof(combined_t));
  c->total = total; c->w = w; c->h = h;
  c->bg = malloc(TRACK_PLANE);
  c->plane = malloc(TRACK_PLANE);
  return (jlong)(intptr_t)c;
}

/* One BGR frame; the first push builds the background from the session's loadBackgroundFrame. */
JNIEXPORT void JNICALL Java_com_fendalin_client_CombinedTrackNetSession_nativePushBgr(
    JNIEnv *env, jobject self, jlong handle, jlong mat, jlong frame_index) {
  combined_t *c = (combined_t *)(intptr_t)handle;
  if (c->cancelled) return;
  if (!c->background) {
    if (!load_background(env, self, c->total, c->w, c->h, c->bg, NULL, NULL)) return;
    c->background = 1;
  }
  int rows, cols, type;
  unsigned char *data;
  size_t step;
  if (!mat_info(env, mat, &rows, &cols, &type, &data, &step)) return;
  if (type != CV_8UC3 || rows <= 0 || cols <= 0) {
    throw_java(env, "java/lang/IllegalArgumentException", "TrackNet expects a non-empty 8-bit BGR Mat");
    return;
  }
  track_scale(data, cols, rows, step, 1, c->plane);
  double x, y;
  int seen = track_detect(c->plane, c->bg, &x, &y);
  c->visible += seen;
  track_point(&c->points, (long)frame_index, NAN, seen, x, y, c->pushed++ == 0);
}

JNIEXPORT jstring JNICALL Java_com_fendalin_client_CombinedTrackNetSession_nativeFinish(JNIEnv *env, jobject self, jlong handle) {
  combined_t *c = (combined_t *)(intptr_t)handle;
  sb_t b = {0};
  sb_printf(&b, "{\"width\":%d,\"height\":%d,\"sourceWidth\":%d,\"sourceHeight\":%d,\"totalFrames\":%lld,"
            "\"trackedFrames\":%lld,\"visibleFrames\":%lld,\"cancelled\":%s,\"complete\":%s,\"points\":[%s]}",
            TRACK_W, TRACK_H, c->w, c->h, c->total, c->pushed, c->visible, c->cancelled ? "true" : "false",
            !c->cancelled && c->pushed >= c->total ? "true" : "false", c->points.p ? c->points.p : "");
  return sb_take_jstring(env, &b);
}

JNIEXPORT void JNICALL Java_com_fendalin_client_CombinedTrackNetSession_nativeCancel(JNIEnv *env, jobject self, jlong handle) {
  ((combined_t *)(intptr_t)handle)->cancelled = 1;
}

JNIEXPORT void JNICALL Java_com_fendalin_client_CombinedTrackNetSession_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
  combined_t *c = (combined_t *)(intptr_t)handle;
  free(c->bg); free(c->plane); free(c->points.p);
  free(c);
}
