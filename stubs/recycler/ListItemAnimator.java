// Stand-in for recyclerview's DefaultItemAnimator: its pending and running change lists and the
// delays between phases.
package recycler;

import java.util.ArrayList;

public class ListItemAnimator extends BaseAnimator {
    public final ArrayList<Object> pendingRemovals = new ArrayList<>();
    public final ArrayList<Object> pendingAdditions = new ArrayList<>();
    public final ArrayList<Object> pendingMoves = new ArrayList<>();
    public final ArrayList<Object> pendingChanges = new ArrayList<>();
    public final ArrayList<ArrayList<Object>> additionsList = new ArrayList<>();
    public final ArrayList<ArrayList<Object>> movesList = new ArrayList<>();
    public final ArrayList<ArrayList<Object>> changesList = new ArrayList<>();
    public long moveDelay = 250;
    public long changeDelay = 250;
}
