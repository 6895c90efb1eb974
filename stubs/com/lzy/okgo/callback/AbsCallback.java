// Stand-in for OkGo 3's com.lzy.okgo.callback.AbsCallback: base of the app's callbacks; errors are ignored unless
// the subclass overrides onError.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

public abstract class AbsCallback<T> implements Callback<T> {
    @Override
    public void onError(Response<T> response) {
    }
}
