// Stand-in for AUSBC's native UVCCamera wrapper; only its debug switch is used.
package com.jiangdg.uvc;

public final class UVCCamera {
    /** Debug logging switch (DEBUG in the library). */
    public static boolean i;

    private UVCCamera() {
    }
}
