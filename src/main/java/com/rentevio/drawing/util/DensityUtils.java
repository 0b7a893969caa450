package com.rentevio.drawing.util;

import android.content.res.Resources;

public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * @return the size in pixels of this many dp on the device's screen
     */
    public static float dpToPx(float dp) {
        // System resources need no Context; 2 dp at density 2 gives 4 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
