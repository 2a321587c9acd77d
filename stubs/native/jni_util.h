/* Stand-in helpers shared by the app's JNI libraries (stubs/native): a growing string buffer for
 * JSON replies, Java exceptions, file reading, and config JSON read through org.json over JNI. */
#ifndef YUJIAN_JNI_UTIL_H
#define YUJIAN_JNI_UTIL_H

#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { char *p; size_t n, cap; } sb_t;

static inline void sb_printf(sb_t *b, const char *fmt, ...) {
  va_list ap;
  for (;;) {
    size_t room = b->cap - b->n;
    va_start(ap, fmt);
    int k = vsnprintf(b->p ? b->p + b->n : NULL, b->p ? room : 0, fmt, ap);
    va_end(ap);
    if (k < 0) return;
    if (b->p && (size_t)k < room) { b->n += (size_t)k; return; }
    size_t cap = b->cap ? b->cap : 256;
    while (cap - b->n <= (size_t)k) cap *= 2;
    b->p = realloc(b->p, cap);
    b->cap = cap;
  }
}

/* A JSON string literal; control characters and quotes are escaped, other bytes pass as UTF-8. */
static inline void sb_json_str(sb_t *b, const char *s) {
  sb_printf(b, "\"");
  for (; s && *s; s++) {
    unsigned char c = (unsigned char)*s;
    if (c == '"' || c == '\\') sb_printf(b, "\\%c", c);
    else if (c < 0x20) sb_printf(b, "\\u%04x", c);
    else sb_printf(b, "%c", c);
  }
  sb_printf(b, "\"");
}

/* JSON has no NaN or infinity; such values are written as null. */
static inline void sb_num(sb_t *b, double v) {
  if (v != v || v > 1e308 || v < -1e308) sb_printf(b, "null");
  else sb_printf(b, "%.6f", v);
}

static inline jstring sb_take_jstring(JNIEnv *env, sb_t *b) {
  jstring s = (*env)->NewStringUTF(env, b->p ? b->p : "");
  free(b->p);
  b->p = NULL; b->n = b->cap = 0;
  return s;
}

static inline void throw_java(JNIEnv *env, const char *cls, const char *msg) {
  if ((*env)->ExceptionCheck(env)) return;
  jclass c = (*env)->FindClass(env, cls);
  if (c) (*env)->ThrowNew(env, c, msg);
}

static inline double now_sec(void) {
  struct timespec t;
  clock_gettime(CLOCK_MONOTONIC, &t);
  return t.tv_sec + t.tv_nsec / 1e9;
}

static inline char *read_text(const char *path) {
  FILE *f = fopen(path, "rb");
  if (!f) return NULL;
  size_t cap = 4096, n = 0, k;
  char *p = malloc(cap);
  while ((k = fread(p + n, 1, cap - n - 1, f)) > 0) {
    n += k;
    if (cap - n < 2) p = realloc(p, cap *= 2);
  }
  fclose(f);
  p[n] = 0;
  return p;
}

/* C copy of a Java string (modified UTF-8), freed by the caller. */
static inline char *jstr_dup(JNIEnv *env, jstring s) {
  if (!s) return strdup("");
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c ? c : "");
  if (c) (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

/* ---- config JSON through org.json (called on a Java thread, so the app's class loader finds it) */

static inline jobject json_load(JNIEnv *env, const char *path) {
  char *text = read_text(path);
  if (!text) { throw_java(env, "java/io/FileNotFoundException", path); return NULL; }
  jclass c = (*env)->FindClass(env, "org/json/JSONObject");
  if (!c) { free(text); return NULL; }
  jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;)V");
  jstring s = (*env)->NewStringUTF(env, text);
  free(text);
  jobject o = s ? (*env)->NewObject(env, c, ctor, s) : NULL;
  (*env)->DeleteLocalRef(env, s);
  return (*env)->ExceptionCheck(env) ? NULL : o;
}

