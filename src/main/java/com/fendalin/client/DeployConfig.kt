/*
 * Turns a deployment JSON object into an immutable settings record covering model input shape,
 * normalization, frame sampling offsets and the runtime backend. fromJson needs the model, input
 * and sampling sections, while runtime may be absent. Explicit input fields take priority over
 * positions in the shape array, which take priority over fixed defaults.
 */
package com.fendalin.client

import org.json.JSONArray
import org.json.JSONObject

/**
 * 部署配置。
 */
data class DeployConfig(
    val inputName: String,
    val channels: Int,
    val frames: Int,
    val width: Int,
    val height: Int,
    val scale: Double,
    val mean: DoubleArray,
    val std: DoubleArray,
    val preTimes: List<Double>,
    val postTimes: List<Double>,
    val inferStrideFrames: Int,
    val streamCacheSec: Double,
    val streamInferIntervalSec: Double,
    val streamBatchSize: Int,
    val offlineBatchSize: Int,
    val inferenceBackend: String,
    val nnapiUseFp16: Boolean,
) {
    /**
     * Largest entry of preTimes, or 0.0 when the list is empty; for example [0.5, 2.0, 1.0] gives
     * 2.0.
     */
    val maxPreSec: Double
    val maxPostSec: Double

    init {
        maxPreSec = preTimes.maxOrNull() ?: 0.0
        maxPostSec = postTimes.maxOrNull() ?: 0.0
    }

    companion object {
        /**
         * Throws JSONException when a required section, the shape, the normalize arrays or the
         * frame-time arrays are missing.
         */
        fun fromJson(obj: JSONObject): DeployConfig {
            val model = obj.getJSONObject("model")
            val input = obj.getJSONObject("input")
            val sampling = obj.getJSONObject("sampling")
            val runtime = obj.optJSONObject("runtime")
            // Height is read from index 3 and width from index 4, so a shape of [1,3,16,306,544]
            // with no explicit fields yields width 544 and height 306.
            val shape = input.getJSONArray("shape") // (1, C, T, H, W)
            // Only offlineBatchSize is range-limited: 0 becomes 1 and 12 becomes 8. Without a
            // runtime section the backend is "auto" and fp16 stays on.
            return DeployConfig(
                inputName = model.optString("input_name", "input"),
                channels = input.optInt("channels", shape.optInt(1, 3)),
                frames = input.optInt("frames", shape.optInt(2, 16)),
                width = input.optInt("width", shape.optInt(4, 544)),
                height = input.optInt("height", shape.optInt(3, 306)),
                scale = input.optDouble("scale", 1.0 / 255.0),
                mean = toDoubleArray(input.getJSONArray("normalize_mean")),
                std = toDoubleArray(input.getJSONArray("normalize_std")),
                preTimes = toDoubleList(sampling.getJSONArray("pre_frame_times_sec")),
                postTimes = toDoubleList(sampling.getJSONArray("post_frame_times_sec")),
                inferStrideFrames = sampling.optInt("infer_stride_frames", 15),
                streamCacheSec = sampling.optDouble("stream_cache_sec", 5.0),
                streamInferIntervalSec = sampling.optDouble("stream_infer_interval_sec", 0.0),
                streamBatchSize = sampling.optInt("stream_batch_size", 1),
                offlineBatchSize = sampling.optInt("offline_batch_size", 4).coerceIn(1, 8),
                inferenceBackend = runtime?.optString("inference_backend", "auto") ?: "auto",
                nnapiUseFp16 = runtime?.optBoolean("nnapi_use_fp16", true) ?: true,
            )
        }
    }
}

/**
 * getDouble throws on any element that cannot be read as a number.
 */
private fun toDoubleArray(array: JSONArray): DoubleArray = DoubleArray(array.length()) { array.getDouble(it) }

private fun toDoubleList(array: JSONArray): List<Double> = List(array.length()) { array.getDouble(it) }
