/*
 * Static helpers that read a context's current configuration and display metrics, to tell whether
 * the screen is large and to give its width in pixels.
 */
package com.dalnolia.laguesaristiysalamtresnomp3offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen size queries for layout decisions.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * @return true if the screen size class is LARGE or XLARGE
     */
    static boolean isLargeScreen(final Context context) {
        final int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size constants ascend, so XLARGE passes as well, and UNDEFINED, which is zero, fails.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the width of the screen in pixels
     */
    static int getScreenWidth(final Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
