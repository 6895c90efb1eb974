/*
 * Adapts a RespSubscriber to a success callback and a failure callback. onSuccess passes msg and
 * the response, cast to T, to success. onError first runs RespSubscriber's own handling, then
 * calls failure with the same code and message.
 */
package com.torbevo.bl.ext

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class ExtsResponseSubscriber2<T>(
    private val success: ((json: String? , resp: T?) -> Unit) ,
    private val errorToast: Boolean ,
    private val failure: ((code: Int , msg: String) -> Unit) ,
    helper: RequestHelper ,type: Type? ) : RespSubscriber<Any?>(helper , type) {
    /**
     * The first callback argument, named json, receives msg. The cast to T is unchecked because of
     * erasure.
     */
    override fun onSuccess(resp: Any? , msg: String?) {
        success.invoke(msg , resp as T?)
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(code: Int , msg: String) {
        super.onError(code , msg)
        failure.invoke(code , msg)
    }
}
