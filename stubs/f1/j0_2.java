// Stand-in for media3 Util (obfuscated f1.j0_2).
package f1;

public final class j0_2 {
    private j0_2() {}

    /** msToUs: C.TIME_UNSET and C.TIME_END_OF_SOURCE pass through unchanged. */
    public static long P(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
