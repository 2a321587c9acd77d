// Stand-in for kotlin.ranges.RangesKt / kotlin.comparisons.ComparisonsKt (until, coerceIn,
// compareValues) under an obfuscated name; each member hands on to the real kotlin-stdlib.
package bd;

import kotlin.comparisons.ComparisonsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

public final class h {
    private h() {}

    /** start until end */
    public static hb.c_2 s(int start, int end) {
        IntRange range = RangesKt.until(start, end);
        return new hb.c_2(range.getFirst(), range.getLast(), range.getStep());
    }

    /** value.coerceIn(min, max) */
    public static int f(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /** value.coerceIn(min, max) */
    public static double e(double value, double min, double max) {
        return RangesKt.coerceIn(value, min, max);
    }

    /** compareValues(a, b): nulls first */
    public static int g(Comparable a, Comparable b) {
        return ComparisonsKt.compareValues(a, b);
    }
}
