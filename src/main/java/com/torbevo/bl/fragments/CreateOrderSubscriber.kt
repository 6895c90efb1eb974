/*
 * Receives the result of an order-creation request for HelpBuyFragment. Errors go to the base
 * RespSubscriber handling, which toasts only when errorToast is set. A returned Order opens the
 * fragment's pay dialog.
 */
package com.torbevo.bl.fragments

import cn.kt.baselib.net.RequestHelper
import com.torbevo.bl.beans.Order
import com.torbevo.bl.net.RespSubscriber
import java.lang.reflect.Type

class CreateOrderSubscriber(
    private val errorToast: Boolean,
    private val helper: RequestHelper,
    private val type: Type,
    requestHelper: RequestHelper,
    responseType: Type,
    private val fragment: HelpBuyFragment
) : RespSubscriber<Any?>(requestHelper, responseType ?: Order::class.java){
    override fun showToast(): Boolean {
        return errorToast
    }

    override fun onError(code: Int, msg: String) {
        super.onError(code, msg)
    }

    override fun onSuccess(t: Any?, msg: String?) {
        // A null result does nothing, and a value that is not an Order makes this cast throw.
        val body = t as Order?
        if (body != null){
            fragment.showPayDialog(body)
        }
    }
}
