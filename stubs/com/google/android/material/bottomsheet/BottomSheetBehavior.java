// Stand-in for material's BottomSheetBehavior: its drag helper (O), state (N, 2 = settling) and
// setStateInternal (E).
package com.google.android.material.bottomsheet;

import drag.DragHelper;

public class BottomSheetBehavior {
    public DragHelper O;
    public int N;

    public void E(int state) {
        N = state;
    }
}
