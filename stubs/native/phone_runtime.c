/* Stand-in for the app's libyujian_phone_runtime.so (YuJianRealtimeNative): the live session keeps
 * recent frames at the model's input size, packs windows as the rally model config samples them,
 * has a worker thread run them through the processor's runModel, turns the logits into events and
 * rallies (rally_logic.h), and hands back the session JSON at stop. Also the offline post-processing
 * and region scoring entry points. */
#include <pthread.h>
#include "jni_util.h"
#include "rally_logic.h"

typedef struct {
  JavaVM *vm;
  jobject proc;
  jmethodID run_model, on_frame, on_inference, on_error;
  int C, T, H, W, batch;
  double scale, mean[3], std[3], fps, cache_sec, interval, max_pre, max_post;
  double *offsets;                 /* window sample times relative to the anchor, T of them */
  int ns, ne;
  char **serve_names, **end_names;
  /* ring of recent frames, oldest first from head */
  int cap, count, head;
  unsigned char **rgb;
  double *times;
  long frames;
  double last_anchor;
  /* windows packed for the next model run */
  float *pending;
  double *pending_sec;
  int npending;
  /* predictions so far */
  double *psec;
  long long *pframe;
  float *pserve, *pend;
  int npred, predcap, runs, seen_serves, seen_ends, failed;
  char *error;
  /* worker */
  pthread_t thread;
  pthread_mutex_t mu;
  pthread_cond_t cv;
  int stop, job;                   /* job: pending windows handed to the worker */
} session_t;

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static session_t *g_session;

static void free_session(session_t *s) {
  for (int i = 0; i < s->cap; i++) free(s->rgb ? s->rgb[i] : NULL);
  free(s->rgb); free(s->times); free(s->offsets); free(s->pending); free(s->pending_sec);
  free(s->psec); free(s->pframe); free(s->pserve); free(s->pend); free(s->error);
  free_names(s->serve_names, s->ns);
  free_names(s->end_names, s->ne);
  pthread_mutex_destroy(&s->mu);
  pthread_cond_destroy(&s->cv);
  free(s);
}

/* The message of a pending Java exception, which is cleared. */
static char *take_exception(JNIEnv *env) {
  jthrowable t = (*env)->ExceptionOccurred(env);
  (*env)->ExceptionClear(env);
  jclass c = (*env)->GetObjectClass(env, t);
  jstring s = (jstring)(*env)->CallObjectMethod(env, t, (*env)->GetMethodID(env, c, "toString", "()Ljava/lang/String;"));
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return strdup("runModel failed"); }
  return jstr_dup(env, s);
}

