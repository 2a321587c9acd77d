// Stand-in for kotlin.collections.EmptySet under its obfuscated name: the real stdlib's empty
// set.
package ra;

import java.util.Set;

import kotlin.collections.SetsKt;

public final class q_2 {
    private q_2() {}

    public static final Set a = SetsKt.emptySet();
}
