// Stand-in for AUSBC's ICameraStateCallBack.State (obfuscated l8.a_2).
package l8;

public enum a_2 {
    OPENED,
    CLOSED,
    ERROR
}
