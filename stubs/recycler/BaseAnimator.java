// Stand-in for recyclerview's RecyclerView.ItemAnimator.
package recycler;

public abstract class BaseAnimator {
}
