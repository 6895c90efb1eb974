/*
 * Forwards a RespSubscriber's success result unchanged to one callback, message first and response
 * second, with no cast. Errors get only RespSubscriber's own handling, and showToast returns the
 * errorToast flag.
 */
package com.torbevo.bl.ext

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class ExtsSubscriber97(
    private val success: ((json: String?, resp: Any?) -> Unit) ,
    private val errorToast: Boolean ,
    helper: RequestHelper ,
    type: Type?
) : RespSubscriber<Any?>(helper ,type) {
    override fun onSuccess(resp: Any? ,msg: String?) {
        success.invoke(msg ,resp)
    }

    override fun showToast(): Boolean = errorToast

    override fun onError(code: Int ,msg: String) {
        super.onError(code ,msg)
    }
}
