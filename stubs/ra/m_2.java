// Stand-in for kotlin.collections.CollectionsKt.sortWith under its obfuscated name; hands on to
// the real kotlin-stdlib.
package ra;

import java.util.Comparator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class m_2 {
    private m_2() {}

    /** list.sortWith(comparator), in place */
    public static void y(List list, Comparator comparator) {
        CollectionsKt.sortWith(list, comparator);
    }
}
