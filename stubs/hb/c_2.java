// Stand-in for kotlin.ranges.IntRange under its obfuscated name: an IntProgression (hb.a_2).
package hb;

public final class c_2 extends a_2 {
    public c_2(int start, int endInclusive, int step) {
        super(start, endInclusive, step);
    }
}
