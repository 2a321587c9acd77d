// Stand-in for an R8-outlined Android API call that the obfuscator placed in this package:
// the image decoder is told to decode into software (heap) bitmaps.
package com.mobile.auth.gatewayauth;

import android.graphics.ImageDecoder;

public final class f_2 {
    private f_2() {}

    public static void s(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }
}
