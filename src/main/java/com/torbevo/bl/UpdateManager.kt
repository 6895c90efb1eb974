package com.torbevo.bl

import android.app.Activity
import android.widget.Toast
import com.torbevo.bl.application.MApplication

/**
 * Version checks. The server names no update path, so a check can only tell the installed
 * version; a pushed version ({"version": …}) is compared with it by needUpdate.
 */
object UpdateManager {
    @JvmStatic
    @JvmOverloads
    fun checkUpdate(activity: Activity, manual: Boolean = false) {
        // An automatic check shows nothing; only a manual one reports the installed version.
        if (manual) {
            Toast.makeText(activity, "当前已是最新版本 ${installedVersion()}", Toast.LENGTH_SHORT).show()
        }
    }

    /** True when version is newer than the installed one (compared part by part: 1.10 > 1.9). */
    @JvmStatic
    fun needUpdate(version: String?): Boolean {
        if (version.isNullOrEmpty()) return false
        // A part that is not a number counts as 0: "1.2b" reads as [1, 0].
        val new = version.split('.').map { it.trim().toIntOrNull() ?: 0 }
        val old = installedVersion().split('.').map { it.trim().toIntOrNull() ?: 0 }
        // Missing parts count as 0, so "1.0" equals "1" and gives false; "1.10" vs "1.9" compares
        // 10 > 9 and gives true.
        for (i in 0 until maxOf(new.size, old.size)) {
            val a = new.getOrElse(i) { 0 }
            val b = old.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    private fun installedVersion(): String {
        val context = MApplication.appContext
        return try {
            // Without a readable version, "0" makes any numbered version look newer.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"
        } catch (e: Exception) {
            "0"
        }
    }
}
