// Stand-in for AUSBC's CameraRequest.AudioSource (obfuscated n8.a_2).
package n8;

public enum a_2 {
    NONE
}
