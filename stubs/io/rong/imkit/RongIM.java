// Stand-in for RongCloud IMKit's RongIM (io.rong.imkit, 2.x): the chat service is not rebuilt here. A connect with a
// token succeeds locally (database opened, then success) on the main thread as the SDK reports it; one without a
// token is refused as an incorrect token. The current user is kept, and startConversation opens the app's own
// conversation screen through the rong:// view intent that the manifest declares.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Locale;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

public class RongIM {
    private static final RongIM instance = new RongIM();
    private UserInfo currentUserInfo;

    public static RongIM getInstance() {
        return instance;
    }

    public static void init(Context context) {
    }

    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    callback.onTokenIncorrect();
                    return;
                }
                if (callback instanceof RongIMClient.ConnectCallbackEx) {
                    ((RongIMClient.ConnectCallbackEx) callback).OnDatabaseOpened(
                            RongIMClient.DatabaseOpenStatus.DATABASE_OPEN_SUCCESS);
                }
                UserInfo user = instance.currentUserInfo;
                // The id comes from the kept user, or is empty; RongCloud returns the id the token
                // was issued for.
                callback.onSuccess(user != null && user.getUserId() != null ? user.getUserId() : "");
            }
        });
    }

    public UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
    }

    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        Uri uri = Uri.parse("rong://" + context.getApplicationInfo().packageName).buildUpon()
                .appendPath("conversation")
                .appendPath(type.getName().toLowerCase(Locale.US))
                .appendQueryParameter("targetId", targetId)
                .appendQueryParameter("title", title)
                .build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
