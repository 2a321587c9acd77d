// Stand-in for media3 MediaItem.LocalConfiguration (obfuscated c1.e0_2).
package c1;

import android.net.Uri;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class e0_2 {
    /** The media's URI. */
    public final Uri a;
    /** Image duration in milliseconds, C.TIME_UNSET for video. */
    public final long e;

    public e0_2(Uri uri, String mimeType, Object drmConfiguration, List<Object> streamKeys,
            ImmutableList<?> subtitleConfigurations, long imageDurationMs) {
        this.a = uri;
        this.e = imageDurationMs;
    }
}
