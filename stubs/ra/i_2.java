// Stand-in for kotlin.collections.CollectionsKt (Iterable/List extensions) under its obfuscated
// name; each member hands on to the real kotlin-stdlib.
package ra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class i_2 {
    private i_2() {}

    /** list.getOrNull(index) */
    public static Object C(int index, List list) {
        return CollectionsKt.getOrNull(list, index);
    }

    /** iterable.take(n) */
    public static List L(int n, Iterable iterable) {
        return CollectionsKt.take(iterable, n);
    }

    /** iterable.sorted() */
    public static List J(Iterable iterable) {
        return CollectionsKt.sorted(iterable);
    }

    /** iterable.toList() */
    public static List P(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }

    /** iterable.toMutableSet() */
    public static Set R(Iterable iterable) {
        return CollectionsKt.toMutableSet(iterable);
    }

    /** collection + elements */
    public static ArrayList I(Collection collection, Iterable elements) {
        return new ArrayList(CollectionsKt.plus(collection, elements));
    }

    /** iterable.zipWithNext(): the list of Pairs of neighbours */
    public static List T(Iterable iterable) {
        return CollectionsKt.zipWithNext(iterable);
    }

    /** collection.addAll(elements) */
    public static boolean z(Collection collection, Iterable elements) {
        return CollectionsKt.addAll(collection, elements);
    }

    /** collection.toDoubleArray() */
    public static double[] N(Collection<Double> collection) {
        return CollectionsKt.toDoubleArray(collection);
    }

    /** collection.toIntArray() */
    public static int[] O(Collection<Integer> collection) {
        return CollectionsKt.toIntArray(collection);
    }

    /** iterable.sortedWith(comparator) */
    public static List K(Iterable iterable, Comparator comparator) {
        return CollectionsKt.sortedWith(iterable, comparator);
    }
}
