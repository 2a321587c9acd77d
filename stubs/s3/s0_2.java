// Stand-in for media3 ExportException (obfuscated s3.s0_2).
package s3;

public final class s0_2 extends Exception {
    public s0_2(String message, Throwable cause) {
        super(message, cause);
    }
}
