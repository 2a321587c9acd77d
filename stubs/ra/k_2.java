// Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault under its obfuscated
// name; hands on to the real kotlin-stdlib.
package ra;

import kotlin.collections.CollectionsKt;

public final class k_2 {
    private k_2() {}

    /** The size of a Collection, 10 for any other Iterable (a capacity hint). */
    public static int w(Iterable iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
