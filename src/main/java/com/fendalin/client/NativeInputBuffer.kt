/*
 * Holds a ByteBuffer allocated by the yujian_input_buffer native library and exposes it as floats
 * in native byte order. close passes it to native release once and clears it, so later floats
 * calls throw.
 */
package com.fendalin.client

import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

class NativeInputBuffer(capacity: Int) : Closeable {
    private var storage: ByteBuffer? = allocate(capacity).order(ByteOrder.nativeOrder())

    fun floats() = storage?.asFloatBuffer() ?: error("Input buffer already closed")

    override fun close() {
        storage?.let { release(it) }
        storage = null
    }

    private external fun allocate(capacity: Int): ByteBuffer
    private external fun release(buffer: ByteBuffer)

    companion object {
        init {
            System.loadLibrary("yujian_input_buffer")
        }
    }
}
