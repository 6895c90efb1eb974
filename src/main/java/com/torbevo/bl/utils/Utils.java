/*
 * Hands Java callers the application context held by MApplication's companion.
 */
package com.torbevo.bl.utils;

import android.content.Context;

import com.torbevo.bl.application.MApplication;

public class Utils {
    public static Context getContext() {
        return MApplication.Companion.getAppContext();
    }
}
