// Stand-in for AUSBC's CameraRequest.PreviewFormat (obfuscated n8.c_2).
package n8;

public enum c_2 {
    FORMAT_MJPEG
}
