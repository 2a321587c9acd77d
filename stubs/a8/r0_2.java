// Stand-in for Guava ImmutableList (obfuscated a8.r0_2): an unmodifiable list copied at build time.
package a8;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class r0_2 extends AbstractList<Object> {
    private final Object[] elements;

    r0_2(List<?> elements) {
        this.elements = elements.toArray();
    }

    /** ImmutableList.builder() */
    public static p0_2 j() {
        return new p0_2();
    }

    /** ImmutableList.of(element) */
    public static r0_2 n(Object element) {
        if (element == null) throw new NullPointerException();
        List<Object> one = new ArrayList<>();
        one.add(element);
        return new r0_2(one);
    }

    @Override
    public Object get(int index) {
        return elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }
}
