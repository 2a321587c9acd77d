// Stand-in for Guava ImmutableSet (obfuscated a8.x0_2): insertion-ordered, duplicates dropped.
package a8;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class x0_2 extends AbstractSet<Object> {
    private final Set<Object> elements;

    private x0_2(Set<Object> elements) {
        this.elements = elements;
    }

    /** ImmutableSet.of(e1, e2, e3) */
    public static x0_2 j(Object first, Object second, Object third) {
        return new x0_2(new LinkedHashSet<>(Arrays.asList(first, second, third)));
    }

    @Override
    public Iterator<Object> iterator() {
        return java.util.Collections.unmodifiableSet(elements).iterator();
    }

    @Override
    public int size() {
        return elements.size();
    }
}
