// Stand-in for material's NavigationMenuView (a RecyclerView): its item animator (T).
package com.google.android.material.internal;

import recycler.BaseAnimator;

public class NavigationMenuView {
    public BaseAnimator T;
}
