// Stand-in for kotlin.text.StringsKt (indexOfAny, indexOf, regionMatches) under an obfuscated
// name; each member hands on to the real kotlin-stdlib.
package kb;

import kotlin.text.StringsKt;

public final class h {
    private h() {}

    /** text.indexOfAny(chars, startIndex, ignoreCase) */
    public static int N(CharSequence text, char[] chars, int startIndex, boolean ignoreCase) {
        return StringsKt.indexOfAny(text, chars, startIndex, ignoreCase);
    }

    /**
     * text.indexOf(string, startIndex, ignoreCase) with Kotlin's default-argument mask: bit 2
     * leaves startIndex at 0, bit 4 leaves ignoreCase false.
     */
    public static int M(CharSequence text, String string, int startIndex, boolean ignoreCase, int defaults) {
        return StringsKt.indexOf(text, string, (defaults & 2) != 0 ? 0 : startIndex,
                (defaults & 4) == 0 && ignoreCase);
    }

    /** text.regionMatches(thisOffset, other, otherOffset, length, ignoreCase) */
    public static boolean S(CharSequence text, int thisOffset, CharSequence other, int otherOffset, int length, boolean ignoreCase) {
        return StringsKt.regionMatches(text, thisOffset, other, otherOffset, length, ignoreCase);
    }
}
