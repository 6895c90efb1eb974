/*
 * Dims an activity window behind a popup and opens the phone dialer with a number.
 */
package com.torbevo.bl.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

object OtherTool {
    /** Dims (or restores) the screen behind a popup. */
    @JvmStatic
    fun setBackgroundAlpha(alpha: Float, context: Context?) {
        // Only an Activity has a window here, so any other context changes nothing.
        val window = (context as? Activity)?.window ?: return
        val params = window.attributes
        params.alpha = alpha
        // Assigning the attributes back is what makes the window apply the new alpha.
        window.attributes = params
    }

    @JvmStatic
    fun callPhone(context: Context, phone: String?) {
        // ACTION_DIAL only fills in the number and does not call. NEW_TASK allows starting it from
        // a non-activity context.
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
