// Stand-in for recyclerview's StaggeredGridLayoutManager, of which the code calls checkForGaps (L).
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager {
    /** Lays out no spans here, so there is never a gap to fill. */
    public boolean L() {
        return false;
    }
}
