// Stand-in for kotlin.collections.EmptyList under its obfuscated name: the real stdlib's empty
// list.
package ra;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class o_2 {
    private o_2() {}

    public static final List a = CollectionsKt.emptyList();
}
