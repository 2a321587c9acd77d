// Stand-in for kotlin.ranges.IntProgression under its obfuscated name: first (a), last (b) and
// step (c), with the last element computed as the real kotlin-stdlib does.
package hb;

import java.util.Iterator;

import kotlin.ranges.IntProgression;

public class a_2 implements Iterable<Integer> {
    public final int a;
    public final int b;
    public final int c;

    public a_2(int start, int endInclusive, int step) {
        // The real IntProgression checks the step and aligns the last element to it.
        IntProgression progression = IntProgression.Companion.fromClosedRange(start, endInclusive, step);
        this.a = progression.getFirst();
        this.b = progression.getLast();
        this.c = progression.getStep();
    }

    @Override
    public Iterator<Integer> iterator() {
        return new b_2(a, b, c);
    }
}