static inline jobject json_call_obj(JNIEnv *env, jobject o, const char *name, const char *sig, const char *key) {
  if (!o || (*env)->ExceptionCheck(env)) return NULL;
  jclass c = (*env)->GetObjectClass(env, o);
  jstring k = (*env)->NewStringUTF(env, key);
  jobject r = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, c, name, sig), k);
  if ((*env)->ExceptionCheck(env)) r = NULL;
  (*env)->DeleteLocalRef(env, k);
  (*env)->DeleteLocalRef(env, c);
  return r;
}

/* optJSONObject / optJSONArray: NULL when absent. */
static inline jobject json_obj(JNIEnv *env, jobject o, const char *key) {
  return json_call_obj(env, o, "optJSONObject", "(Ljava/lang/String;)Lorg/json/JSONObject;", key);
}

static inline jobject json_arr(JNIEnv *env, jobject o, const char *key) {
  return json_call_obj(env, o, "optJSONArray", "(Ljava/lang/String;)Lorg/json/JSONArray;", key);
}

static inline double json_num(JNIEnv *env, jobject o, const char *key, double def) {
  if (!o || (*env)->ExceptionCheck(env)) return def;
  jclass c = (*env)->GetObjectClass(env, o);
  jstring k = (*env)->NewStringUTF(env, key);
  double v = (*env)->CallDoubleMethod(env, o, (*env)->GetMethodID(env, c, "optDouble", "(Ljava/lang/String;D)D"), k, def);
  if ((*env)->ExceptionCheck(env)) v = def;
  (*env)->DeleteLocalRef(env, k);
  (*env)->DeleteLocalRef(env, c);
  return v;
}

static inline int json_bool(JNIEnv *env, jobject o, const char *key, int def) {
  if (!o || (*env)->ExceptionCheck(env)) return def;
  jclass c = (*env)->GetObjectClass(env, o);
  jstring k = (*env)->NewStringUTF(env, key);
  int v = (*env)->CallBooleanMethod(env, o, (*env)->GetMethodID(env, c, "optBoolean", "(Ljava/lang/String;Z)Z"), k, (jboolean)def);
  if ((*env)->ExceptionCheck(env)) v = def;
  (*env)->DeleteLocalRef(env, k);
  (*env)->DeleteLocalRef(env, c);
  return v;
}

static inline int json_len(JNIEnv *env, jobject a) {
  if (!a || (*env)->ExceptionCheck(env)) return 0;
  jclass c = (*env)->GetObjectClass(env, a);
  int n = (*env)->CallIntMethod(env, a, (*env)->GetMethodID(env, c, "length", "()I"));
  if ((*env)->ExceptionCheck(env)) n = 0;
  (*env)->DeleteLocalRef(env, c);
  return n;
}

static inline double json_at_num(JNIEnv *env, jobject a, int i, double def) {
  if (!a || (*env)->ExceptionCheck(env)) return def;
  jclass c = (*env)->GetObjectClass(env, a);
  double v = (*env)->CallDoubleMethod(env, a, (*env)->GetMethodID(env, c, "optDouble", "(ID)D"), i, def);
  if ((*env)->ExceptionCheck(env)) v = def;
  (*env)->DeleteLocalRef(env, c);
  return v;
}

/* optString(i) of a JSONArray as a C copy. */
static inline char *json_at_str(JNIEnv *env, jobject a, int i) {
  if (!a || (*env)->ExceptionCheck(env)) return strdup("");
  jclass c = (*env)->GetObjectClass(env, a);
  jstring s = (jstring)(*env)->CallObjectMethod(env, a, (*env)->GetMethodID(env, c, "optString", "(I)Ljava/lang/String;"), i);
  (*env)->DeleteLocalRef(env, c);
  if ((*env)->ExceptionCheck(env)) return strdup("");
  char *r = jstr_dup(env, s);
  (*env)->DeleteLocalRef(env, s);
  return r;
}

#endif
