// Stand-in for androidx.core's FontsContractCompat.FontInfo: a font file's address and result code.
package fonts;

import android.net.Uri;

public class FontInfo {
    public final Uri uri;
    public final int resultCode;

    public FontInfo(Uri uri, int resultCode) {
        this.uri = uri;
        this.resultCode = resultCode;
    }
}
