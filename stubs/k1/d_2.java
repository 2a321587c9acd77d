// Stand-in for the Kotlin throw helpers under an obfuscated name: k throws as a failed
// require(...) does, n as a failed check(...) does.
package k1;

public final class d_2 {
    private d_2() {}

    /** A failed require: IllegalArgumentException with the message. */
    public static void k(String message) {
        throw new IllegalArgumentException(message);
    }

    /** A failed check: IllegalStateException with the message. */
    public static void n(String message) {
        throw new IllegalStateException(message);
    }
}
