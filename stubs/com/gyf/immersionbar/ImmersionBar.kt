// Stand-in for com.gyf.immersionbar.ImmersionBar (ImmersionBar 3.x; the served 3.2.2 is built on androidx
// and cannot run beside the support library). Only the members the project calls; each really styles the
// activity's window.
package com.gyf.immersionbar

import android.app.Activity
import android.os.Build
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import java.util.WeakHashMap

class ImmersionBar private constructor(private val activity: Activity) {
    @ColorRes
    private var statusBarColor = 0
    private var darkFont = false
    private var keyboardEnable = false
    private var titleBar: View? = null

    fun statusBarColor(@ColorRes color: Int): ImmersionBar {
        statusBarColor = color
        return this
    }

    fun statusBarDarkFont(dark: Boolean): ImmersionBar {
        darkFont = dark
        return this
    }

    /** The window resizes for the soft keyboard, so inputs at the bottom stay visible. */
    fun keyboardEnable(enable: Boolean): ImmersionBar {
        keyboardEnable = enable
        return this
    }

    /** The page is drawn under the status bar and [view] is padded down by the bar's height. */
    fun titleBar(view: View?): ImmersionBar {
        titleBar = view
        return this
    }

    fun init() {
        val window = activity.window ?: return
        if (Build.VERSION.SDK_INT >= 21 && statusBarColor != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(activity, statusBarColor)
        }
        var flags = window.decorView.systemUiVisibility
        if (Build.VERSION.SDK_INT >= 23) {
            flags = if (darkFont) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
        val bar = titleBar
        if (bar != null) {
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            val height = statusBarHeight()
            if (padded.put(bar, true) == null) {
                val lp = bar.layoutParams
                if (lp != null && lp.height > 0) {
                    lp.height += height
                    bar.layoutParams = lp
                }
                bar.setPadding(bar.paddingLeft, bar.paddingTop + height, bar.paddingRight, bar.paddingBottom)
            }
        }
        window.decorView.systemUiVisibility = flags
        if (keyboardEnable) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    private fun statusBarHeight(): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    companion object {
        private val padded = WeakHashMap<View, Boolean>()
        private val bars = WeakHashMap<Activity, ImmersionBar>()

        /** One bar per activity, so what one caller set is kept for the next. */
        @JvmStatic
        fun with(activity: Activity): ImmersionBar = bars.getOrPut(activity) { ImmersionBar(activity) }
    }
}
