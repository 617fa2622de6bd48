package com.zenrobex.audiolibros;

import android.content.Context;

/**
 * Screen facts for laying out the app's grids.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Whether grids refit their column count to the view's width (a resource of the app). */
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** The screen's width in pixels. */
    static int getScreenWidth(Context context) {
        // This is in physical pixels, not dp, so divide by the density before comparing it with dp
        // sizes.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
