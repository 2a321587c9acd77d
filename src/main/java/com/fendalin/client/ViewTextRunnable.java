/*
 * Runnable that passes a string to a camera view, either applying it as status or finishing a mux
 * with it.
 */
package com.fendalin.client;

public final class ViewTextRunnable implements Runnable {
    public final int kind;
    public final YuJianUvcCameraView view;
    public final String text;

    /**
     * The view-first argument order sets kind 0, so run applies the text as status.
     */
    public ViewTextRunnable(YuJianUvcCameraView view, String text) {
        this.kind = 0;
        this.view = view;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                YuJianUvcCameraView.applyStatus(view, text);
                return;
            default:
                YuJianUvcCameraView.finishMux(view, text);
                return;
        }
    }

    /**
     * The string-first argument order sets kind 1, so run finishes the mux; argument order alone
     * tells the two apart.
     */
    public ViewTextRunnable(String str, YuJianUvcCameraView view) {
        this.kind = 1;
        this.text = str;
        this.view = view;
    }
}
