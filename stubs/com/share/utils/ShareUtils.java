// Stand-in for the share helper com.share.utils.ShareUtils (over Umeng share): the share service is not rebuilt
// here, so a share of a web link succeeds locally and its result reaches the listener on the main thread, as the
// SDK reports it.
package com.share.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class ShareUtils {
    public static void share(Activity activity, final SHARE_MEDIA platform, String title, String content, String url,
                             final UMShareListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart(platform);
                listener.onResult(platform);
            }
        });
    }
}
