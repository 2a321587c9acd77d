// Stand-in for AUSBC's CameraRequest: the settings a UVC camera is opened with.
package com.jiangdg.ausbc.camera.bean;

public class CameraRequest {
    private int previewWidth = 640;
    private int previewHeight = 480;
    private n8.d_2 renderMode;
    private u8.a_2 defaultRotateType;
    private n8.a_2 audioSource;
    private n8.c_2 previewFormat;
    private boolean aspectRatioShow;

    public CameraRequest() {
    }

    /** The form of the Kotlin default-arguments constructor that decompiled callers use. */
    public CameraRequest(Object marker) {
        // The argument is ignored, so every field keeps its default; Kotlin's synthetic
        // default-arguments constructor takes each value plus a bit mask instead.
        this();
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public void setPreviewWidth(int width) {
        previewWidth = width;
    }

    public void setPreviewHeight(int height) {
        previewHeight = height;
    }

    public void setRenderMode(n8.d_2 mode) {
        renderMode = mode;
    }

    public void setDefaultRotateType(u8.a_2 rotate) {
        defaultRotateType = rotate;
    }

    public void setAudioSource(n8.a_2 source) {
        audioSource = source;
    }

    public void setPreviewFormat(n8.c_2 format) {
        previewFormat = format;
    }

    public void setAspectRatioShow(boolean show) {
        aspectRatioShow = show;
    }
}
