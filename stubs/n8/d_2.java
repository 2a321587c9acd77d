// Stand-in for AUSBC's CameraRequest.RenderMode (obfuscated n8.d_2).
package n8;

public enum d_2 {
    NORMAL
}
