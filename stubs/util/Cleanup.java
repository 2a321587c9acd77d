// Stand-in for a library's static release hook (made-up name util.Cleanup), called by a decompiled
// lambda once its value is non-null. This stand-in holds no resources, so there is nothing to free.
package util;

public final class Cleanup {
    private Cleanup() {
    }

    public static void release() {
    }
}
