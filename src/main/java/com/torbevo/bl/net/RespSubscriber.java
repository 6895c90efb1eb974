/*
 * Decodes a raw response body into typed data for a subclass. onNext reads the JSON code and
 * message. Code 0 is parsed by Gson as Resp of the data type and passed to onSuccess, and codes
 * 700, 3 and 701 open a login-expired dialog. Any other code or thrown exception goes to
 * onError(int, String). The data type comes from the subclass's generic argument or from the type
 * given to the constructor.
 */
package com.torbevo.bl.net;

import android.os.Bundle;
import android.util.Log;

import cn.kt.baselib.activity.BaseActivity;
import cn.kt.baselib.fragment.BaseFragment;
import cn.kt.baselib.net.RequestHelper;

import com.torbevo.bl.application.MApplication;
import com.torbevo.bl.beans.Resp;
import com.torbevo.bl.dialogs.LoginOverdueDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.HttpException;

public abstract class RespSubscriber<T> extends HttpSubscriber<ResponseBody> {

    /**
     * Field initializers, including mType below, run before the constructor bodies, so the
     * two-argument constructor starts from the type taken from the runtime subclass.
     */
    private Gson mGson = new Gson();
    // 子类声明的数据类型
    private Type mType = getSuperclassTypeParameter(getClass());

    public RespSubscriber(RequestHelper helper) {
        super(helper);
    }

    public RespSubscriber(RequestHelper helper, Type type) {
        super(helper);
        if (type != null) {
            // A parameterized declared type is rebuilt, e.g. declared List<X> with type Foo
            // becomes List<Foo>; otherwise the passed type is the data's type.
            if (mType instanceof ParameterizedType) {
                mType = TypeToken.getParameterized(((ParameterizedType) mType).getRawType(), type).getType();
            } else {
                mType = type;
            }
        }

    }

    @Override
    public void onError(Throwable t) {
        super.onError(t);
        t.printStackTrace();
        Log.e("------t", t.toString() + "");
        // Only an ApiException carries a real code; every other error is reported as -1, and an
        // HttpException gets an empty message.
        int code = -1;
        String msg;
        if (t instanceof JsonSyntaxException) {
            msg = Error.PARSER_ERROR;
        } else if (t instanceof ConnectException || t instanceof SocketTimeoutException || t instanceof UnknownHostException) {
            msg = Error.NET_ERROR;
        } else if (t instanceof TimeoutException) {
            msg = "连接超时";
        } else if (t instanceof HttpException) {
            msg = "";
        } else if (t instanceof ApiException) {
            code = ((ApiException) t).getCode();
            msg = t.getMessage();
        } else {
            msg = Error.REQUEST_ERROR;
        }

        onError(code, msg);
    }

    @Override
    public void onNext(ResponseBody body) {
        super.onNext(body);
        // A null body goes through onError as an ApiException with code -1 and an empty message.
        if (null == body) {
            onError(new ApiException(-1 ,""));
            return;
        }
        try {
            // The body can be read only once, so its text is kept for both the code check and the
            // Gson parse.
            String json = body.string();
            JSONObject obj = new JSONObject(json);
            int code = obj.optInt("code", -1);
            String msg = obj.optString("message");
            if (code == 1) {
                Log.e("-----code---11", code + "----" + msg);
            }
            Log.e("-----code---msg", code + "----" + msg);
            if (code == 0) {
                // Builds Resp parameterized by mType; for example, mType User yields Resp<User>,
                // so getData returns a User.
                TypeToken<?> type = TypeToken.getParameterized(new TypeToken<Resp>() {
                }.getType(), mType);
                Resp<T> resp = mGson.fromJson(json, type.getType());
                onSuccess(resp.getData(), resp.getMsg());
                Log.e("-----succ", "----" + String.valueOf(resp.getData()));
            } else if (code == 700 || code == 3 || code == 701) {
                // The shared flag is set before the dialog is built, so further responses with
                // these codes show no second dialog while it stays set; none of these codes reach
                // onError.
                if (!MApplication.Companion.isShowShouldLogin()) {
                    MApplication.Companion.setShowShouldLogin(true);
                    //重新登录
                    LoginOverdueDialog loginOverdueDialog = new LoginOverdueDialog();
                    // Only code 701 passes the server message to the dialog as its msg argument.
                    if(code == 701){
                        Bundle bundle = new Bundle();
                        bundle.putString("msg", msg);
                        loginOverdueDialog.setArguments(bundle);
                    }
                    if (check()) {
                        // The dialog needs a fragment manager, so it is shown only when the helper
                        // is a BaseActivity or BaseFragment.
                        if (reference.get() instanceof BaseActivity) {
                            loginOverdueDialog.show(((BaseActivity) reference.get()).getSupportFragmentManager(), "lod");
                        } else if (reference.get() instanceof BaseFragment) {
                            loginOverdueDialog.show(((BaseFragment) reference.get()).getChildFragmentManager(), "lod");
                        }
                    }
                }
            } else {
                onError(code, msg);
            }
        } catch (Exception e) {
            // Parse failures and exceptions thrown by onSuccess are mapped to a message by
            // onError(Throwable); for example, a JsonSyntaxException yields the parser error text.
            onError(e);
        }
    }

    public abstract void onSuccess(T data, String msg);

    /**
     * Subclasses override this to handle codes; the default toasts only while showToast returns
     * true and the helper is still reachable.
     */
    public void onError(int code, String msg) {
        if (showToast() && reference != null && reference.get() != null) {
            reference.get().errorToast(msg);
        }
    }

    protected boolean showToast() {
        return true;
    }

    /**
     * For new RespSubscriber<User>(helper) {} the generic superclass is RespSubscriber<User>, so
     * User is returned; a superclass that is a plain class, such as a subclass extended in turn,
     * yields null.
     */
    private static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type superClass = subclass.getGenericSuperclass();
        if (superClass instanceof Class) {
            return null;
        }
        ParameterizedType parameterized = (ParameterizedType) superClass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }

    static class Error {
        public static final String REQUEST_ERROR = "请求出错！";
        public static final String PARSER_ERROR = "数据解析出错！";
        public static final String NET_ERROR = "网络异常，请检查您的网络状态！";
        public static final String SERVER_ERROR = "服务器异常，请稍后重试！";
    }
}
