// Stand-in for media3 ExportResult (obfuscated s3.u0_2).
package s3;

public final class u0_2 {
    /** Video frame count. */
    public int l;
    /** Video encoder name. */
    public String m;
}
