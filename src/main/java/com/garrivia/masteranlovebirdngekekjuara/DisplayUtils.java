package com.garrivia.masteranlovebirdngekekjuara;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What the track grid is drawn for.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /** Whether the grid may get more columns on wider screens (a bool resource). */
    public static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The display's shorter side in pixels: the width of a phone held upright, which the grid's
     * span count is chosen for.
     */
    public static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
