// Stand-in for kotlin.collections.CollectionsKt (indices, listOf) under its obfuscated name;
// each member hands on to the real kotlin-stdlib.
package ra;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;

public final class j_2 {
    private j_2() {}

    /** collection.indices */
    public static hb.c_2 r(Collection collection) {
        IntRange indices = CollectionsKt.getIndices(collection);
        return new hb.c_2(indices.getFirst(), indices.getLast(), indices.getStep());
    }

    /** listOf(*elements) */
    public static List s(Object[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
