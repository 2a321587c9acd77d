/* Stand-in for the app's libyujian_input_buffer.so (NativeInputBuffer): native memory handed to
 * Java as a direct ByteBuffer, allocated and freed for real. */
#include <jni.h>
#include <stdlib.h>

JNIEXPORT jobject JNICALL Java_com_fendalin_client_NativeInputBuffer_allocate(JNIEnv *env, jobject self, jint capacity) {
  /* 64-byte alignment keeps the float view aligned for vector code reading it. */
  void *p = NULL;
  if (capacity < 0 || posix_memalign(&p, 64, capacity > 0 ? (size_t)capacity : 1) != 0) {
    jclass c = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
    if (c) (*env)->ThrowNew(env, c, "native input buffer");
    return NULL;
  }
  jobject buffer = (*env)->NewDirectByteBuffer(env, p, capacity);
  if (!buffer) free(p);
  return buffer;
}

JNIEXPORT void JNICALL Java_com_fendalin_client_NativeInputBuffer_release(JNIEnv *env, jobject self, jobject buffer) {
  if (buffer) free((*env)->GetDirectBufferAddress(env, buffer));
}
