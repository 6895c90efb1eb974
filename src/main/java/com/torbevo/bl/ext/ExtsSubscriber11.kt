/*
 * Subscribes as a RespSubscriber<Any?> that passes success results to the success lambda as (msg,
 * data), answers showToast with errorToast and leaves errors to the base onError. Only helper1 and
 * type1 reach the base constructor.
 */
package com.torbevo.bl.ext

import cn.kt.baselib.net.RequestHelper

import com.torbevo.bl.net.RespSubscriber

import java.lang.reflect.Type

class ExtsSubscriber11(
    private val success: (msg: String, data: Any?) -> Unit,
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type?,
    helper1: RequestHelper,
    type1: Type?
) : RespSubscriber<Any?>(helper1, type1) {

    override fun onSuccess(data: Any?, msg: String) {
        success(msg, data)
    }

    override fun showToast() = errorToast

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }
}
