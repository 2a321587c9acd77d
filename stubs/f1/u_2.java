// Stand-in for media3 DefaultDecoderFactory.Builder (obfuscated f1.u_2).
package f1;

import android.content.Context;

public final class u_2 {
    /** Whether decoding may fall back to another decoder. */
    public boolean b;

    public u_2(Context context, int flags) {
    }
}
