// Stand-in for AUSBC's IPreviewDataCallBack (obfuscated l8.g_2): one preview frame.
package l8;

public interface g_2 {
    void onPreviewData(byte[] data, int width, int height, f_2 format);
}
