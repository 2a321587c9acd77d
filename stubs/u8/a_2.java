// Stand-in for AUSBC's RotateType (obfuscated u8.a_2).
package u8;

public enum a_2 {
    ANGLE_0
}
