/*
 * Adapts a RespSubscriber to one callback. onSuccess hands msg and the response, cast to T, to
 * success. Errors get only RespSubscriber's own handling, and showToast returns errorToast.
 */
package com.torbevo.bl.ext

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class ExtsResponseInlinedSubscriber2<T>(
    private val success: ((json: String? , resp: T?) -> Unit) ,
    private val errorToast: Boolean ,
    helper: RequestHelper ,
    type: Type? ) : RespSubscriber<Any?>(helper ,type) {
    override fun onSuccess(resp: Any? , msg: String?) {
        // The cast is unchecked because T is erased, so a mismatched response type only fails
        // where the callback uses the value.
        success.invoke(msg , resp as T?)
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(code: Int , msg: String) {
        super.onError(code , msg)
    }
}
