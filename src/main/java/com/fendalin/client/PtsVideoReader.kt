/*
 * Wraps a native video reader handle: the constructor opens it, read fills an OpenCV Mat, and
 * close releases it.
 */
package com.fendalin.client

import java.io.Closeable

import org.opencv.core.Mat

class PtsVideoReader(path: String) : Closeable {

    private var handle: Long = nativeOpen(path)

    fun read(mat: Mat): Long = nativeRead(handle, mat.nativeObj)

    override fun close() {
        // Zeroing the handle after nativeClose makes later close calls skip the native call.
        if (handle != 0L) { nativeClose(handle); handle = 0 }
    }

    private external fun nativeOpen(path: String): Long
    private external fun nativeRead(handle: Long, matAddress: Long): Long
    private external fun nativeClose(handle: Long)

    companion object {
        // Runs at class initialization, so the library is loaded before the constructor calls
        // nativeOpen.
        init { System.loadLibrary("yujian_tracknet") }
    }
}
