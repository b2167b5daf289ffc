package com.drarerio.android.framework.util;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Helpers about the device the app runs on.
 */
public class SystemUtils {

    /**
     * A device counts as a tablet when its screen size class is large or bigger.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits of screenLayout. Large and xlarge both pass the >=
        // test below.
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
