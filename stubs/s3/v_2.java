// Stand-in for media3 DefaultEncoderFactory and its Builder (both obfuscated s3.v_2).
package s3;

import android.content.Context;

public final class v_2 {
    /** Requested video encoder settings. */
    public v1_2 c;

    /** DefaultEncoderFactory.Builder(context) */
    public v_2(Context context) {
    }

    /** DefaultEncoderFactory(builder) */
    public v_2(v_2 builder) {
        this.c = builder.c;
    }
}
