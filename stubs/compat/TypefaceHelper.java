// Stand-in for androidx.core's TypefaceCompat: the typeface factory in use.
package compat;

import typefaces.TypefaceFactory;

public final class TypefaceHelper {
    public static final TypefaceFactory factory = new TypefaceFactory();

    private TypefaceHelper() {
    }
}
