// Stand-in for androidx.emoji2's FontRequestMetadataLoader: fetches the emoji font and reports
// its metadata to the callback, then lets go of the callback.
package emoji;

import android.content.Context;
import android.net.Uri;

import base.Callbacks;

import common.Token;

import fonts.FontInfo;

public class FontLoader {
    public final Object lock = new Object();
    public final Context context;
    public final Token fontProvider;
    private final Uri fontUri;
    public Callbacks callback;

    public FontLoader(Context context, Token fontProvider, Uri fontUri) {
        this.context = context;
        this.fontProvider = fontProvider;
        this.fontUri = fontUri;
    }

    /** Result code 0 with the font's address, or 1 (font not found) when there is none. */
    public FontInfo fetchFont() {
        return new FontInfo(fontUri, fontUri == null ? 1 : 0);
    }

    public void cleanUp() {
        synchronized (lock) {
            callback = null;
        }
    }
}
