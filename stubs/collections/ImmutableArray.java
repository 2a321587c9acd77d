// Stand-in for Guava's ImmutableList as the code reads it: a fixed array with its length.
package collections;

public final class ImmutableArray {
    private final Object[] items;
    public final int length;

    public ImmutableArray(Object... items) {
        this.items = items.clone();
        this.length = items.length;
    }

    public Object get(int index) {
        return items[index];
    }
}
