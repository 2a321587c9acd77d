// Stand-in for the Kotlin cast helper the decompiled item animator calls on list elements that are
// not view holders: each gives the ClassCastException of the failed cast.
package casts;

import java.util.Iterator;
import java.util.List;

public final class Casts {
    private Casts() {
    }

    public static ClassCastException castNext(Iterator<?> iterator) {
        return failure(iterator.next());
    }

    public static ClassCastException castAt(int index, List<?> list) {
        return failure(list.get(index));
    }

    public static void cast(Object value) {
        throw failure(value);
    }

    private static ClassCastException failure(Object value) {
        return new ClassCastException((value == null ? "null" : value.getClass().getName()) + " cannot be cast to RecyclerView.ViewHolder");
    }
}