static void fail(JNIEnv *env, session_t *s, char *message) {
  pthread_mutex_lock(&s->mu);
  s->failed = 1;
  free(s->error);
  s->error = message;
  pthread_mutex_unlock(&s->mu);
  (*env)->CallVoidMethod(env, s->proc, s->on_error, (*env)->NewStringUTF(env, message));
  if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static void *worker(void *arg) {
  session_t *s = arg;
  JNIEnv *env;
  /* A daemon, so a session never stopped does not keep the JVM from exiting. */
  if ((*s->vm)->AttachCurrentThreadAsDaemon(s->vm, (void **)&env, NULL) != JNI_OK) return NULL;
  int window = s->C * s->T * s->H * s->W;
  for (;;) {
    pthread_mutex_lock(&s->mu);
    while (!s->stop && !s->job) pthread_cond_wait(&s->cv, &s->mu);
    if (!s->job) { pthread_mutex_unlock(&s->mu); break; }
    int n = s->npending;
    pthread_mutex_unlock(&s->mu);

    jfloatArray input = (*env)->NewFloatArray(env, window * n);
    if (input) (*env)->SetFloatArrayRegion(env, input, 0, window * n, s->pending);
    jfloatArray output = input ? (jfloatArray)(*env)->CallObjectMethod(env, s->proc, s->run_model, input, n) : NULL;
    if ((*env)->ExceptionCheck(env) || !output) { fail(env, s, take_exception(env)); break; }
    int per = s->ns + s->ne;
    if ((*env)->GetArrayLength(env, output) != per * n) {
      char message[160];
      snprintf(message, sizeof message, "runModel returned %d floats, expected %d", (int)(*env)->GetArrayLength(env, output), per * n);
      fail(env, s, strdup(message));
      break;
    }
    float *values = malloc(sizeof(float) * per * n);
    (*env)->GetFloatArrayRegion(env, output, 0, per * n, values);
    (*env)->DeleteLocalRef(env, input);
    (*env)->DeleteLocalRef(env, output);

    pthread_mutex_lock(&s->mu);
    if (s->npred + n > s->predcap) {
      s->predcap = (s->npred + n) * 2;
      s->psec = realloc(s->psec, sizeof(double) * s->predcap);
      s->pframe = realloc(s->pframe, sizeof(long long) * s->predcap);
      s->pserve = realloc(s->pserve, sizeof(float) * s->predcap * s->ns);
      s->pend = realloc(s->pend, sizeof(float) * s->predcap * s->ne);
    }
    for (int i = 0; i < n; i++, s->npred++) {
      s->psec[s->npred] = s->pending_sec[i];
      s->pframe[s->npred] = llround(s->pending_sec[i] * s->fps);
      memcpy(s->pserve + (size_t)s->npred * s->ns, values + i * per, sizeof(float) * s->ns);
      memcpy(s->pend + (size_t)s->npred * s->ne, values + i * per + s->ns, sizeof(float) * s->ne);
    }
    free(values);
    /* A label is reported when this run adds an event; the newest new event names it. */
    preds_t p = {s->npred, s->ns, s->ne, s->psec, s->pframe, s->pserve, s->pend, s->serve_names, s->end_names};
    event_t *serves = malloc(sizeof(event_t) * (s->npred + 1)), *ends = malloc(sizeof(event_t) * (s->npred + 1));
    int nserve, nend;
    find_events(&p, serves, &nserve, ends, &nend);
    const char *label = NULL;
    double label_time = -INFINITY;
    if (nserve > s->seen_serves) { label = s->serve_names[serves[nserve - 1].cls]; label_time = serves[nserve - 1].time; }
    if (nend > s->seen_ends && ends[nend - 1].time > label_time) label = s->end_names[ends[nend - 1].cls];
    s->seen_serves = nserve;
    s->seen_ends = nend;
    free(serves);
    free(ends);
    int runs = ++s->runs;
    s->npending = 0;
    s->job = 0;
    pthread_mutex_unlock(&s->mu);

    jstring jlabel = label ? (*env)->NewStringUTF(env, label) : NULL;
    (*env)->CallVoidMethod(env, s->proc, s->on_inference, runs, jlabel);
    if ((*env)->ExceptionCheck(env)) { fail(env, s, take_exception(env)); break; }
    if (jlabel) (*env)->DeleteLocalRef(env, jlabel);
  }
  (*s->vm)->DetachCurrentThread(s->vm);
  return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_fendalin_client_YuJianRealtimeNative_nativeStart(
    JNIEnv *env, jclass cls, jobject processor, jstring config_path, jdouble fps) {
  pthread_mutex_lock(&g_mu);
  if (g_session) { pthread_mutex_unlock(&g_mu); return JNI_FALSE; }
  char *path = jstr_dup(env, config_path);
  jobject cfg = json_load(env, path);
  free(path);
  session_t *s = calloc(1, sizeof(session_t));
  pthread_mutex_init(&s->mu, NULL);
  pthread_cond_init(&s->cv, NULL);
  if (!cfg || !load_class_names(env, cfg, &s->serve_names, &s->ns, &s->end_names, &s->ne)) goto fail;
  /* The input layout as runModel reads it: explicit keys override shape (1, C, T, H, W). */
  jobject input = json_obj(env, cfg, "input"), shape = json_arr(env, input, "shape");
  jobject sampling = json_obj(env, cfg, "sampling");
  s->C = (int)json_num(env, input, "channels", json_at_num(env, shape, 1, 3));
  s->T = (int)json_num(env, input, "frames", json_at_num(env, shape, 2, 16));
  s->H = (int)json_num(env, input, "height", json_at_num(env, shape, 3, 306));
  s->W = (int)json_num(env, input, "width", json_at_num(env, shape, 4, 544));
  s->scale = json_num(env, input, "scale", 1.0 / 255.0);
  jobject mean = json_arr(env, input, "normalize_mean"), std = json_arr(env, input, "normalize_std");
  for (int c = 0; c < 3; c++) { s->mean[c] = json_at_num(env, mean, c, 0); s->std[c] = json_at_num(env, std, c, 1); }
  jobject pre = json_arr(env, sampling, "pre_frame_times_sec"), post = json_arr(env, sampling, "post_frame_times_sec");
  int npre = json_len(env, pre), npost = json_len(env, post);
  s->cache_sec = json_num(env, sampling, "stream_cache_sec", 5.0);
  s->interval = json_num(env, sampling, "stream_infer_interval_sec", 0.0);
  s->batch = (int)json_num(env, sampling, "stream_batch_size", 1);
  if ((*env)->ExceptionCheck(env)) goto fail;
  if (s->C != 3 || npre + npost != s->T || s->H <= 0 || s->W <= 0 || s->batch < 1) {
    throw_java(env, "java/lang/IllegalArgumentException", "rally config: input must be 3 channels with one sample time per frame");
    goto fail;
  }
  s->offsets = malloc(sizeof(double) * s->T);
  for (int i = 0; i < npre; i++) {
    s->offsets[i] = -json_at_num(env, pre, i, 0);
    if (-s->offsets[i] > s->max_pre) s->max_pre = -s->offsets[i];
  }
  for (int i = 0; i < npost; i++) {
    s->offsets[npre + i] = json_at_num(env, post, i, 0);
    if (s->offsets[npre + i] > s->max_post) s->max_post = s->offsets[npre + i];
  }
  s->fps = fps > 0 ? fps : 30.0;
  s->cap = (int)ceil((s->cache_sec > s->max_pre + s->max_post ? s->cache_sec : s->max_pre + s->max_post + 1) * s->fps) + 2;
  s->rgb = calloc(s->cap, sizeof(unsigned char *));
  s->times = calloc(s->cap, sizeof(double));
  s->pending = malloc(sizeof(float) * (size_t)s->batch * s->C * s->T * s->H * s->W);
  s->pending_sec = malloc(sizeof(double) * s->batch);
  s->last_anchor = -INFINITY;
  jclass pc = (*env)->GetObjectClass(env, processor);
  s->run_model = (*env)->GetMethodID(env, pc, "runModel", "([FI)[F");
  s->on_frame = (*env)->GetMethodID(env, pc, "onRealtimeFrame", "(JJD)V");
  s->on_inference = (*env)->GetMethodID(env, pc, "onRealtimeInference", "(ILjava/lang/String;)V");
  s->on_error = (*env)->GetMethodID(env, pc, "onRealtimeError", "(Ljava/lang/String;)V");
  if ((*env)->ExceptionCheck(env)) goto fail;
  (*env)->GetJavaVM(env, &s->vm);
  s->proc = (*env)->NewGlobalRef(env, processor);
  if (pthread_create(&s->thread, NULL, worker, s) != 0) {
    (*env)->DeleteGlobalRef(env, s->proc);
    goto fail;
  }
  g_session = s;
  pthread_mutex_unlock(&g_mu);
  return JNI_TRUE;
fail:
  free_session(s);
  pthread_mutex_unlock(&g_mu);
  return JNI_FALSE;
}

/* The stored frame nearest to time t. */
static int nearest_frame(session_t *s, double t) {
  int best = 0;
  for (int i = 1; i < s->count; i++) {
    int a = (s->head + i) % s->cap, b = (s->head + best) % s->cap;
    if (fabs(s->times[a] - t) < fabs(s->times[b] - t)) best = i;
  }
  return (s->head + best) % s->cap;
}

/* Stores one frame (NV21 or RGBA) scaled to the model input, then packs the window of the newest
 * anchor that has all its samples, hands a full batch to the worker when it is idle. */
static jboolean submit(JNIEnv *env, jbyteArray array, int w, int h, jlong frame_no, double seconds, jlong capture_us, int rgba) {
  pthread_mutex_lock(&g_mu);
  session_t *s = g_session;
  jsize len = array ? (*env)->GetArrayLength(env, array) : 0;
  if (!s || s->failed || w <= 0 || h <= 0 || len < (rgba ? (jlong)w * h * 4 : (jlong)w * h * 3 / 2)) {
    pthread_mutex_unlock(&g_mu);
    return JNI_FALSE;
  }
  (*env)->CallVoidMethod(env, s->proc, s->on_frame, frame_no, capture_us >= 0 ? capture_us : (jlong)llround(seconds * 1e6), seconds);
  if ((*env)->ExceptionCheck(env)) { pthread_mutex_unlock(&g_mu); return JNI_FALSE; }
  pthread_mutex_lock(&s->mu);
  int slot;
  if (s->count < s->cap) slot = (s->head + s->count++) % s->cap;
  else { slot = s->head; s->head = (s->head + 1) % s->cap; }
  jbyte *src = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
  if (!s->rgb[slot]) s->rgb[slot] = malloc((size_t)s->W * s->H * 3);
  unsigned char *dst = s->rgb[slot], *in = (unsigned char *)src;
  for (int y = 0; y < s->H; y++) {
    int sy = (int)((long)y * h / s->H);
    for (int x = 0; x < s->W; x++, dst += 3) {
      int sx = (int)((long)x * w / s->W);
      if (rgba) {
        memcpy(dst, in + ((size_t)sy * w + sx) * 4, 3);
      } else {
        int Y = in[(size_t)sy * w + sx];
        const unsigned char *vu = in + (size_t)w * h + (size_t)(sy / 2) * w + (sx / 2) * 2;
        int V = vu[0] - 128, U = vu[1] - 128;
        int r = Y + (int)(1.402 * V), g = Y - (int)(0.344 * U + 0.714 * V), b = Y + (int)(1.772 * U);
        dst[0] = r < 0 ? 0 : r > 255 ? 255 : r;
        dst[1] = g < 0 ? 0 : g > 255 ? 255 : g;
        dst[2] = b < 0 ? 0 : b > 255 ? 255 : b;
      }
    }
  }
  (*env)->ReleasePrimitiveArrayCritical(env, array, src, JNI_ABORT);
  s->times[slot] = seconds;
  s->frames++;
  double anchor = seconds - s->max_post, oldest = s->times[s->head];
  if (!s->job && anchor - s->max_pre >= oldest - 1e-6 && anchor - s->last_anchor >= s->interval && anchor > s->last_anchor) {
    size_t hw = (size_t)s->H * s->W, window = 3 * s->T * hw;
    float *out = s->pending + s->npending * window;
    for (int t = 0; t < s->T; t++) {
      const unsigned char *f = s->rgb[nearest_frame(s, anchor + s->offsets[t])];
      for (int c = 0; c < 3; c++) {
        float *plane = out + ((size_t)c * s->T + t) * hw;
        for (size_t i = 0; i < hw; i++) plane[i] = (float)((f[i * 3 + c] * s->scale - s->mean[c]) / s->std[c]);
      }
    }
    s->pending_sec[s->npending++] = anchor;
    s->last_anchor = anchor;
    if (s->npending == s->batch) { s->job = 1; pthread_cond_signal(&s->cv); }
  }
  pthread_mutex_unlock(&s->mu);
  pthread_mutex_unlock(&g_mu);
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_fendalin_client_YuJianRealtimeNative_nativeSubmitRgba(
    JNIEnv *env, jclass cls, jbyteArray array, jint w, jint h, jlong pts, jdouble seconds, jlong capture_us) {
  return submit(env, array, w, h, pts, seconds, capture_us, 1);
}

JNIEXPORT jboolean JNICALL Java_com_fendalin_client_YuJianRealtimeNative_nativeSubmitNv21(
    JNIEnv *env, jclass cls, jbyteArray array, jint w, jint h, jlong pts, jdouble seconds, jlong capture_us) {
  return submit(env, array, w, h, pts, seconds, capture_us, 0);
}

/* Ends the session: the worker finishes its current run, then the session JSON is built from all
 * predictions. Null when no session runs. */
JNIEXPORT jstring JNICALL Java_com_fendalin_client_YuJianRealtimeNative_nativeStop(JNIEnv *env, jclass cls, jstring reason) {
  pthread_mutex_lock(&g_mu);
  session_t *s = g_session;
  g_session = NULL;
  pthread_mutex_unlock(&g_mu);
  if (!s) return NULL;
  pthread_mutex_lock(&s->mu);
  s->stop = 1;
  pthread_cond_signal(&s->cv);
  pthread_mutex_unlock(&s->mu);
  pthread_join(s->thread, NULL);
  char *why = jstr_dup(env, reason);
  sb_t b = {0};
  sb_printf(&b, "{\"reason\":");
  sb_json_str(&b, why);
  sb_printf(&b, ",\"fps\":");
  sb_num(&b, s->fps);
  sb_printf(&b, ",\"frames\":%ld,\"inferences\":%d,\"predictionCount\":%d,", s->frames, s->runs, s->npred);
  if (s->error) { sb_printf(&b, "\"error\":"); sb_json_str(&b, s->error); sb_printf(&b, ","); }
  preds_t p = {s->npred, s->ns, s->ne, s->psec, s->pframe, s->pserve, s->pend, s->serve_names, s->end_names};
  write_logic(&p, s->fps, 1, &b);
  sb_printf(&b, ",\"liveTrackNet\":{\"enabled\":false}}");
  free(why);
  (*env)->DeleteGlobalRef(env, s->proc);
  free_session(s);
  return sb_take_jstring(env, &b);
}

JNIEXPORT jstring JNICALL Java_com_fendalin_client_YuJianRealtimeNative_nativeProcessPredictions(
    JNIEnv *env, jclass cls, jstring config_path, jdouble fps, jlongArray anchor_frames, jdoubleArray anchor_secs,
    jfloatArray serve_flat, jfloatArray end_flat, jint serve_classes, jint end_classes, jboolean emit) {
  char *path = jstr_dup(env, config_path);
  jobject cfg = json_load(env, path);
  free(path);
  char **serve_names = NULL, **end_names = NULL;
  int ns = 0, ne = 0;
  if (!cfg || !load_class_names(env, cfg, &serve_names, &ns, &end_names, &ne)) return NULL;
  int n = (*env)->GetArrayLength(env, anchor_secs);
  if (ns != serve_classes || ne != end_classes || (*env)->GetArrayLength(env, anchor_frames) != n ||
      (*env)->GetArrayLength(env, serve_flat) != n * ns || (*env)->GetArrayLength(env, end_flat) != n * ne) {
    free_names(serve_names, ns);
    free_names(end_names, ne);
    throw_java(env, "java/lang/IllegalArgumentException", "logits do not match the config's class counts");
    return NULL;
  }
  double *sec = malloc(sizeof(double) * (n + 1));
  long long *frame = malloc(sizeof(long long) * (n + 1));
  float *serve = malloc(sizeof(float) * (n * ns + 1)), *end = malloc(sizeof(float) * (n * ne + 1));
  jlong *frames = (*env)->GetLongArrayElements(env, anchor_frames, NULL);
  for (int i = 0; i < n; i++) frame[i] = frames[i];
  (*env)->ReleaseLongArrayElements(env, anchor_frames, frames, JNI_ABORT);
  (*env)->GetDoubleArrayRegion(env, anchor_secs, 0, n, sec);
  (*env)->GetFloatArrayRegion(env, serve_flat, 0, n * ns, serve);
  (*env)->GetFloatArrayRegion(env, end_flat, 0, n * ne, end);
  preds_t p = {n, ns, ne, sec, frame, serve, end, serve_names, end_names};
  sb_t b = {0};
  sb_printf(&b, "{");
  write_logic(&p, fps, emit, &b);
  sb_printf(&b, "}");
  free(sec); free(frame); free(serve); free(end);
  free_names(serve_names, ns);
  free_names(end_names, ne);
  return sb_take_jstring(env, &b);
}

/* One score entry per rally, from each rally's serve region name ("" or null when unknown). */
JNIEXPORT jstring JNICALL Java_com_fendalin_client_YuJianRealtimeNative_nativeScoreRegions(JNIEnv *env, jclass cls, jobjectArray regions) {
  int n = regions ? (*env)->GetArrayLength(env, regions) : 0;
  char **zones = calloc(n + 1, sizeof(char *));
  for (int i = 0; i < n; i++) zones[i] = jstr_dup(env, (jstring)(*env)->GetObjectArrayElement(env, regions, i));
  sb_t scores = {0}, b = {0};
  int game, top, bot;
  score_regions(zones, n, &scores, &game, &top, &bot);
  sb_printf(&b, "{\"logic_version\":\"%s\",\"scores\":%s,\"game\":%d,\"top\":%d,\"bot\":%d}", LOGIC_VERSION, scores.p, game, top, bot);
  free(scores.p);
  free_names(zones, n);
  return sb_take_jstring(env, &b);
}
