/* Stand-in access to an OpenCV Mat known only by its native address (Mat.nativeObj): C cannot
 * use cv::Mat, so this calls the Mat class's own static natives (n_create, n_rows, n_dataAddr ...)
 * of the real OpenCV Java library through JNI. */
#ifndef YUJIAN_MAT_ACCESS_H
#define YUJIAN_MAT_ACCESS_H

#include "jni_util.h"

#define CV_8UC3 16

static inline jlong mat_call(JNIEnv *env, jclass m, const char *name, const char *sig, jlong addr, int is_int) {
  if ((*env)->ExceptionCheck(env)) return 0;
  jmethodID id = (*env)->GetStaticMethodID(env, m, name, sig);
  if (!id) return 0;
  jlong v = is_int ? (*env)->CallStaticIntMethod(env, m, id, addr) : (*env)->CallStaticLongMethod(env, m, id, addr);
  return (*env)->ExceptionCheck(env) ? 0 : v;
}

/* Rows, columns, type, data pointer and row stride in bytes of the Mat at addr. */
static inline int mat_info(JNIEnv *env, jlong addr, int *rows, int *cols, int *type, unsigned char **data, size_t *step) {
  jclass m = (*env)->FindClass(env, "org/opencv/core/Mat");
  if (!m) return 0;
  *rows = (int)mat_call(env, m, "n_rows", "(J)I", addr, 1);
  *cols = (int)mat_call(env, m, "n_cols", "(J)I", addr, 1);
  *type = (int)mat_call(env, m, "n_type", "(J)I", addr, 1);
  jlong elem1 = mat_call(env, m, "n_elemSize1", "(J)J", addr, 0);
  *data = (unsigned char *)(intptr_t)mat_call(env, m, "n_dataAddr", "(J)J", addr, 0);
  jlong step1 = 0;
  if (!(*env)->ExceptionCheck(env))
    step1 = (*env)->CallStaticLongMethod(env, m, (*env)->GetStaticMethodID(env, m, "n_step1", "(JI)J"), addr, 0);
  *step = (size_t)(step1 * elem1);
  (*env)->DeleteLocalRef(env, m);
  return !(*env)->ExceptionCheck(env);
}

/* Mat.create(rows, cols, type) on the Mat at addr; returns its data and row stride. */
static inline unsigned char *mat_create(JNIEnv *env, jlong addr, int rows, int cols, int type, size_t *step) {
  jclass m = (*env)->FindClass(env, "org/opencv/core/Mat");
  if (!m) return NULL;
  (*env)->CallStaticVoidMethod(env, m, (*env)->GetStaticMethodID(env, m, "n_create", "(JIII)V"), addr, rows, cols, type);
  (*env)->DeleteLocalRef(env, m);
  if ((*env)->ExceptionCheck(env)) return NULL;
  int r, c, t;
  unsigned char *data;
  return mat_info(env, addr, &r, &c, &t, &data, step) ? data : NULL;
}

#endif
