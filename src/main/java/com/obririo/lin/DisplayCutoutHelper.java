/*
 * Writes the given display-cutout mode into window layout parameters; callers then reapply them to
 * the window.
 */
package com.obririo.lin;

import android.view.WindowManager;

final class DisplayCutoutHelper {
    private DisplayCutoutHelper() {
    }

    static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }
}
