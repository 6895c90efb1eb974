/*
 * Sets the status bar colour from a colour resource, on Lollipop and later only.
 */
package com.torbevo.bl.utils

import android.app.Activity
import android.os.Build
import android.support.v4.content.ContextCompat

object StatusBarUtils {
    @JvmStatic
    fun setStatusBarColor(activity: Activity?, colorRes: Int) {
        // A null activity, or a platform below Lollipop, leaves the bar unchanged.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        activity.window.statusBarColor = ContextCompat.getColor(activity, colorRes)
    }
}
