// Stand-in for kotlin.collections.SetsKt.setOf under its obfuscated name; hands on to the real
// kotlin-stdlib.
package ra;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class h {
    private h() {}

    /** setOf(*elements) */
    public static Set M(Object[] elements) {
        return SetsKt.setOf(elements);
    }
}
