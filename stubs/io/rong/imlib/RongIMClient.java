// Stand-in for RongCloud IMLib's RongIMClient (io.rong.imlib, 2.x): the connect callbacks and their codes.
package io.rong.imlib;

public class RongIMClient {
    /**
     * IMLib's ErrorCode has many codes; this stub keeps only one.
     */
    public enum ErrorCode {
        RC_CONN_USER_OR_PASSWD_ERROR
    }

    public enum DatabaseOpenStatus {
        DATABASE_OPEN_SUCCESS
    }

    public abstract static class ConnectCallback {
        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);

        public abstract void onTokenIncorrect();
    }

    public abstract static class ConnectCallbackEx extends ConnectCallback {
        public abstract void OnDatabaseOpened(DatabaseOpenStatus status);
    }
}
