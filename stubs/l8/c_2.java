// Stand-in for AUSBC's ICaptureCallBack (obfuscated l8.c_2): progress of a video capture.
package l8;

public interface c_2 {
    void onBegin();

    void onError(String error);

    void onComplete(String path);
}
