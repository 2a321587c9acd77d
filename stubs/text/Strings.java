// Stand-in for kotlin-stdlib's kotlin.text.StringsKt string helpers; hands on to the real stdlib.
package text;

import kotlin.text.StringsKt;

public final class Strings {
    private Strings() {
    }

    public static boolean isBlankString(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
