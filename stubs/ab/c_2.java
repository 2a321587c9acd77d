// Stand-in for kotlin.io.FilesKt.readText under an obfuscated name; hands on to the real
// kotlin-stdlib.
package ab;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class c_2 {
    private c_2() {}

    /** file.readText(): the whole file as UTF-8 text */
    public static String v(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }
}
