package cn.kt.baselib.net;

import io.reactivex.disposables.Disposable;

/**
 * The screen a request belongs to: it keeps the request's subscription to dispose of it with the
 * screen, is told when the request ends, and shows the error text.
 */
public interface RequestHelper {
    void onBindHelper(Disposable disposable);

    void onRequestFinish();

    void errorToast(String msg);
}
