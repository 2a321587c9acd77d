// Stand-in for media3 MimeTypes (obfuscated c1.o0_2).
package c1;

import java.util.Locale;

public final class o0_2 {
    private o0_2() {}

    /** normalizeMimeType: lower case, with the audio/mp4a alias mapped to audio/mp4a-latm. */
    public static String n(String mimeType) {
        if (mimeType == null) return null;
        String normalized = mimeType.trim().toLowerCase(Locale.US);
        return normalized.equals("audio/mp4a") ? "audio/mp4a-latm" : normalized;
    }

    /** isVideo */
    public static boolean m(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    /** isAudio */
    public static boolean i(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
