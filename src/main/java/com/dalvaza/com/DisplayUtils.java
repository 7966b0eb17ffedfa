package com.dalvaza.com;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that the layouts adapt to.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * @return true when the screen size is large or larger
     */
    public static boolean isLargeScreen(Context context) {
        final int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the display's width in pixels
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
