/*
 * Wraps exactly one rally backend, ORT or GPU, which is checked at construction. close closes the
 * ORT session and then, even if that throws, the GPU model.
 */
package com.fendalin.client

import ai.onnxruntime.OrtSession
import java.io.Closeable

class OfflineRallyModel(
    val ort: OrtSession? = null,
    val gpu: RallyVulkanModel? = null,
) : Closeable {
    init {
        require((ort == null) != (gpu == null))
    }

    override fun close() {
        try {
            ort?.close()
        } finally {
            gpu?.close()
        }
    }
}
