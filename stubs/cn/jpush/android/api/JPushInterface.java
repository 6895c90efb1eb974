// Stand-in for JPush's JPushInterface (cn.jpush.android:jpush): the push service is not rebuilt here, so its calls
// succeed locally; the alias is only kept in this process and told to the log when debug mode is on.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static boolean debug;
    private static String alias;

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /**
     * Only logs; the real SDK registers the device with the push service here.
     */
    public static void init(Context context) {
        log("init");
    }

    /**
     * The real SDK reports the alias result later through a receiver; this stub reports nothing.
     */
    public static void setAlias(Context context, int sequence, String newAlias) {
        alias = newAlias;
        log("setAlias " + sequence + " " + newAlias);
    }

    public static void deleteAlias(Context context, int sequence) {
        log("deleteAlias " + sequence + " " + alias);
        alias = null;
    }

    private static void log(String message) {
        if (debug) {
            Log.d("JPush", message);
        }
    }
}
