// Stand-in for AUSBC's IPreviewDataCallBack.DataFormat (obfuscated l8.f_2).
package l8;

public enum f_2 {
    NV21,
    RGBA
}
