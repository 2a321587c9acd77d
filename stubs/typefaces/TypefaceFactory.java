// Stand-in for androidx.core's TypefaceCompatImpl: builds a typeface from the first font file
// given, or null when it cannot be read.
package typefaces;

import android.content.Context;
import android.graphics.Typeface;
import android.os.ParcelFileDescriptor;

import fonts.FontInfo;

import java.io.IOException;

public class TypefaceFactory {
    public Typeface create(Context context, FontInfo[] fonts, int style) {
        if (fonts.length == 0) return null;
        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(fonts[0].uri, "r")) {
            return fd == null ? null : new Typeface.Builder(fd.getFileDescriptor()).build();
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }
}
