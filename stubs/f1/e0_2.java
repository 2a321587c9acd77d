// Stand-in for media3 Clock (obfuscated f1.e0_2); a is Clock.DEFAULT, the system clock.
package f1;

public final class e0_2 {
    public static final e0_2 a = new e0_2();

    private e0_2() {}
}
