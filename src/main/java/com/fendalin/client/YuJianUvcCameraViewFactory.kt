package com.fendalin.client

import android.content.Context

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * Builds the yu_jian/uvc_camera platform view from its creation arguments: width and height, the
 * requested UVC size (1280x720 when absent), and previewOnly, which sends frames to court
 * calibration only. The last view built is the active one that the media channel's UVC methods
 * use.
 */
class YuJianUvcCameraViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    private var calibration: YuJianCourtCalibration? = null
    private var onRecordingWorkChanged: ((Boolean) -> Unit)? = null

    var activeView: YuJianUvcCameraView? = null
        private set

    fun setCalibration(calibration: YuJianCourtCalibration) {
        this.calibration = calibration
    }

    fun setOnRecordingWorkChanged(listener: (Boolean) -> Unit) {
        onRecordingWorkChanged = listener
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val params = args as? Map<*, *> ?: emptyMap<String, Any>()
        return YuJianUvcCameraView(
            context,
            (params["width"] as? Number)?.toInt() ?: 1280,
            (params["height"] as? Number)?.toInt() ?: 720,
            params["previewOnly"] == true,
            calibration,
            onRecordingWorkChanged,
        ).also { activeView = it }
    }
}
