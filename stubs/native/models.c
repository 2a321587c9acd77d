/* Stand-in for the ncnn/Vulkan networks of the app's libyujian_tracknet.so: RallyVulkanModel (rally
 * windows -> 5 serve + 2 end logits) and CourtNcnnModel (court segmentation). Each loads its model
 * file's float32 weights (little-endian, from the start of the .bin) and runs a tiny linear network:
 *  - rally.bin: 7 x 6 weights then 7 biases over the window's features (mean and standard
 *    deviation of each of the 3 channel planes);
 *  - court.bin: per class 3 weights then 1 bias, a 1x1 convolution of the RGB input giving one
 *    full-size score map per class (classes = outputs / (width * height)). */
#include <math.h>
#include <sys/stat.h>
#include "jni_util.h"

#define RALLY_WINDOW_FLOATS 4214784
#define RALLY_OUT 7
#define RALLY_FEATURES 6

/* The first count floats of a file, or NULL (with a Java exception) when it is shorter. */
static float *load_weights(JNIEnv *env, const char *path, long count) {
  FILE *f = fopen(path, "rb");
  if (!f) { throw_java(env, "java/io/FileNotFoundException", path); return NULL; }
  float *w = malloc(sizeof(float) * count);
  long got = (long)fread(w, sizeof(float), count, f);
  fclose(f);
  if (got < count) {
    char message[4200];
    snprintf(message, sizeof message, "%s holds %ld floats, the stand-in network needs %ld", path, got, count);
    throw_java(env, "java/lang/IllegalStateException", message);
    free(w);
    return NULL;
  }
  return w;
}

/* ---- RallyVulkanModel ---- */

JNIEXPORT jlong JNICALL Java_com_fendalin_client_RallyVulkanModel_open(JNIEnv *env, jobject self, jstring dir_path) {
  char *dir = jstr_dup(env, dir_path), path[4096];
  struct stat st;
  snprintf(path, sizeof path, "%s/rally.param", dir);
  float *w = NULL;
  if (stat(path, &st) != 0) throw_java(env, "java/io/FileNotFoundException", path);
  else {
    snprintf(path, sizeof path, "%s/rally.bin", dir);
    w = load_weights(env, path, RALLY_OUT * (RALLY_FEATURES + 1));
  }
  free(dir);
  return (jlong)(intptr_t)w;
}

JNIEXPORT void JNICALL Java_com_fendalin_client_RallyVulkanModel_destroy(JNIEnv *env, jobject self, jlong handle) {
  free((float *)(intptr_t)handle);
}

JNIEXPORT jstring JNICALL Java_com_fendalin_client_RallyVulkanModel_deviceName(JNIEnv *env, jobject self, jlong handle) {
  return (*env)->NewStringUTF(env, "host stand-in");
}

JNIEXPORT jfloatArray JNICALL Java_com_fendalin_client_RallyVulkanModel_predict(
    JNIEnv *env, jobject self, jlong handle, jobject frames, jint count) {
  const float *w = (const float *)(intptr_t)handle, *in = (*env)->GetDirectBufferAddress(env, frames);
  if (!in || count < 1 || (*env)->GetDirectBufferCapacity(env, frames) < (jlong)count * RALLY_WINDOW_FLOATS) {
    throw_java(env, "java/lang/IllegalArgumentException", "frames must be a direct buffer of whole windows");
    return NULL;
  }
  float *out = malloc(sizeof(float) * RALLY_OUT * count);
  long plane = RALLY_WINDOW_FLOATS / 3;
  for (int i = 0; i < count; i++) {
    double f[RALLY_FEATURES];
    for (int c = 0; c < 3; c++) {
      const float *p = in + (size_t)i * RALLY_WINDOW_FLOATS + (size_t)c * plane;
      double sum = 0, sq = 0;
      for (long k = 0; k < plane; k++) { sum += p[k]; sq += (double)p[k] * p[k]; }
      f[c] = sum / plane;
      f[3 + c] = sqrt(fmax(0.0, sq / plane - f[c] * f[c]));
    }
    for (int o = 0; o < RALLY_OUT; o++) {
      double v = w[RALLY_OUT * RALLY_FEATURES + o];
      for (int k = 0; k < RALLY_FEATURES; k++) v += w[o * RALLY_FEATURES + k] * f[k];
      out[i * RALLY_OUT + o] = (float)v;
    }
  }
  jfloatArray result = (*env)->NewFloatArray(env, RALLY_OUT * count);
  if (result) (*env)->SetFloatArrayRegion(env, result, 0, RALLY_OUT * count, out);
  free(out);
  return result;
}

