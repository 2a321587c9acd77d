/* Stand-in for the app's PTS-exact decoder in libyujian_tracknet.so (PtsVideoReader): ffmpeg decodes
 * the file's frames in presentation order and each read fills the caller's OpenCV Mat with one BGR
 * frame and returns its timestamp in microseconds, or -1 after the last frame. */
#include "jni_util.h"
#include "mat_access.h"
#include "video_io.h"

typedef struct { video_info_t info; child_t dec; int next; unsigned char *frame; } reader_t;

JNIEXPORT jlong JNICALL Java_com_fendalin_client_PtsVideoReader_nativeOpen(JNIEnv *env, jobject self, jstring path) {
  char *file = jstr_dup(env, path);
  reader_t *r = calloc(1, sizeof(reader_t));
  if (!video_probe(file, &r->info) || r->info.frames == 0 || !video_decode(&r->dec, file, "bgr24")) {
    throw_java(env, "java/io/IOException", "cannot decode video");
    free(r->info.pts_us);
    free(r);
    r = NULL;
  } else {
    r->frame = malloc((size_t)r->info.width * r->info.height * 3);
  }
  free(file);
  return (jlong)(intptr_t)r;
}

JNIEXPORT jlong JNICALL Java_com_fendalin_client_PtsVideoReader_nativeRead(JNIEnv *env, jobject self, jlong handle, jlong mat) {
  reader_t *r = (reader_t *)(intptr_t)handle;
  int w = r->info.width, h = r->info.height;
  if (r->next >= r->info.frames || !video_next(&r->dec, r->frame, (size_t)w * h * 3)) return -1;
  size_t step;
  unsigned char *dst = mat_create(env, mat, h, w, CV_8UC3, &step);
  if (!dst) return -1;
  for (int y = 0; y < h; y++) memcpy(dst + y * step, r->frame + (size_t)y * w * 3, (size_t)w * 3);
  return r->info.pts_us[r->next++];
}

JNIEXPORT void JNICALL Java_com_fendalin_client_PtsVideoReader_nativeClose(JNIEnv *env, jobject self, jlong handle) {
  reader_t *r = (reader_t *)(intptr_t)handle;
  child_end(&r->dec);
  free(r->info.pts_us);
  free(r->frame);
  free(r);
}
