// Stand-in for Guava ImmutableList.Builder (obfuscated a8.p0_2).
package a8;

import java.util.ArrayList;
import java.util.List;

public final class p0_2 {
    private final List<Object> items = new ArrayList<>();

    /** add(element) */
    public p0_2 b(Object element) {
        if (element == null) throw new NullPointerException();
        items.add(element);
        return this;
    }

    /** addAll(elements) */
    public p0_2 d(Iterable<?> elements) {
        for (Object element : elements) b(element);
        return this;
    }

    /** build() */
    public r0_2 g() {
        return new r0_2(items);
    }
}
