/*
 * Brings the app forward when the broadcast arrives by scanning up to 100 running tasks for one
 * whose top activity is in this package. If one is found and the application is MApplication, it
 * restarts the class of the object getTopActivity returns, or LauncherActivity when that is null.
 * If no task matches, it opens LauncherActivity.
 */
package com.torbevo.bl.broadcast

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.torbevo.bl.application.MApplication
import com.torbevo.bl.ui.LauncherActivity

class ForegroundBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val service = context?.applicationContext?.getSystemService(Context.ACTIVITY_SERVICE)
                as ActivityManager?
        for (appTask in service!!.getRunningTasks(100)) {
            if (appTask.topActivity?.packageName == context?.packageName) {
                if (appTask.topActivity?.packageName == context?.packageName) {
                    if (context?.applicationContext is MApplication) {
                        val topActivityName = (context.applicationContext as MApplication).getTopActivity()
                        if (topActivityName == null) {
                            goLauncherActivity(context)
                        } else {
                            try {
                                // Loads the runtime class of the returned object by its name.
                                val activity = Class.forName(topActivityName.javaClass.name) as Class<*>
                                val newIntent = Intent(context, activity)
                                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
                                // non-activity context, and SINGLE_TOP reuses the instance already
                                // on top.
                                newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                context.startActivity(newIntent)
                            } catch (e: ClassNotFoundException) {
                                e.printStackTrace()
                            }

                        }
                    }
                    // Returns after the first matching task, even when nothing was started.
                    return
                }
            }
        }
        // Reached only when no task's top activity belongs to this package.
        goLauncherActivity(context)
    }

    private fun goLauncherActivity(context: Context?) {
        val newIntent = Intent(context, LauncherActivity::class.java)
        newIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context?.startActivity(newIntent)
    }
}
