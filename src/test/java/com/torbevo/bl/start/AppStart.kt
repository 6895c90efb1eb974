package com.torbevo.bl.start

import android.app.Activity
import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.ui.GuideActivity
import com.torbevo.bl.ui.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start as Android makes it (README): Robolectric creates MApplication from the manifest
 * and launches LauncherActivity against the stand-in server; each screen reached is printed with
 * the text it shows, following the screens the app itself starts.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val server = Harness.startServer()
        try {
            var activity: Activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
            show(activity)
            // Six seconds lets the launcher's countdown end.
            activity = follow(Harness.nextStarted(activity, 6000))
            show(activity)
            val guide = activity
            // Only a first run reaches the guide; a later run goes straight to the next screen and
            // prints two screens.
            if (guide is GuideActivity) {
                // the first run: the guide's last page has the enter button
                guide.findViewById<ViewPager>(R.id.mViewPager).currentItem = 3
                Harness.waitUntil { guideEnter(guide)?.isShown == true }
                guideEnter(guide)!!.performClick()
                activity = follow(Harness.nextStarted(guide))
                show(activity)
            }
        } finally {
            // The server is stopped even when a step fails.
            server.stop()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun follow(next: Intent): Activity =
        Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()

    private fun show(activity: Activity) {
        // One second with the looper running lets server answers render before the text is
        // printed.
        val settle = System.currentTimeMillis() + 1000
        Harness.waitUntil { System.currentTimeMillis() > settle }
        println("== ${activity.javaClass.simpleName}: ${visibleText(activity.window.decorView)}")
    }

    private fun visibleText(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleText(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
