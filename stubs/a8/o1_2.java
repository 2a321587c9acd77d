// Stand-in for Guava RegularImmutableList (obfuscated a8.o1_2); e is the empty list.
package a8;

import java.util.Collections;

public final class o1_2 extends r0_2 {
    public static final o1_2 e = new o1_2();

    private o1_2() {
        super(Collections.emptyList());
    }
}