/* ---- CourtNcnnModel ---- */

typedef struct { int width, height, classes, threads, gpu; float *w; } court_t;

JNIEXPORT jlong JNICALL Java_com_fendalin_client_CourtNcnnModel_open(
    JNIEnv *env, jobject self, jstring dir_path, jint width, jint height, jint outputs, jint threads, jboolean gpu) {
  long plane = (long)width * height;
  if (plane <= 0 || outputs <= 0 || outputs % plane) {
    throw_java(env, "java/lang/IllegalArgumentException", "court outputs must be whole width x height maps");
    return 0;
  }
  char *dir = jstr_dup(env, dir_path), path[4096];
  struct stat st;
  snprintf(path, sizeof path, "%s/court.param", dir);
  float *w = NULL;
  if (stat(path, &st) != 0) throw_java(env, "java/io/FileNotFoundException", path);
  else {
    snprintf(path, sizeof path, "%s/court.bin", dir);
    w = load_weights(env, path, outputs / plane * 4);
  }
  free(dir);
  if (!w) return 0;
  court_t *m = malloc(sizeof(court_t));
  *m = (court_t){width, height, (int)(outputs / plane), threads, gpu, w};
  return (jlong)(intptr_t)m;
}

JNIEXPORT jfloatArray JNICALL Java_com_fendalin_client_CourtNcnnModel_predict(JNIEnv *env, jobject self, jlong handle, jfloatArray input) {
  court_t *m = (court_t *)(intptr_t)handle;
  long plane = (long)m->width * m->height;
  if ((*env)->GetArrayLength(env, input) != 3 * plane) {
    throw_java(env, "java/lang/IllegalArgumentException", "court input must be 3 x height x width floats");
    return NULL;
  }
  float *in = (*env)->GetFloatArrayElements(env, input, NULL);
  float *out = malloc(sizeof(float) * plane * m->classes);
  for (int k = 0; k < m->classes; k++) {
    const float *w = m->w + k * 4;
    for (long i = 0; i < plane; i++) out[k * plane + i] = w[0] * in[i] + w[1] * in[plane + i] + w[2] * in[2 * plane + i] + w[3];
  }
  (*env)->ReleaseFloatArrayElements(env, input, in, JNI_ABORT);
  jfloatArray result = (*env)->NewFloatArray(env, plane * m->classes);
  if (result) (*env)->SetFloatArrayRegion(env, result, 0, plane * m->classes, out);
  free(out);
  return result;
}

JNIEXPORT jstring JNICALL Java_com_fendalin_client_CourtNcnnModel_describe(JNIEnv *env, jobject self, jlong handle) {
  court_t *m = (court_t *)(intptr_t)handle;
  char text[160];
  snprintf(text, sizeof text, "stand-in 1x1 conv input=%dx%d classes=%d threads=%d gpu=%s",
           m->width, m->height, m->classes, m->threads, m->gpu ? "true" : "false");
  return (*env)->NewStringUTF(env, text);
}

JNIEXPORT void JNICALL Java_com_fendalin_client_CourtNcnnModel_destroy(JNIEnv *env, jobject self, jlong handle) {
  court_t *m = (court_t *)(intptr_t)handle;
  free(m->w);
  free(m);
}
