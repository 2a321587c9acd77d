// Stand-in for media3's Util.areEqual: null-safe equality.
package compare;

import java.util.Objects;

public final class ValueComparator {
    private ValueComparator() {
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
