/*
 * RxJava subscriber that holds its RequestHelper through a SoftReference and registers itself with
 * the helper on construction. It tells the helper the request finished on each onNext and on
 * onError. Every helper call is skipped once the reference has been cleared.
 */
package com.torbevo.bl.net;

import cn.kt.baselib.net.RequestHelper;

import io.reactivex.subscribers.DisposableSubscriber;

import java.lang.ref.SoftReference;

public class HttpSubscriber<T> extends DisposableSubscriber<T> {

    protected SoftReference<RequestHelper> reference;

    public HttpSubscriber(RequestHelper helper) {
        reference = new SoftReference<>(helper);
        if (check()) {
            reference.get().onBindHelper(this);
        }
    }

    protected boolean check() {
        return (reference != null && reference.get() != null);
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (check()) {
            reference.get().onRequestFinish();
        }
    }

    @Override
    public void onNext(T t) {
        if (check()) {
            reference.get().onRequestFinish();
        }
    }

    @Override
    public void onComplete() {
    }

}
