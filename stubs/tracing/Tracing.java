// Stand-in for androidx.tracing's flag holder: read before and after trace sections.
package tracing;

public final class Tracing {
    public static int flag;

    private Tracing() {
    }
}
