// Stand-in for OkGo 3's com.lzy.okgo.request.base.Request: a request with a URL, a tag and form/query params
// (a repeated key replaces its value), executed over OkHttp with its callback run on the main thread.
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.Callback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

public abstract class Request<T, R extends Request> {
    protected final String url;
    protected Object tag;
    protected final Map<String, String> params = new LinkedHashMap<>();

    protected Request(String url) {
        this.url = url;
    }

    @SuppressWarnings("unchecked")
    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R params(String key, String value) {
        if (key != null) params.put(key, value);
        return (R) this;
    }

    public R params(String key, int value) {
        return params(key, String.valueOf(value));
    }

    public R params(String key, double value) {
        return params(key, String.valueOf(value));
    }

    /** Builds the OkHttp request; throws IllegalArgumentException for a URL OkHttp cannot take. */
    protected abstract okhttp3.Request generateRequest();

    /**
     * The callback gets no onStart or onFinish call here, unlike OkGo 3, which calls them around
     * the result.
     */
    public void execute(final Callback<T> callback) {
        final OkGo okGo = OkGo.getInstance();
        final okhttp3.Request request;
        try {
            request = generateRequest();
        } catch (final IllegalArgumentException e) {
            okGo.getDelivery().post(() -> callback.onError(Response.<T>error(e)));
            return;
        }
        okGo.getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, callback, Response.<T>error(e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response response) {
                Response<T> result;
                // Any non-2xx status is an error here, carried as an IOException. OkGo 3 reports
                // only 404 and 5xx as errors, with its own HttpException, and converts the body of
                // the others.
                if (!response.isSuccessful()) {
                    response.close();
                    result = Response.error(new IOException("HTTP " + response.code() + " " + response.message()));
                } else {
                    try {
                        result = Response.success(callback.convertResponse(response));
                    } catch (Throwable t) {
                        result = Response.error(t);
                    } finally {
                        response.close();
                    }
                }
                deliver(call, callback, result);
            }
        });
    }

    private static <T> void deliver(final Call call, final Callback<T> callback, final Response<T> result) {
        OkGo.getInstance().getDelivery().post(() -> {
            if (call.isCanceled()) return;
            if (result.isSuccessful()) callback.onSuccess(result);
            else callback.onError(result);
        });
    }
}
