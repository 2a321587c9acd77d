// Stand-in for material's SideSheetBehavior: its drag helper (i), state (h, 2 = settling) and
// setStateInternal (r).
package com.google.android.material.sidesheet;

import drag.DragHelper;

public class SideSheetBehavior {
    public DragHelper i;
    public int h;

    public void r(int state) {
        h = state;
    }
}
