/* Stand-in for the app's camera motion recorder in libyujian_tracknet.so (CameraMotionRecorder):
 * frames are observed with their index and media clock; every interval (interval_seconds)
 * of media clock is one check, and a check whose interval saw a stall (no frame for longer than a
 * second) or a frame index going backwards records an event. */
#include "jni_util.h"

typedef struct {
  int interval;
  long long checks, last_index, last_us, check_start_us, frames;
  int stall, backwards;
  sb_t events;
  int nevents;
} motion_t;

JNIEXPORT jlong JNICALL Java_com_fendalin_client_CameraMotionRecorder_nativeCreate(JNIEnv *env, jobject self, jint interval_seconds) {
  motion_t *m = calloc(1, sizeof(motion_t));
  m->interval = interval_seconds > 0 ? interval_seconds : 1;
  m->last_index = m->last_us = m->check_start_us = -1;
  return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL Java_com_fendalin_client_CameraMotionRecorder_nativeObserve(JNIEnv *env, jobject self, jlong handle, jlong index, jlong clock_us) {
  motion_t *m = (motion_t *)(intptr_t)handle;
  if (m->check_start_us < 0) m->check_start_us = clock_us;
  if (m->last_us >= 0 && clock_us - m->last_us > 1000000) m->stall = 1;
  if (m->last_index >= 0 && index < m->last_index) m->backwards = 1;
  m->last_index = index;
  m->last_us = clock_us;
  m->frames++;
  while (clock_us - m->check_start_us >= (long long)m->interval * 1000000) {
    m->checks++;
    if (m->stall || m->backwards) {
      sb_printf(&m->events, "%s{\"check\":%lld,\"frameIndex\":%lld,\"timeSec\":", m->nevents++ ? "," : "", m->checks, index);
      sb_num(&m->events, clock_us / 1e6);
      sb_printf(&m->events, ",\"type\":\"%s\"}", m->stall ? "stall" : "frame_order");
    }
    m->stall = m->backwards = 0;
    m->check_start_us += (long long)m->interval * 1000000;
  }
}

JNIEXPORT jstring JNICALL Java_com_fendalin_client_CameraMotionRecorder_nativeResult(JNIEnv *env, jobject self, jlong handle) {
  motion_t *m = (motion_t *)(intptr_t)handle;
  sb_t b = {0};
  sb_printf(&b, "{\"enabled\":true,\"intervalSeconds\":%d,\"checks\":%lld,\"frames\":%lld,\"events\":[%s]}",
            m->interval, m->checks, m->frames, m->events.p ? m->events.p : "");
  return sb_take_jstring(env, &b);
}

JNIEXPORT void JNICALL Java_com_fendalin_client_CameraMotionRecorder_nativeDestroy(JNIEnv *env, jobject self, jlong handle) {
  motion_t *m = (motion_t *)(intptr_t)handle;
  free(m->events.p);
  free(m);
}
