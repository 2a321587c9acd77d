// Stand-in for the obfuscated androidx.media3.effect.o_2, media3's DebugTraceUtil: its event log
// (a), guarded by the class lock.
package androidx.media3.effect;

import java.util.LinkedHashMap;

public final class o_2 {
    public static final LinkedHashMap<String, Object> a = new LinkedHashMap<>();

    private o_2() {
    }
}
