package cn.kt.baselib.utils

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.net.RespSubscriber
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody

/**
 * Subscribes with the app's envelope handling (RespSubscriber): [success] gets the data of a
 * code-0 answer read as T; errors go to the helper's errorToast.
 */
inline fun <reified T> Flowable<ResponseBody>.response(helper: RequestHelper, crossinline success: (T?) -> Unit): Disposable =
        subscribeWith(object : RespSubscriber<T>(helper) {
            override fun onSuccess(data: T?, msg: String?) {
                success(data)
            }
        })
