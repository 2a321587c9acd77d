// Stand-in for AUSBC's PreviewSize: one preview size a camera supports (a = width, b = height).
package com.jiangdg.ausbc.camera.bean;

public final class PreviewSize {
    public final int a;
    public final int b;

    public PreviewSize(int width, int height) {
        a = width;
        b = height;
    }

    @Override
    public String toString() {
        return a + "x" + b;
    }
}
