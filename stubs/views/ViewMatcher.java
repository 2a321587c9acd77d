// Stand-in for a view predicate (made-up name views.ViewMatcher).
package views;

import android.view.View;

public interface ViewMatcher {
    boolean matches(View view);
}
