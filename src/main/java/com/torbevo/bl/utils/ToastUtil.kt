/*
 * Shows a short toast through the application context, so callers need no activity at hand.
 */
package com.torbevo.bl.utils

import android.widget.Toast
import com.torbevo.bl.application.MApplication

object ToastUtil {
    @JvmStatic
    fun show(msg: String?) {
        Toast.makeText(MApplication.appContext, msg, Toast.LENGTH_SHORT).show()
    }
}
