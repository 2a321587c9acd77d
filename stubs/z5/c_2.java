// Stand-in for kotlin.collections.CollectionsKt.listOf(element) under an obfuscated name; hands
// on to the real kotlin-stdlib.
package z5;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class c_2 {
    private c_2() {}

    /** listOf(element) */
    public static List l(Object element) {
        return CollectionsKt.listOf(element);
    }
}
