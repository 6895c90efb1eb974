/*
 * Converts dp to pixels with the display density and reads the platform status bar height.
 */
package com.torbevo.bl.utils;

import android.content.Context;

public class DisplayUtil {
    public static int dip2px(Context context, float dp) {
        // Adding 0.5 rounds positive values to the nearest pixel: 5dp at density 2.75 is 13.75,
        // which gives 14.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** The status bar height in pixels. */
    public static int getBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // 0 when the platform defines no such dimen.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
